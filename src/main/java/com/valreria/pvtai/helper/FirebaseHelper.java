/*
 * A single shared instance passes each event name and its parameter bundle to FirebaseAnalytics
 * for the given context, with no filtering of its own.
 */
package com.valreria.pvtai.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Hands the app's analytics events to Firebase Analytics.
 */
public class FirebaseHelper {
    private static final FirebaseHelper INSTANCE = new FirebaseHelper();

    public static FirebaseHelper getInstance() {
        return INSTANCE;
    }

    public void logEvent(Context context, String name, Bundle bundle) {
        FirebaseAnalytics.getInstance(context).logEvent(name, bundle);
    }
}
