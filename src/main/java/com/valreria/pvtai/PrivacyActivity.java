/*
 * Shows the terms page in a WebView and serves as a consent gate before the main screen, or as a
 * plain viewer when opened from settings. onCreate loads the bundled localized asset at once. When
 * the network is up, it also runs loadUrlPolicy to probe the localized remote page: a 200 reply
 * swaps the remote page in, while a failed probe or any page error falls back to the asset through
 * loadLocalPrivacy. Accepting goes through the runtime audio permission request to startMain,
 * which clears the first-run flag and replaces the task with MainActivity; declining just
 * finishes. A spinner covers the probe and is dismissed when a page finishes loading.
 */
package com.valreria.pvtai;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.anhhoa.speakerfrommic.R;
import com.valreria.pvtai.common.MySpinnerDialog;
import com.valreria.pvtai.helper.FirebaseHelper;
import com.valreria.pvtai.helper.PrefsHelper;
import com.valreria.pvtai.helper.TenantConfig;
import com.valreria.pvtai.utility.ILog;
import com.valreria.pvtai.utility.LocaleUtilities;
import com.valreria.pvtai.utility.Utility;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class PrivacyActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static, so every instance sees the value read by the latest onCreate; onCreate,
     * onBackPressed and the ad load all branch on it.
     */
    private static boolean FROM_SETTING;
    private final String TAG = getClass().getName();
    private LollipopFixedWebView mWebview;
    private MySpinnerDialog spinnerDialog;

    /**
     * Request code for the audio permission request made by startPermissionActivity.
     */
    private final static int RECORD_AUDIO_PERMISSION_REQUEST = 1000;
    /**
     * Set at the end of onCreate to the two audio permissions; requirePermission,
     * startPermissionActivity and the result handler all read it.
     */
    private String[] permission;

    /**
     * Stays null until an interstitial loads; showInterstitial takes null to mean no ad is ready.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        // The extra is absent on a first-run launch, so the default false gives the consent layout
        // with both buttons.
        FROM_SETTING = getIntent().getBooleanExtra("PRIVACY_FROM_SETTING", false);
        // From settings the accept and decline bar is hidden, and the action bar gets an up arrow
        // that onOptionsItemSelected routes to onBackPressed.
        if (FROM_SETTING) {
            findViewById(R.id.layoutBottom).setVisibility(View.GONE);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(R.string.string_privacy);
            }
        }
        findViewById(R.id.buttonDongY).setOnClickListener(this);
        findViewById(R.id.buttonKhongDongY).setOnClickListener(this);

        mWebview = findViewById(R.id.webView);
        // Cache and history are cleared so no stale copy of the page is shown and back navigation
        // starts from this page.
        mWebview.clearCache(true);
        mWebview.clearHistory();
        // Offline, the client, the ad and the probe are all skipped, and only the asset loaded at
        // the end of onCreate is shown.
        if (Utility.isNetworkAvailable(this)) {
            // The interstitial is requested only in the first-run consent flow.
            if (!FROM_SETTING) {
                loadInterstitialAd();
            }
            mWebview.getSettings().setJavaScriptEnabled(true); // enable javascript
            mWebview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            mWebview.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    ILog.d(TAG, "shouldOverrideUrlLoading url = " + url);
                    if (url.startsWith("mailto")) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            startActivity(i);
                        } catch (Exception e) {
                            ILog.d(TAG, "startActivity exception = " + e);
                        }
                        return true;
                    } else {
                        view.loadUrl(url);
                        return true;
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    ILog.d(TAG, "onPageFinished url = " + url);
                    dismissDialog();
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    ILog.d(TAG, "onReceivedError error = " + error.toString());
                    loadLocalPrivacy();
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    ILog.d(TAG, "onReceivedHttpError errorResponse = " + errorResponse.toString());
                    loadLocalPrivacy();
                }
            });
            // The probe URL is built from the language only; for example, a locale of fr_FR gives
            // fr_term.html on the policy host.
            new loadUrlPolicy().execute(getLocalizedURL("term.html"));
        }
        // Runs whether or not the network is up, so the bundled asset shows at once; a successful
        // probe replaces it later.
        mWebview.loadUrl(getLocalizedFilename(this, "term.html"));
        permission = new String[]{Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO};
    }

    private String getAdId() {
        return getString(R.string.interstitial_full_ad_unit_id);
    }

    @Override
    public void onClick(View view) {
        // Each choice logs a select_item event with its own item_name before acting.
        int iId = view.getId();
        if (iId == R.id.buttonDongY) {
            Bundle bundle = new Bundle();
            bundle.putString("item_name", "dong_y");
            FirebaseHelper.getInstance().logEvent(PrivacyActivity.this, "select_item", bundle);

            // Accepting moves on only once the audio permissions are granted; see
            // requirePermission.
            requirePermission();

        } else if (iId == R.id.buttonKhongDongY) {
            Bundle bundle = new Bundle();
            bundle.putString("item_name", "khong_dong_y");
            FirebaseHelper.getInstance().logEvent(PrivacyActivity.this, "select_item", bundle);

            // Declining closes the screen without touching the run_first preference that startMain
            // clears.
            finish();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is passed through LocaleUtilities.updateLanguage before the activity
        // reads any resources.
        super.attachBaseContext(LocaleUtilities.updateLanguage(newBase, false));
        ILog.d(TAG, "attachBaseContext");
    }

    /**
     * Probes a remote page off the main thread and picks which copy the WebView shows; path is set
     * in the background and read back in onPostExecute.
     */
    private class loadUrlPolicy extends AsyncTask<String, Void, Integer> {

        private String path;

        protected void onPreExecute() {
            super.onPreExecute();
            //assign progress dialog
            showDialog();
        }

        @Override
        protected Integer doInBackground(String... strings) {
            // Only the first argument is used.
            path = strings[0];
            try {
                URL url = new URL(path);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Both timeouts are 5000 ms, so a slow host ends the probe with an IOException
                // instead of waiting indefinitely.
                connection.setReadTimeout(5000);
                connection.setConnectTimeout(5000);
                connection.connect();
                // Only the status code matters; the body is never read.
                return connection.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // 0 marks a failed connection, and onPostExecute treats it like any other non-200
            // code.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer code) {
            ILog.d(TAG, "onPostExecute " + code);
            // Only exactly 200 loads the remote page; an error code such as 404, or the 0 from a
            // failure, shows the asset instead.
            if (code == 200) {
                mWebview.loadUrl(path);
            } else {
                loadLocalPrivacy();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Web history is walked back first. In the first-run flow, back goes no further, so the
        // screen closes only through its buttons.
        if (mWebview.canGoBack()) {
            mWebview.goBack();
        } else if (FROM_SETTING) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow takes the back-key path, including the web history walk.
        if (id == android.R.id.home) {
            // Handle action buttons
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //permission
    private boolean checkIfAlreadyHavePermission(String[] permission) {
        ILog.d(TAG, "checkIfAlreadyHavePermission");
        boolean check = false;
        for (String value : permission) {
            if (ContextCompat.checkSelfPermission(this, value) == PackageManager.PERMISSION_GRANTED) {
                check = true;
            } else {
                check = false;
            }

            if (!check) {
                break;
            }
        }
        ILog.d(TAG, "checkIfAlreadyHavePermission check = " + check);
        return check;
    }

    private void requirePermission() {
        // Below Android 6.0 (API 23) permissions are granted at install, so the app goes straight
        // to the main screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkIfAlreadyHavePermission(permission)) {
                ILog.d(TAG, "requirePermission");
                startPermissionActivity();
            } else {
                startMain();
            }
        } else {
            startMain();
        }
    }

    @Override
    public void onRequestPermissionsResult(int req_code, @NonNull String[] permissions, @NonNull int[] grant_results) {
        super.onRequestPermissionsResult(req_code, permissions, grant_results);
        boolean isAllow = true;
        // A negative entry (PERMISSION_DENIED is -1) counts as refused. An empty array, as after
        // an interrupted request, leaves isAllow true and leads to startMain.
        for (int i : grant_results) {
            if (i < 0) {
                isAllow = false;
                break;
            }
        }
        ILog.d(TAG, "onRequestPermissionsResult isAllow = " + isAllow);
        if (!isAllow) {
            // A denial asks again at once while the system can still show its dialog; after "don't
            // ask again" it would deny at once, so the screen waits for one of its buttons.
            for (String value : permission) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, value)) {
                    startPermissionActivity();
                    break;
                }
            }
        } else {
            startMain();
        }
    }

    private void startPermissionActivity() {
        ActivityCompat.requestPermissions(this, permission, RECORD_AUDIO_PERMISSION_REQUEST);
    }

    /**
     * Marks the first run done, then opens MainActivity in a fresh task with the back stack
     * cleared and closes this screen, so back from the main screen does not return here.
     */
    private void startMain() {
        PrefsHelper prefsHelper = new PrefsHelper(this);
        prefsHelper.savePref("run_first", false);
        Intent intent = new Intent(PrivacyActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Resolves an asset URL in three tries: the locale string cut at the first '-' and then at the
     * first '_', then Locale.getLanguage(), then the bare file name. For example, en_US gives en,
     * so en_term.html is tried first, and term.html is used if no localized asset exists.
     */
    public String getLocalizedFilename(Context context, String baseFilename) {
        Locale locale = Locale.getDefault();
        String localized = locale.toString();
        ILog.d(TAG, "getLocalizedFilename baseFilename = " + baseFilename + " localized to = " + localized);
        String[] parts = localized.split("-");
        if (parts.length > 0) {
            localized = parts[0];
        }
        parts = localized.split("_");
        if (parts.length > 0) {
            localized = parts[0];
        }
        ILog.d(TAG, "getLocalizedFilename localized to = " + localized);
        // Check for the language-specific file's existence.
        AssetManager assets = context.getAssets();
        try {
            String path = localized + "_" + baseFilename;
            // Opening and closing the asset only checks that it exists; an IOException moves on to
            // the next candidate.
            assets.open(path).close();
            String realUrl = "file:///android_asset/" + path;
            ILog.d(TAG, "getLocalizedFilename 1 = " + realUrl);
            return realUrl;
        } catch (IOException ioe) {
            // Fall back to the locale's language without a region code.
            try {
                String path2 = locale.getLanguage() + "_" + baseFilename;
                assets.open(path2).close();
                String realUrl = "file:///android_asset/" + path2;
                ILog.d(TAG, "getLocalizedFilename 2 = " + realUrl);
                return realUrl;
            } catch (IOException ioe2) {
                // No localized file was found, use the filename parameter.
                String realUrl = "file:///android_asset/" + baseFilename;
                ILog.d(TAG, "getLocalizedFilename 3 = " + realUrl);
                return realUrl;
            }
        }
    }

    /**
     * Builds the remote page URL from the same language cut as getLocalizedFilename, without
     * checking that the page exists; loadUrlPolicy does that check.
     */
    public String getLocalizedURL(String baseFilename) {
        String localized = Locale.getDefault().toString();
        ILog.d(TAG, "getLocalizedURL baseFilename = " + baseFilename + " localized to = " + localized);

        String[] parts = localized.split("-");
        if (parts.length > 0) {
            localized = parts[0];
        }
        parts = localized.split("_");
        if (parts.length > 0) {
            localized = parts[0];
        }
        localized += "_" + baseFilename;
        String url = "https://policy-pages.example/" + localized;
        ILog.d(TAG, "getLocalizedURL = " + url);
        return url;
    }

    /**
     * Shared fallback for the error callbacks and failed probes; it can run more than once for one
     * page, reloading the same asset each time.
     */
    private void loadLocalPrivacy() {
        ILog.d(TAG, "loadLocalPrivacy");
        mWebview.loadUrl(getLocalizedFilename(this, "term.html"));
    }

    /**
     * An earlier dialog is dismissed first so spinnerDialog tracks at most one spinner.
     */
    private void showDialog() {
        dismissDialog();
        FragmentManager fm = getSupportFragmentManager();
        spinnerDialog = new MySpinnerDialog();
        spinnerDialog.show(fm, "some_tag");
    }

    /**
     * Dismisses only an attached dialog, using the state-loss variant so it can run from async
     * callbacks after state is saved. Any exception is ignored, and spinnerDialog is cleared only
     * after a dismissal.
     */
    private void dismissDialog() {
        try {
            if (spinnerDialog != null) {
                if (spinnerDialog.isAdded()) {
                    spinnerDialog.dismissAllowingStateLoss();
                    spinnerDialog = null;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Requests an interstitial only when the tenant platform is google; a failed load leaves
     * mInterstitialAd null.
     */
    private void loadInterstitialAd() {
        if (TenantConfig.getInstance().getPlatform(this).equals("google")) {
            AdRequest adRequest = new AdRequest.Builder().build();

            InterstitialAd.load(this, getAdId(), adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            // The mInterstitialAd reference will be null until
                            // an ad is loaded.
                            super.onAdLoaded(interstitialAd);
                            mInterstitialAd = interstitialAd;
                            // Dismissing the shown ad closes this activity.
                            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // Code to be invoked when the ad dismissed full screen content.
                                    super.onAdDismissedFullScreenContent();
                                    ILog.d(TAG, "onAdDismissedFullScreenContent");
                                    finish();
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                        }
                    });
        }
    }

    /**
     * Shows the loaded ad, whose dismissal finishes the activity, or finishes at once if none has
     * loaded; on other platforms it does nothing.
     */
    private void showInterstitial() {
        if (TenantConfig.getInstance().getPlatform(this).equals("google")) {
            if (mInterstitialAd != null) {
                mInterstitialAd.show(this);
            } else {
                finish();
            }
        }
    }
}
