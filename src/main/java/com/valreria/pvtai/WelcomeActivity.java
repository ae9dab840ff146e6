/*
 * Splash screen that shows its layout and starts the Google Mobile Ads SDK when the tenant
 * platform is "google". After 500 ms it logs a "select_item" analytics event and opens the privacy
 * screen while the "run_first" pref is true, or the main screen otherwise. The target starts as
 * the only activity in a new task, and this one finishes.
 */
package com.valreria.pvtai;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.anhhoa.speakerfrommic.R;
import com.valreria.pvtai.helper.FirebaseHelper;
import com.valreria.pvtai.helper.PrefsHelper;
import com.valreria.pvtai.helper.TenantConfig;
import com.valreria.pvtai.utility.ILog;
import com.google.android.gms.ads.MobileAds;

public class WelcomeActivity extends AppCompatActivity {
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private final String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        // Captured by the delayed runnable below, which reads "run_first" from it.
        PrefsHelper prefsHelper = new PrefsHelper(this);

        if (TenantConfig.getInstance().getPlatform(this).equals("google")) {
            // Initialize the Google Mobile Ads SDK
            MobileAds.initialize(this, initializationStatus -> ILog.d(TAG, "onInitializationComplete"));
            ILog.d(TAG, "onCreate platform_type google");
        }

        // The route is chosen on the main looper after 500 ms, so the welcome layout stays visible
        // at least that long.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Defaults to true, so a fresh install with no stored value goes to the privacy
            // screen; this class never writes the pref.
            if (prefsHelper.getPref("run_first", true)) {
                Bundle bundle = new Bundle();
                bundle.putString("item_name", "privacy_activity");
                FirebaseHelper.getInstance().logEvent(this, "select_item", bundle);

                Intent intent = new Intent(WelcomeActivity.this, PrivacyActivity.class);
                // NEW_TASK together with CLEAR_TASK removes every earlier activity, so back from
                // the target leaves the app instead of returning here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("item_name", "main_activity");
                FirebaseHelper.getInstance().logEvent(this, "select_item", bundle);

                Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }, 500);
    }
}
