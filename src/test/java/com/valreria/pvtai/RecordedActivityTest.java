/*
 * Robolectric tests of the recordings list screen. setUp writes two recording files into the
 * folder that SongsManager returns and gives them fixed modification times. Each test then opens
 * RecordedActivity, reads the rows of its list and drives the tap, swipe, share, save and delete
 * actions on them. AsyncTask work runs inline on the test thread, so the list is filled by the
 * time open() has idled the main looper. FolderProvider answers for a folder the user picked, so
 * the save test can compare the copied bytes on disk. tearDown undoes the executor override and
 * the static recording flag, so no state carries over to the next test.
 */
package com.valreria.pvtai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.anhhoa.speakerfrommic.R;
import com.valreria.pvtai.helper.SongsManager;
import com.valreria.pvtai.utility.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecordedActivityTest {
    /** A picked folder of a documents app: creates the documents that are asked for in a folder. */
    public static class FolderProvider extends ContentProvider {
        /**
         * Directory that openFile resolves document ids against. It is static because Robolectric
         * creates the provider instance itself, so the test has to set it before registering the
         * provider.
         */
        static File folder;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Every call is handled as a create-document request; the method name is not checked.
            // The parent URI and the display name arrive in extras, and the new document's id is
            // simply the display name under the same tree. For example, tree "Music" and name
            // Record_20260101_100000.wav give a document whose id is Record_20260101_100000.wav,
            // which openFile then maps to folder/Record_20260101_100000.wav.
            Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
            Bundle result = new Bundle();
            result.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent,
                    extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)));
            return result;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // MODE_CREATE is added to the requested mode so that opening a document for writing
            // creates the file if it is missing, rather than failing with FileNotFoundException.
            return ParcelFileDescriptor.open(new File(folder, DocumentsContract.getDocumentId(uri)),
                    ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The save path calls only call and openFile; the remaining operations answer with null or
         * zero.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written by setUp. Because the list sorts newest first, newer appears at row 0 and older at
     * row 1.
     */
    private File older;
    private File newer;

    @Before
    public void setUp() throws IOException {
        // the list loads at once, on this thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File folder = SongsManager.getInstance().getRecordFolder(app);
        older = new File(folder, "Record_20260101_100000.wav");
        newer = new File(folder, "Record_20260102_100000.3gp");
        // 1536 zero bytes make the size column read 1.5 KB, since 1536 / 1024 = 1.5.
        Files.write(older.toPath(), new byte[1536]);
        Files.write(newer.toPath(), new byte[]{1, 2, 3});
        // The modification times, 1,000,000 ms and 2,000,000 ms, fix the list order and the date
        // text regardless of when the test runs.
        older.setLastModified(1_000_000L);
        newer.setLastModified(2_000_000L);
    }

    @After
    public void tearDown() {
        // Restores the default AsyncTask executor that setUp replaced.
        ShadowPausedAsyncTask.reset();
        // This flag is static and one test sets it to true; resetting it keeps later tests able to
        // open the player.
        MainActivity.isRecording = false;
    }

    private RecordedActivity open() {
        RecordedActivity activity = Robolectric.setupActivity(RecordedActivity.class);
        // Runs work that was posted to the main looper during setup, such as handing the loaded
        // list to the adapter.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private View row(RecordedActivity activity, int position) {
        // The child index equals the list position only because both rows fit on screen, so none
        // is recycled or scrolled off.
        return ((ListView) activity.findViewById(R.id.listFiles)).getChildAt(position);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheRecordingsNewestFirstAndTheEmptyViewWhenNone() {
        RecordedActivity activity = open();
        assertEquals(2, ((ListView) activity.findViewById(R.id.listFiles)).getChildCount());
        assertEquals(newer.getName(), text(row(activity, 0), R.id.textName));
        assertEquals(older.getName(), text(row(activity, 1), R.id.textName));
        // Row 1 is the older file: 1536 bytes shown as 1.5 KB, with its date formatted by the same
        // Utility.parseTime the screen uses.
        assertEquals("1.5 KB", text(row(activity, 1), R.id.textSize));
        assertEquals(Utility.parseTime(1_000_000L), text(row(activity, 1), R.id.textDate));
        // The zero-filled file reports no playable length, so its duration column reads 00:00.
        assertEquals("00:00", text(row(activity, 1), R.id.textDuration));
        assertEquals(View.GONE, activity.findViewById(R.id.emptyView).getVisibility());

        // With both files deleted, a freshly opened screen has nothing to list and must show the
        // empty view.
        older.delete();
        newer.delete();
        activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void tapPlaysTheRecordingAtThatPositionUnlessRecording() {
        RecordedActivity activity = open();
        // Tapping row 1 must pass position 1 in the POSITION extra, matching the newest-first
        // order of the list.
        row(activity, 1).findViewById(R.id.layoutItem).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayAudioActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("POSITION", -1));

        // ShadowMediaPlayer fails to prepare a data source it has no MediaInfo for; this one gives
        // the file a 4000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(older.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        // The player resolves position 1 to the older file by itself, so it has to sort the
        // recordings the same way the list does.
        PlayAudioActivity player = Robolectric.buildActivity(PlayAudioActivity.class, play).setup().get();
        assertEquals(older.getName(), ((TextView) player.findViewById(R.id.textName)).getText().toString());
        MediaPlayer mediaPlayer = org.robolectric.util.ReflectionHelpers.getField(player, "mediaPlayer");
        assertTrue(mediaPlayer.isPlaying());
        // Tapping the play button while audio is playing pauses it.
        player.findViewById(R.id.buttonPlay).performClick();
        assertFalse(mediaPlayer.isPlaying());

        // While a recording is in progress, a tap starts no activity and shows a warning dialog
        // instead.
        MainActivity.isRecording = true;
        row(activity, 0).findViewById(R.id.layoutItem).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.string_please_stop_recording), shadowOf(warning).getMessage().toString());
    }

    /** A finger dragging the row from its right edge to its left. */
    private void swipeLeft(View swipe) {
        // Every event shares one down time. The moves step 30 px leftwards from width minus 40
        // down to just above 0; for a width of 300 they land at 260, 230 and so on down to 20. The
        // lift happens at x 0, and the one-second idle lets the settle animation finish.
        long down = SystemClock.uptimeMillis();
        float y = swipe.getHeight() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, swipe.getWidth() - 10, y, 0));
        for (int x = swipe.getWidth() - 40; x > 0; x -= 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, 0, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void swipeRevealsTheButtonsAndShareSendsTheFile() {
        RecordedActivity activity = open();
        View row = row(activity, 1);
        View surface = row.findViewById(R.id.layoutItem);
        View panel = row.findViewById(R.id.layoutDelete);
        swipeLeft(row.findViewById(R.id.swipe));
        // Once open, the item surface is shifted left by exactly the width of the button panel,
        // within half a pixel.
        assertEquals(-panel.getWidth(), surface.getTranslationX(), 0.5f);

        row.findViewById(R.id.btn_share_file).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share starts a chooser, and the ACTION_SEND intent it wraps travels in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI from the app's own provider authority, and its last path
        // segment is the file name, not a file path.
        assertEquals("com.anhhoa.speakerfrommic.provider", uri.getAuthority());
        assertEquals(older.getName(), uri.getLastPathSegment());
        // The read-grant flag is what lets the receiving app open that content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // After sharing, the row closes again once its animation has had time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, surface.getTranslationX(), 0.5f);
    }

    @Test
    public void saveCopiesTheFileIntoThePickedFolder() throws IOException {
        // A fresh temporary directory on every run, so earlier copies cannot make the test pass.
        FolderProvider.folder = Files.createTempDirectory("picked").toFile();
        // Registers FolderProvider under the authority that the tree URI below points to.
        Robolectric.setupContentProvider(FolderProvider.class, "documents.test");
        RecordedActivity activity = open();
        row(activity, 1).findViewById(R.id.btn_save_file).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

        // The tree's document id is "Music"; the toast is expected to show that id as the folder
        // name.
        Uri tree = DocumentsContract.buildTreeDocumentUri("documents.test", "Music");
        // Delivers the picker's answer to the activity as if the user had chosen that tree.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        // The copy lands under the same file name because FolderProvider uses the requested
        // display name as the document id.
        assertArrayEquals(Files.readAllBytes(older.toPath()),
                Files.readAllBytes(new File(FolderProvider.folder, older.getName()).toPath()));
        assertEquals(activity.getString(R.string.string_saved_to, "Music"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAsksAndRemovesTheFileFromDiskAndList() {
        RecordedActivity activity = open();
        row(activity, 0).findViewById(R.id.btn_remove_file).performClick();
        // Presses the confirm button of the deletion dialog; idling afterwards lets the list
        // reload.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(newer.exists());
        ListView list = activity.findViewById(R.id.listFiles);
        // Only the older recording is left, and it now sits at row 0.
        assertEquals(1, list.getChildCount());
        assertEquals(older.getName(), text(list.getChildAt(0), R.id.textName));
    }
}
