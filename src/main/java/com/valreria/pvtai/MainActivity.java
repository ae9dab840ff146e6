/*
 * The main screen starts and stops one recorder at a time from a single button. The recorder type
 * is the spinner position plus one, and the output file is named from the saved prefix and the
 * current time. A successful start sets isRecording, sends "START" to RecordingService and locks
 * the spinner. Stopping undoes each of these and sends "STOP". The recorder field being null is
 * the sign that nothing runs, so both the button and the equalizer switch test it. Destroying the
 * screen stops any running recorder and puts back the stream volume that was saved in
 * CURRENT_VOLUME.
 */
package com.valreria.pvtai;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.anhhoa.speakerfrommic.R;
import com.chibde.visualizer.LineBarVisualizer;
import com.valreria.pvtai.helper.PrefsHelper;
import com.valreria.pvtai.helper.SongsManager;
import com.valreria.pvtai.utility.ILog;
import com.valreria.pvtai.utility.LocaleUtilities;
import com.valreria.pvtai.utility.Utility;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Plays the microphone through the speaker, and records it when the chosen type does: 1 live only,
 * 2 records a .3gp file, 3 plays live and records a .wav file. The equalizer, volume and reverb
 * controls are wired by MyAudioRecorder when it starts.
 */
public class MainActivity extends BaseActivity {
    private final String TAG = getClass().getSimpleName();

    /** True while a recorder runs; the records screen reads it. */
    public static boolean isRecording;
    /** The stream volume found when the recorder started, put back when this screen closes. */
    public static int CURRENT_VOLUME = -1;

    /**
     * Set only by a start that reaches RECORDING and cleared by stopRecording, so null always
     * means idle.
     */
    private MyAudioRecorder recorder;
    private Spinner spinnerType;
    private Button buttonStart;
    private LineBarVisualizer visualizer;
    private LinearLayout layoutAddEq;
    private SwitchCompat switchEq;
    private SeekBar seekBarVolume;
    private SeekBar seekBarSound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity's onCreate sets the content view and wires the navigation, so the
        // findViewById calls below only work after this call.
        super.onCreate(savedInstanceState);
        spinnerType = findViewById(R.id.spinnerType);
        buttonStart = findViewById(R.id.buttonStart);
        visualizer = findViewById(R.id.visualizer);
        layoutAddEq = findViewById(R.id.layoutAddEq);
        switchEq = findViewById(R.id.switchEq);
        seekBarVolume = findViewById(R.id.seekBarVolume);
        seekBarSound = findViewById(R.id.seekBarSound);

        buttonStart.setOnClickListener(v -> {
            if (recorder == null) {
                startRecording();
            } else {
                stopRecording();
            }
        });
        // Toggling the switch while idle reaches no recorder and changes nothing here.
        switchEq.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (recorder != null) {
                recorder.enableEqualizer(isChecked, layoutAddEq);
            }
        });
    }

    private void startRecording() {
        // Spinner positions 0, 1 and 2 give types 1, 2 and 3. Position 1 gives type 2, the only
        // type whose file ends in ".3gp". With no saved prefix the name looks like
        // "Record_yyyyMMdd_HHmmss.wav". Locale.US keeps the digits Western whatever language the
        // app shows.
        int type = spinnerType.getSelectedItemPosition() + 1;
        String name = Utility.getPrefixFilename(this) + "_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())
                + (type == 2 ? ".3gp" : ".wav");
        // getRecordFolder creates the folder when it is missing, so the file's parent exists
        // before the recorder opens it.
        File file = new File(SongsManager.getInstance().getRecordFolder(this), name);

        // The recorder gets its views first, then the output path, then prepare and start, in this
        // order.
        recorder = MyAudioRecorder.getInstance(this, type);
        recorder.init(visualizer, layoutAddEq, switchEq, seekBarVolume, seekBarSound);
        recorder.setOutputFile(file.getAbsolutePath());
        recorder.prepare();
        recorder.start();
        ILog.d(TAG, "startRecording type = " + type + " state = " + recorder.getState());
        // A failed start, such as one without microphone permission, leaves a state other than
        // RECORDING. The recorder is reset and dropped so that the next tap tries afresh, and the
        // service, button and spinner stay untouched.
        if (recorder.getState() != MyAudioRecorder.State.RECORDING) {
            recorder.reset();
            recorder = null;
            Toast.makeText(this, R.string.string_cannot_start, Toast.LENGTH_LONG).show();
            return;
        }
        isRecording = true;
        startService(new Intent(this, RecordingService.class).setAction("START"));
        buttonStart.setText(R.string.string_stop);
        spinnerType.setEnabled(false);
    }

    /**
     * Needs a non-null recorder; both callers, the button branch and onDestroy, check for it.
     */
    private void stopRecording() {
        recorder.stop();
        recorder.reset();
        recorder = null;
        isRecording = false;
        startService(new Intent(this, RecordingService.class).setAction("STOP"));
        buttonStart.setText(R.string.string_start);
        spinnerType.setEnabled(true);
    }

    @Override
    protected void onDestroy() {
        if (recorder != null) {
            stopRecording();
        }
        // -1 means no volume was saved, so the system volume is left alone.
        if (CURRENT_VOLUME >= 0) {
            // The stream that MyAudioRecorder set: the voice-call stream for audio_mode 0, else music.
            int stream = PrefsHelper.getInstance(this).getPref("audio_mode", AudioManager.MODE_RINGTONE) == 0
                    ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(stream, CURRENT_VOLUME, 0);
        }
        super.onDestroy();
    }

    @Override
    int getContentViewId() {
        return R.layout.activity_main;
    }

    @Override
    int getNavigationMenuItemId() {
        return R.id.navigation_home;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Passing false only wraps this screen's context in the saved language: no event is posted
        // and the app's resources stay as they are.
        super.attachBaseContext(LocaleUtilities.updateLanguage(newBase, false));
    }
}
