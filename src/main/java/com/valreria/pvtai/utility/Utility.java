/*
 * Static helpers used by the screens. The save helpers copy a recording either into a folder
 * chosen with the folder picker or into the public Music folder. Both share one copy routine and
 * report success or failure with a toast. The store helpers try the store app's market link first
 * and fall back to the web page.
 */
package com.valreria.pvtai.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.anhhoa.speakerfrommic.R;
import com.google.android.gms.ads.AdSize;
import com.valreria.pvtai.helper.PrefsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the screens: sizes, times, the file-name prefix, network state, and the
 * intents that share, save and rate.
 */
public class Utility {
    private static final String TAG = "Utility";
    private static final String DEFAULT_PREFIX = "Record";
    private static final String STORE_WEB_PAGE = "https://play.google.com/store/apps/details?id=";

    /**
     * Uses the system display density: 16 dp at a density of 2.75 gives 44 px.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both give false.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** An anchored adaptive banner as wide as the screen. */
    public static AdSize getAdSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Screen width in dp, truncated: 1080 px at density 2.75 gives 392.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, (int) (metrics.widthPixels / metrics.density));
    }

    /** The saved prefix, or "Record" when none is saved. */
    public static String getPrefixFilename(Context context) {
        // Both an unsaved prefix and one saved as empty fall back to the default.
        String prefix = PrefsHelper.getInstance(context).getPref("filename_prefix", "");
        return TextUtils.isEmpty(prefix) ? DEFAULT_PREFIX : prefix;
    }

    public static String parseTime(long time) {
        // Uses the default locale and time zone.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(time));
    }

    /** 1536 bytes give "1.5 KB". */
    public static String readableFileSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        // The group is the logarithm of the size to base 1024, truncated. For 5,242,880 bytes that
        // is log10 6.72 / 3.01 = 2.23, so group 2, and the size reads "5 MB". Sizes under 1024
        // give group 0 and are shown in bytes. DecimalFormat follows the default locale's
        // separators.
        int group = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
    }

    /** The duration as minutes:seconds, "00:00" when it can't be read. */
    public static String getTimeLength(Context context, String path) {
        long seconds = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, Uri.fromFile(new File(path)));
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                // Whole seconds only: 125,400 ms gives 125 s, shown as "02:05".
                seconds = Long.parseLong(duration) / 1000;
            }
            retriever.release();
        } catch (Exception e) {
            ILog.e(TAG, "getTimeLength " + e);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static void shareFile(Context context, File file) {
        // The authority is the package name plus ".provider" and has to match a FileProvider
        // declared under that name. The read grant lets the receiving app open the content URI.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("audio/*")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.string_share)));
    }

    /** Copies the file into the folder that the folder picker gave, under its own name. */
    public static void saveFile(Uri treeUri, Context context, File file) {
        try {
            // Turns the picked tree into the document URI of the folder itself, which
            // createDocument needs as the parent.
            Uri folder = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
            Uri target = DocumentsContract.createDocument(context.getContentResolver(), folder, "application/octet-stream", file.getName());
            // copy closes the output stream, so the new document is complete when the toast shows.
            copy(file, context.getContentResolver().openOutputStream(target));
            showSaved(context, treeUri.getLastPathSegment());
        } catch (Exception e) {
            ILog.e(TAG, "saveFile " + e);
            Toast.makeText(context, R.string.string_save_failed, Toast.LENGTH_LONG).show();
        }
    }

    /** Where no folder picker exists: copies the file into the public Music folder. */
    public static void saveFileKitkat(File file, Context context) {
        try {
            // Any failure here, including a folder that cannot be written, ends in the catch with
            // the "save failed" toast.
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            folder.mkdirs();
            File target = new File(folder, file.getName());
            copy(file, new FileOutputStream(target));
            showSaved(context, target.getAbsolutePath());
        } catch (Exception e) {
            ILog.e(TAG, "saveFileKitkat " + e);
            Toast.makeText(context, R.string.string_save_failed, Toast.LENGTH_LONG).show();
        }
    }

    private static void copy(File source, OutputStream out) throws IOException {
        // try-with-resources closes both streams even when a read or write throws. read returns -1
        // at the end of the file, which ends the loop.
        try (OutputStream output = out; InputStream input = new FileInputStream(source)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }
        }
    }

    private static void showSaved(Context context, String where) {
        // string_saved_to is formatted with the location it is given: the last path segment of the
        // tree for the picker, or the full path for the Music folder.
        Toast.makeText(context, context.getString(R.string.string_saved_to, where), Toast.LENGTH_LONG).show();
    }

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))
                .putExtra(Intent.EXTRA_TEXT, STORE_WEB_PAGE + context.getPackageName());
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.string_share_app)));
    }

    public static void rateApp(Context context) {
        openMoreApplication(context, context.getPackageName());
    }

    public static void feedbackApp(Context context) {
        // The subject reads "<feedback label>: <app name>". When no mail app is installed, the
        // failure is only logged.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.string_feedback_email)))
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.string_feedback) + ": " + context.getString(R.string.app_name));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ILog.e(TAG, "feedbackApp " + e);
        }
    }

    /** The app's page in the store app, or on the store's web site when no store app is there. */
    public static void openMoreApplication(Context context, String packageName) {
        try {
            // The market scheme needs a store app. Without one, the same package's page opens in
            // whatever handles web links.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_WEB_PAGE + packageName)));
        }
    }
}
