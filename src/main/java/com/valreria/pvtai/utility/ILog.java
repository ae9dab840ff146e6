package com.valreria.pvtai.utility;

import android.util.Log;

/**
 * The app's log: android.util.Log under the caller's tag, or under "ILog" when none is given.
 */
public class ILog {
    private static final String TAG = "ILog";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
