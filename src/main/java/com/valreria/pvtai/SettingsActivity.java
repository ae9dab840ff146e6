/*
 * Settings screen: each row in the layout sends its clicks to onClick, which opens the
 * filename-prefix or language dialog, launches the privacy screen, or hands sharing, rating,
 * feedback and store links to Utility. Both dialogs write to PrefsHelper and update their summary
 * text at once. A banner ad is built and loaded only when the tenant platform is "google", and the
 * lifecycle methods pause, resume and destroy it. The activity registers with EventBus in onCreate
 * and unregisters in onDestroy. An UpdateLanguageEvent restarts it without animation, and
 * attachBaseContext then applies the saved locale.
 */
package com.valreria.pvtai;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.anhhoa.speakerfrommic.R;
import com.valreria.pvtai.common.UpdateLanguageEvent;
import com.valreria.pvtai.helper.PrefsHelper;
import com.valreria.pvtai.helper.TenantConfig;
import com.valreria.pvtai.utility.ILog;
import com.valreria.pvtai.utility.LocaleUtilities;
import com.valreria.pvtai.utility.Utility;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {
    static {
        // Runs once when the class loads, before any instance exists, so AppCompat can resolve
        // vector drawables referenced from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private final String TAG = getClass().getSimpleName();

    /**
     * Stays null unless the platform is "google", which is why onResume, onPause and onDestroy
     * check it for null first.
     */
    private AdView mAdView;
    /**
     * Index into stringArrayLanguage, read from the "language" pref and changed only when the
     * language dialog's OK commits a different choice.
     */
    private int selectedItemLanguage;
    private String[] stringArrayLanguage;

    private PrefsHelper prefsHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ILog.d(TAG + " onCreate");

        // Nine rows share this listener; layoutVersion has no case in onClick, so its clicks reach
        // the default branch and do nothing.
        findViewById(R.id.layoutFilenamePrefix).setOnClickListener(this);
        findViewById(R.id.layoutLanguage).setOnClickListener(this);
        findViewById(R.id.layoutShare).setOnClickListener(this);
        findViewById(R.id.layoutRate).setOnClickListener(this);
        findViewById(R.id.layoutFeedback).setOnClickListener(this);
        findViewById(R.id.layoutPrivacy).setOnClickListener(this);
        findViewById(R.id.layoutVersion).setOnClickListener(this);
        findViewById(R.id.layoutScreenRecorder).setOnClickListener(this);
        findViewById(R.id.layoutMixColor).setOnClickListener(this);

        prefsHelper = PrefsHelper.getInstance(this);

        String prefix = Utility.getPrefixFilename(this);
        ((TextView) findViewById(R.id.textFilePrefix)).setText(prefix);

        stringArrayLanguage = getResources().getStringArray(R.array.language);

        // The pref defaults to 0, and a negative stored value is clamped, so -1 shows the first
        // entry of the language array.
        selectedItemLanguage = prefsHelper.getPref("language", 0);
        if (selectedItemLanguage < 0) selectedItemLanguage = 0;

        ((TextView) findViewById(R.id.textLanguage)).setText(stringArrayLanguage[selectedItemLanguage]);

        ((TextView) findViewById(R.id.textVersion)).setText("4.1");

        addBanner();

        // Lets onMessageEvent receive UpdateLanguageEvent posts; onDestroy removes the
        // registration.
        EventBus.getDefault().register(this);
    }

    /**
     * On the "google" platform this creates the AdView and makes it the container's only child; on
     * other platforms the container is left untouched and loadBanner does nothing.
     */
    private void addBanner() {
        FrameLayout adContainerView = findViewById(R.id.adViewSettingContainer);

        String adUnitId = getString(R.string.banner_ad_unit_id_3);

        ILog.d(TAG, "onCreate banner = " + adUnitId);

        if (TenantConfig.getInstance().getPlatform(this).equals("google")) {
            mAdView = new AdView(this);
            mAdView.setAdUnitId(adUnitId);
            adContainerView.removeAllViews();
            adContainerView.addView(mAdView);
        }
        loadBanner();
    }

    /**
     * Repeats the platform check because mAdView exists only on that path; the size comes from
     * Utility.getAdSize and has to be set before loadAd is called.
     */
    private void loadBanner() {
        if (TenantConfig.getInstance().getPlatform(this).equals("google")) {
            AdRequest adRequest = new AdRequest.Builder().build();
            AdSize adSize = Utility.getAdSize(this);
            mAdView.setAdSize(adSize);
            mAdView.loadAd(adRequest);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ILog.d(TAG, "onResume");
        if (mAdView != null) {
            // Without a network the ad view is set to GONE, so it takes no space, and it is not
            // resumed.
            if (Utility.isNetworkAvailable(this)) {
                mAdView.resume();
                mAdView.setVisibility(View.VISIBLE);
            } else {
                mAdView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        // Pauses the ad before the superclass pause runs, the reverse of the order used in
        // onResume.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ILog.d(TAG, "onDestroy");
        if (mAdView != null) {
            mAdView.destroy();
        }
        // The guard skips unregistering when this instance is not registered with the bus.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    int getNavigationMenuItemId() {
        return R.id.navigation_settings;
    }

    @Override
    int getContentViewId() {
        return R.layout.activity_settings;
    }

    /**
     * MAIN delivery runs the restart on the UI thread, whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateLanguageEvent e) {
        ILog.d(TAG, "onMessageEvent");
        refreshLayout();
    }

    /**
     * Finishes and relaunches this activity with its original intent so attachBaseContext runs
     * again with the new locale; the zero transitions and FLAG_ACTIVITY_NO_ANIMATION make the swap
     * invisible.
     */
    private void refreshLayout() {
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();

        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The wrapped context is passed to super, so every resource this activity loads comes from
        // the saved language.
        super.attachBaseContext(LocaleUtilities.updateLanguage(newBase, false));
        ILog.d(TAG, "attachBaseContext");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layoutFilenamePrefix:
                setupPrefix();
                break;
            case R.id.layoutLanguage:
                setupLanguage();
                break;
            case R.id.layoutShare:
                Utility.shareApp(this);
                break;
            case R.id.layoutRate:
                Utility.rateApp(this);
                break;
            case R.id.layoutFeedback:
                Utility.feedbackApp(this);
                break;
            case R.id.layoutPrivacy:
                // The boolean extra marks that the privacy screen was opened from here.
                Intent intent = new Intent(this, PrivacyActivity.class);
                intent.putExtra("PRIVACY_FROM_SETTING", true);
                startActivity(intent);
                break;
            case R.id.layoutScreenRecorder:
                Utility.openMoreApplication(this, "com.example.screenrecorder");
                break;
            case R.id.layoutMixColor:
                Utility.openMoreApplication(this, "com.example.mixcolor");
                break;
            default:
                break;
        }
    }

    /**
     * The dialog cannot be cancelled by back or outside taps, so it closes only through OK or
     * Cancel. The EditText sits inside a FrameLayout so that its left and right margins take
     * effect.
     */
    private void setupPrefix() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.string_filename_prefix);
        FrameLayout container = new FrameLayout(this);
        final EditText editText = new EditText(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        editText.setLayoutParams(params);
        editText.requestFocus();
        editText.setSingleLine();
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Starts from the raw stored prefix, which defaults to empty. The summary label shows
        // Utility.getPrefixFilename instead, so the two texts may differ.
        String prefix = prefsHelper.getPref("filename_prefix", "");

        editText.setText(prefix);
        container.addView(editText);

        builder.setView(container);
        builder.setPositiveButton(R.string.string_ok, (dialogInterface, i) -> {
            ILog.d(TAG + " user clicked OK " + i);

            // Surrounding spaces are trimmed, so "  rec " is saved as "rec". A blank entry saves
            // an empty string.
            String filenamePrefix = editText.getText().toString().trim();
            prefsHelper.savePref("filename_prefix", filenamePrefix);

            ((TextView) findViewById(R.id.textFilePrefix)).setText(Utility.getPrefixFilename(this));
        });
        builder.setNegativeButton(R.string.string_cancel, null);
        final AlertDialog dialog = builder.create();
        // On show, the two window flags that block the input method are cleared and the soft
        // keyboard is forced visible, so typing can start at once.
        dialog.setOnShowListener(dialogInterface -> {
            ILog.d(TAG + " setOnShowListener");
            if (dialog.getWindow() != null) {
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        dialog.show();
        // After 100 ms the cursor moves to the end of the prefilled text, once the shown dialog
        // has laid out the field.
        editText.postDelayed(() -> editText.setSelection(editText.length()), 100);
    }

    private void setupLanguage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.string_language);
        // A one-element array, because the lambdas can only capture effectively final locals. It
        // holds the tentative choice, and Cancel discards it.
        final int[] checkedItem = {selectedItemLanguage};
        builder.setSingleChoiceItems(stringArrayLanguage, selectedItemLanguage, (dialog, which) -> {
            ILog.d(TAG + " user checked an item " + which);
            checkedItem[0] = which;
        });

        builder.setPositiveButton(R.string.string_ok, (dialogInterface, i) -> {
            ILog.d(TAG + " user clicked OK " + i);

            // Commits only a real change. From 0, picking 2 saves 2, updates the label and applies
            // the locale with true; picking the current entry does nothing.
            if (selectedItemLanguage != checkedItem[0]) {
                prefsHelper.savePref("language", checkedItem[0]);
                selectedItemLanguage = checkedItem[0];
                ((TextView) findViewById(R.id.textLanguage)).setText(stringArrayLanguage[selectedItemLanguage]);
                LocaleUtilities.updateLanguage(this, true);
            }
        });
        builder.setNegativeButton(R.string.string_cancel, null);
        builder.create().show();
    }
}
