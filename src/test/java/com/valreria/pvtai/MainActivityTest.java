/*
 * Robolectric tests that drive MainActivity through its views as a user would, then read the
 * recorder's fields by reflection to check the result. They cover the service intents, the saved
 * files, the equalizer, volume and reverb sliders, navigation, and the recording service's
 * notification. setUp grants the microphone and audio-settings permissions and brings the screen
 * to resumed. tearDown destroys it unless a test already did, and resets CURRENT_VOLUME because
 * static fields outlive a single test. The reflection uses the field names "recorder",
 * "audioRecorder", "mediaRecorder" and "mEqualizer", so renaming any of them breaks these tests.
 */
package com.valreria.pvtai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioSystem;
import android.media.MediaRecorder;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import com.anhhoa.speakerfrommic.R;
import com.valreria.pvtai.helper.PrefsHelper;
import com.valreria.pvtai.helper.SongsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowBandEqualizer.class)
public class MainActivityTest {
    /** Robolectric's Equalizer answers a band's level (a short) with an int; this answers with a short. */
    @Implements(Equalizer.class)
    public static class ShadowBandEqualizer extends ShadowEqualizer {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            // The request's first int is the parameter id, read in native byte order. The level
            // range comes back as two shorts, -1500 and 1500. A band level comes back as two zero
            // bytes, which is level 0.
            int param = parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0);
            ByteBuffer shorts = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
            if (param == Equalizer.PARAM_LEVEL_RANGE) {
                return Optional.of(shorts.putShort(0, (short) -1500).putShort(2, (short) 1500));
            }
            return param == Equalizer.PARAM_BAND_LEVEL ? Optional.of(ByteBuffer.allocate(2)) : super.getDefaultParameter(parameter);
        }
    }

    /** A phone that reports its output's rate and frames per buffer, as most phones do. */
    @Implements(value = AudioSystem.class, isInAndroidSdk = false)
    public static class ShadowPhoneOutput extends ShadowAudioSystem {
        @Implementation
        protected static int getPrimaryOutputSamplingRate() {
            // Together with the next method: 48000 Hz and 192 frames per buffer, the numbers that
            // the WAV size check below works from.
            return 48000;
        }

        @Implementation
        protected static int getPrimaryOutputFrameCount() {
            return 192;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void tearDown() {
        // A test that destroys the screen itself must not have it destroyed twice.
        if (!main.isDestroyed()) controller.pause().stop().destroy();
        MainActivity.CURRENT_VOLUME = -1;
    }

    private void clickStart(int type) {
        ((Spinner) main.findViewById(R.id.spinnerType)).setSelection(type - 1);
        main.findViewById(R.id.buttonStart).performClick();
    }

    private List<File> recordings() {
        return SongsManager.getInstance().getListFiles(app);
    }

    @Test
    public void liveStartsRecordingWithItsServiceAndStopEndsBoth() {
        clickStart(1);
        assertTrue(MainActivity.isRecording);
        // getNextStartedService consumes intents in order, so the next call below sees the "STOP"
        // intent.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RecordingService.class.getName(), service.getComponent().getClassName());
        assertEquals("START", service.getAction());

        main.findViewById(R.id.buttonStart).performClick();
        assertFalse(MainActivity.isRecording);
        assertEquals("STOP", shadowOf(app).getNextStartedService().getAction());
        // Type 1 only plays live, so the recordings folder stays empty.
        assertTrue("live only writes no file", recordings().isEmpty());
    }

    @Test
    public void withoutMicrophonePermissionNothingStarts() {
        // Without microphone permission the start fails: no service starts, isRecording stays
        // false and the "cannot start" toast shows.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        clickStart(1);
        assertFalse(MainActivity.isRecording);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(main.getString(R.string.string_cannot_start), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = ShadowPhoneOutput.class)
    public void liveAndRecordLeavesWavWhoseHeaderSizesMatchItsData() throws Exception {
        clickStart(3);
        // Reaches the AudioRecord inside the running recorder so that the platform's callbacks can
        // be posted to it.
        AudioRecord audioRecord = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "recorder"), "audioRecorder");
        for (int i = 0; i < 3; i++) {
            // what the platform does each time a period of frames has been recorded
            ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
                    ClassParameter.from(Object.class, new WeakReference<>(audioRecord)),
                    ClassParameter.from(int.class, 3), ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
        }
        // The posted events run only when the main looper is idled, and they must run before stop
        // so that their data reaches the file.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.buttonStart).performClick();

        // The newest file comes first, and it is the only one made here.
        File wav = recordings().get(0);
        assertTrue(wav.getName().startsWith("Record_") && wav.getName().endsWith(".wav"));
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // In the standard 44-byte WAV header, offset 40 holds the data chunk size and offset 4
        // holds the RIFF size, which is the file length minus 8.
        int data = header.getInt(40);
        assertEquals(wav.length() - 44, data);
        assertEquals(wav.length() - 8, header.getInt(4));
        // 3 periods × 192 frames × 4 bytes (2 channels × 16 bits) / 2 = 1152 bytes of data.
        assertEquals("each period reads half of 192 stereo 16-bit frames", 3 * 192 * 4 / 2, data);
    }

    @Test
    public void recordTypeRecordsThreeGppIntoTheRecordingsFolder() {
        // The saved prefix replaces "Record" at the start of the file name.
        new PrefsHelper(app).savePref("filename_prefix", "Talk");
        clickStart(2);
        assertTrue(MainActivity.isRecording);
        MediaRecorder mediaRecorder = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "recorder"), "mediaRecorder");
        // The MediaRecorder shadow keeps the output path and the audio source it was given, so
        // both can be checked without a real recording.
        File output = new File(shadowOf(mediaRecorder).getOutputPath());
        assertEquals(SongsManager.getInstance().getRecordFolder(app), output.getParentFile());
        assertTrue(output.getName().startsWith("Talk_") && output.getName().endsWith(".3gp"));
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(mediaRecorder).getAudioSource());
    }

    @Test
    public void equalizerSwitchEnablesTheBandsAndTheirSlidersSetTheLevels() {
        clickStart(1);
        ViewGroup layoutAddEq = main.findViewById(R.id.layoutAddEq);
        SeekBar band0 = (SeekBar) ((ViewGroup) layoutAddEq.getChildAt(1)).getChildAt(0);
        Equalizer equalizer = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "recorder"), "mEqualizer");
        // Before the switch is on, the band sliders are disabled.
        assertFalse(band0.isEnabled());

        ((SwitchCompat) main.findViewById(R.id.switchEq)).setChecked(true);
        assertTrue(band0.isEnabled());
        assertTrue(equalizer.getEnabled());
        // The shadow's range starts at -1500, so progress 2000 is expected to map to level 2000 −
        // 1500 = 500.
        band0.setProgress(2000);
        assertEquals(500, equalizer.getBandLevel((short) 0));

        ((SwitchCompat) main.findViewById(R.id.switchEq)).setChecked(false);
        assertFalse(band0.isEnabled());
        assertFalse(equalizer.getEnabled());
    }

    @Test
    public void volumeSliderSetsAndSavesTheVolumeWhichIsPutBackOnClose() {
        // Robolectric keeps volumes per AudioManager: take the one that the screen uses
        AudioManager audioManager = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // The default audio_mode is not 0, so the music stream is the one in use. Its volume of 3
        // is what the slider should show and what closing the screen should put back.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        clickStart(1);
        SeekBar volume = main.findViewById(R.id.seekBarVolume);
        assertEquals(3, volume.getProgress());
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        volume.setProgress(9);
        // setProgress alone does not call onStopTrackingTouch, so the test calls it by hand, as a
        // lifted finger would; the volume is expected to be applied and saved after it.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertEquals(9, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(9, new PrefsHelper(app).getPref("volume", -1));

        SeekBar reverb = main.findViewById(R.id.seekBarSound);
        reverb.setProgress(7);
        shadowOf(reverb).getOnSeekBarChangeListener().onStopTrackingTouch(reverb);
        assertEquals(7, new PrefsHelper(app).getPref("sound", -1));

        // Closing restores the volume of 3 kept in CURRENT_VOLUME and stops the recording, even
        // though the slider had set 9.
        controller.pause().stop().destroy();
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(MainActivity.isRecording);
    }

    @Test
    public void navigationOpensTheOtherScreensAndKeepsTheMainOne() {
        main.findViewById(R.id.navigation_records).performClick();
        Intent records = shadowOf(main).getNextStartedActivity();
        assertEquals(RecordedActivity.class.getName(), records.getComponent().getClassName());
        // The main screen stays open under the records screen.
        assertFalse(main.isFinishing());

        // The records screen is built from the very intent the main screen sent, and its own
        // navigation item is the one selected.
        RecordedActivity recorded = Robolectric.buildActivity(RecordedActivity.class, records).setup().get();
        assertTrue(recorded.findViewById(R.id.navigation_records).isSelected());
        recorded.findViewById(R.id.navigation_home).performClick();
        Intent home = shadowOf(recorded).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Going home from another screen uses CLEAR_TOP to return to the existing main screen and
        // finishes the screen it leaves.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(recorded.isFinishing());
    }

    @Test
    public void serviceShowsItsNotificationOnStartAndClearsItOnStop() {
        RecordingService service = Robolectric.buildService(RecordingService.class,
                new Intent(app, RecordingService.class).setAction("START")).create().startCommand(0, 1).get();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Exactly one notification is posted once "START" is handled.
        assertEquals(1, shadowOf(notifications).size());

        // "STOP" is delivered by calling onStartCommand directly on the same service, with the
        // next start id.
        service.onStartCommand(new Intent(app, RecordingService.class).setAction("STOP"), 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(0, shadowOf(notifications).size());
    }
}
