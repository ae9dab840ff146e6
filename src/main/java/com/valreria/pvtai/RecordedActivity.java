/*
 * Lists saved recordings above a banner ad and handles each row action: play, share, save to a
 * user-picked folder, or delete. Every onResume and every successful delete starts loadFilesTask,
 * which reads the files through SongsManager in the background on the serial executor and then
 * fills or clears the adapter. Saving spans two calls: onSaveFileClick keeps the file in fileSave
 * and opens the folder picker, and onActivityResult writes it once a folder comes back. fileSave
 * is kept across recreation in the saved state.
 */
package com.valreria.pvtai;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentManager;

import com.anhhoa.speakerfrommic.R;
import com.valreria.pvtai.adapter.ListFilesAdapter;
import com.valreria.pvtai.common.MySpinnerDialog;
import com.valreria.pvtai.helper.SongsManager;
import com.valreria.pvtai.helper.TenantConfig;
import com.valreria.pvtai.utility.ILog;
import com.valreria.pvtai.utility.LocaleUtilities;
import com.valreria.pvtai.utility.Utility;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.List;

public class RecordedActivity extends BaseActivity implements ListFilesAdapter.OnItemFileClickListener {
    private final String TAG = getClass().getName();
    /**
     * File waiting for the folder picker; set by onSaveFileClick and cleared after the save or
     * when the picker cannot start.
     */
    private File fileSave;
    ListFilesAdapter adapter;
    private ListView listFiles;
    public static final int REQUEST_CODE_OPEN_DIRECTORY = 1;
    private MySpinnerDialog spinnerDialog;

    private AdView mAdView;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The folder picker may return to a new instance of this screen.
            fileSave = (File) savedInstanceState.getSerializable("fileSave");
        }
        addBanner();
        listFiles = findViewById(R.id.listFiles);
        adapter = new ListFilesAdapter(this, this);
        listFiles.setAdapter(adapter);
    }

    /**
     * The AdView is created and attached only on the google platform; loadBanner then sizes it
     * with Utility.getAdSize and starts the request.
     */
    private void addBanner() {
        FrameLayout adContainerView = findViewById(R.id.adViewRecordContainer);
        String bannerId = getString(R.string.banner_ad_unit_id_1);
        ILog.d(TAG, "onCreate banner = " + bannerId);
        if (TenantConfig.getInstance().getPlatform(this).equals("google")) {
            mAdView = new AdView(this);
            mAdView.setAdUnitId(bannerId);
            adContainerView.removeAllViews();
            adContainerView.addView(mAdView);
        }
        loadBanner();
    }

    private void loadBanner() {
        if (TenantConfig.getInstance().getPlatform(this).equals("google")) {
            // Create an ad request.
            AdRequest adRequest = new AdRequest.Builder().build();

            AdSize adSize = Utility.getAdSize(this);
            // Set the adaptive ad size to the ad view.
            mAdView.setAdSize(adSize);

            // Start loading the ad in the background.
            mAdView.loadAd(adRequest);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ILog.d(TAG, "onResume");
        // The ad is resumed and shown only while online, and hidden otherwise.
        if (mAdView != null) {
            if (Utility.isNetworkAvailable(this)) {
                mAdView.resume();
                mAdView.setVisibility(View.VISIBLE);
            } else {
                mAdView.setVisibility(View.GONE);
            }
        }
        // The list is reloaded on every resume so it reflects files added or removed elsewhere;
        // the serial executor runs the reloads one after another.
        new loadFilesTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    public void onPause() {
        // The ad is paused before super.onPause, just as it is destroyed before super.onDestroy.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
            ILog.d(TAG, "onDestroy destroy ADS");
        }
        super.onDestroy();
    }

    private class loadFilesTask extends AsyncTask<Void, Void, List<File>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //assign progress dialog
            showDialog();
        }

        @Override
        protected List<File> doInBackground(final Void... params) {
            return SongsManager.getInstance().getListFiles(RecordedActivity.this);
        }

        @Override
        protected void onPostExecute(List<File> files) {
            dismissDialog();
            // A null or empty result clears the adapter and lets the list show its empty view.
            if (files != null && files.size() > 0) {
                fillListFiles(files);
            } else {
                if (adapter != null) {
                    adapter.clearAll();
                    adapter.notifyDataSetChanged();
                }
                listFiles.setEmptyView(findViewById(R.id.emptyView));
            }
        }
    }

    private void showDialog() {
        dismissDialog();
        FragmentManager fm = getSupportFragmentManager();
        spinnerDialog = new MySpinnerDialog();
        spinnerDialog.show(fm, "some_tag");
    }

    /**
     * Dismisses only an attached spinner, using the state-loss variant suited to async callbacks.
     * Exceptions are ignored, and the field is cleared only after a dismissal.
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

    @Override
    int getContentViewId() {
        return R.layout.activity_recorded;
    }

    @Override
    int getNavigationMenuItemId() {
        return R.id.navigation_records;
    }

    private void fillListFiles(List<File> files) {
        adapter.clearAll();
        adapter.addAll(files);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemFileClick(File file, int position) {
        // Playback is refused while MainActivity reports a recording in progress; otherwise only
        // the row position is passed to PlayAudioActivity.
        if (MainActivity.isRecording) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.string_warning)
                    .setMessage(R.string.string_please_stop_recording)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.string_yes, null)
                    .show();
        } else {
            Intent intent = new Intent(this, PlayAudioActivity.class);
            intent.putExtra("POSITION", position);
            startActivity(intent);
        }
    }

    @Override
    public void onShareFileClick(File file, int position) {
        ILog.d(TAG, "onShareFileClick");
        Utility.shareFile(this, file);
    }

    @Override
    public void onSaveFileClick(File fileToSave, int position) {
        ILog.d(TAG, "onSaveFileClick android >= LOLLIPOP");
        this.fileSave = fileToSave;
        // If no app can handle the folder picker, the pending file is dropped and
        // Utility.saveFileKitkat saves it another way.
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, REQUEST_CODE_OPEN_DIRECTORY);
        } catch (Exception e) {
            this.fileSave = null;
            ILog.d(TAG, "onSaveFileClick exception e = " + e);
            Utility.saveFileKitkat(fileToSave, this);
        }
    }

    @Override
    public void onDeleteFileClick(File file, int position) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.string_confirm))
                .setMessage(R.string.string_confirm_delete_file)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.string_yes, (dialog, which) -> {
                    // The list is reloaded only when the delete succeeds; after a failed delete
                    // the list stays as it is.
                    if (file.delete()) {
                        new loadFilesTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    }
                })
                .setNegativeButton(R.string.string_no, null)
                .show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleUtilities.updateLanguage(newBase, false));
        ILog.d(TAG, "attachBaseContext");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // fileSave is stored so a recreated instance can still finish the save after the picker
        // returns.
        outState.putSerializable("fileSave", fileSave);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_OPEN_DIRECTORY && resultCode == Activity.RESULT_OK) {
            ILog.d(TAG, "onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode + " Uri: " + (data != null ? data.getData() : null));
            if (data != null && data.getData() != null) {
                // Only the read and write grant bits from the result are kept; taking them as
                // persistable keeps access to the folder across restarts.
                final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContentResolver().takePersistableUriPermission(data.getData(), takeFlags);
                // Writes the pending file into the chosen folder, then clears it so the same file
                // is not saved again.
                Utility.saveFile(data.getData(), this, fileSave);
                fileSave = null;
            }
        }
    }
}
