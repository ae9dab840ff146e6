/*
 * Captures microphone audio in one of two modes and, for the AudioRecord mode, plays it straight
 * back through an AudioTrack with an equalizer, a reverb and a visualizer attached. The recorder
 * type picks the path: type 2 drives a MediaRecorder that writes a 3GPP AMR-NB file, any other
 * type reads 16-bit PCM from an AudioRecord, and type 3 also streams that PCM into a WAV file.
 * Callers get an instance from getInstance, then call init, setOutputFile, prepare and start in
 * that order, and finish with stop, release or reset; prepare, start and stop set ERROR when
 * called in the wrong state. PCM moves from the recorder's periodic-notification callback through
 * the shared byte buffer into the track, the file and the peak tracker. Two seek bars drive the
 * system stream volume and the reverb send level, and their values are kept in preferences.
 */
package com.valreria.pvtai;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.os.Build;
import android.os.Process;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.anhhoa.speakerfrommic.R;
import com.chibde.visualizer.LineBarVisualizer;
import com.valreria.pvtai.common.DeviceValues;
import com.valreria.pvtai.helper.PrefsHelper;
import com.valreria.pvtai.utility.ILog;
import com.valreria.pvtai.utility.Utility;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Instances come only from getInstance because the constructor is private; one instance owns one
 * recorder, one track and, for type 3, one open file.
 */
class MyAudioRecorder {
    private final String TAG = getClass().getName();
    /**
     * Fallbacks used when the device reports nothing usable; getDeviceValues returns them when its
     * lookup throws.
     */
    private static final int DEFAULT_SAMPLE_RATE = 22050;
    private static final int DEFAULT_BUFFER_SIZE = 1024;
    /**
     * Channel count and bits per sample; the constructor sets them before getDeviceValues and
     * prepare, which both compute byte sizes from them.
     */
    private short nChannels;
    /**
     * Sample rate in Hz shared by the AudioRecord, the WAV header and the playback track, so all
     * three agree.
     */
    private int sRate;
    private short bSamples;
    /**
     * Frames between periodic notifications; prepare sizes buffer from it, so each callback reads
     * one frame period's worth of bytes.
     */
    private int framePeriod;
    private byte[] buffer;
    /**
     * Bytes of PCM counted since start; stop writes it into the WAV size fields.
     */
    private int payloadSize;
    private State state;
    /**
     * Only one of these two is created, chosen by selectOption.
     */
    private AudioRecord audioRecorder = null;
    private MediaRecorder mediaRecorder = null;
    /**
     * Largest sample value seen by the callback; reset clears it.
     */
    private int cAmplitude = 0;
    private String filePath = null;
    private RandomAccessFile randomAccessWriter;
    private final int selectOption;
    private final Context mContext;
    private PrefsHelper prefsHelper;
    private AudioManager am = null;
    private AudioTrack track = null;

    /**
     * Counts the volume slider's first changes after init.
     */
    private int initFirstTime = 0;

    /**
     * Effects and visualizer tied to the track's session; reset releases and nulls them.
     */
    private Equalizer mEqualizer;
    private PresetReverb pReverb;
    private LineBarVisualizer mVisualizerView;

    /**
     * INITIALIZING after a good construction, READY after prepare, RECORDING after start, STOPPED
     * after stop; ERROR marks a failed step.
     */
    enum State {
        INITIALIZING, READY, RECORDING, ERROR, STOPPED
    }

    /**
     * Reads the audio source choice from preferences, then builds either an AudioRecord with a
     * position listener or a MediaRecorder. Any exception leaves state at ERROR, which getInstance
     * uses to decide whether to retry.
     */
    private MyAudioRecorder(Context context, int channelConfig, int audioEncoder, int recorderType) {
        mContext = context;
        selectOption = recorderType;
        prefsHelper = PrefsHelper.getInstance(mContext);
        if (prefsHelper == null) {
            prefsHelper = new PrefsHelper(mContext);
        }
        try {
            // The default 1 and any unknown value fall through to VOICE_RECOGNITION.
            int iSource = prefsHelper.getPref("source_input", 1);
            int audioSource;
            switch (iSource) {
                case 0:
                    audioSource = MediaRecorder.AudioSource.DEFAULT;
                    break;
                case 2:
                    audioSource = MediaRecorder.AudioSource.MIC;
                    break;
                case 3:
                    audioSource = MediaRecorder.AudioSource.VOICE_CALL;
                    break;
                case 4:
                    audioSource = MediaRecorder.AudioSource.CAMCORDER;
                    break;
                default:
                    audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
                    break;
            }
            if (selectOption != 2) {
                if (audioEncoder == AudioFormat.ENCODING_PCM_16BIT) {
                    bSamples = 16;
                } else {
                    bSamples = 8;
                }
                if (channelConfig == AudioFormat.CHANNEL_IN_MONO) {
                    nChannels = 1;
                } else {
                    nChannels = 2;
                }
                // getDeviceValues reads nChannels and bSamples, so they must be set before this
                // call.
                DeviceValues deviceValues = getDeviceValues(context);
                int bufferSize = DEFAULT_BUFFER_SIZE;
                int sampleRate = DEFAULT_SAMPLE_RATE;
                if (deviceValues != null) {
                    bufferSize = deviceValues.getBufferSize();
                    sampleRate = deviceValues.getSampleRate();
                    // sRate is assigned only here; the track and the WAV header later read it.
                    sRate = sampleRate;
                    ILog.d(TAG, "buffer: " + bufferSize + " sample rate: " + sRate);
                }
                // The divisor is twice the bytes per frame, so the period is half the buffer:
                // 16-bit stereo gives 2*16*2/8 = 8, and a 1024-byte buffer (256 frames) yields 128
                // frames.
                framePeriod = bufferSize / (2 * bSamples * nChannels / 8);
                ILog.d(TAG, "Increasing buffer size to " + bufferSize);
                // Without RECORD_AUDIO the constructor returns before state is assigned, so
                // getState() gives null and getInstance keeps retrying.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                audioRecorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioEncoder, bufferSize);
                // The failed AudioRecord is released before throwing; the catch below then sets
                // ERROR.
                if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
                    audioRecorder.release();
                    throw new Exception("AudioRecord initialization failed");
                }
                audioRecorder.setRecordPositionUpdateListener(new AudioRecord.OnRecordPositionUpdateListener() {
                    @Override
                    public void onMarkerReached(AudioRecord audioRecord) {

                    }

                    @Override
                    public void onPeriodicNotification(AudioRecord audioRecord) {
                        // Fires every framePeriod frames once recording starts; each read asks for
                        // buffer.length bytes, which prepare made one frame period long.
                        int numOfBytes = audioRecord.read(buffer, 0, buffer.length);
                        // Live playback happens only while the track is playing, which start
                        // arranges.
                        if (track != null && (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)) {
                            track.write(buffer, 0, numOfBytes);
                        }
                        try {
                            // Only type 3 has an open WAV file; the whole buffer is appended.
                            if (recorderType == 3) {
                                randomAccessWriter.write(buffer);
                            }
                            // payloadSize grows for every AudioRecord type, but only type 3 writes
                            // it anywhere.
                            payloadSize += buffer.length;
                            // 16-bit samples are rebuilt little-endian from byte pairs; a 512-byte
                            // buffer gives 256 samples.
                            if (bSamples == 16) {
                                for (int i = 0; i < buffer.length / 2; i++) {
                                    short curSample = getShort(buffer[i * 2], buffer[i * 2 + 1]);
                                    // Only positive peaks raise cAmplitude, since it starts at 0
                                    // and negative samples never exceed it.
                                    if (curSample > cAmplitude) {
                                        cAmplitude = curSample;
                                    }
                                }
                            } else {
                                for (byte b : buffer) {
                                    if (b > cAmplitude) {
                                        cAmplitude = b;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A failed write is only logged; the listener stays registered and
                            // keeps firing.
                            ILog.e(TAG, "Error occured in updateListener, recording is aborted " + e.getMessage());
                        }
                    }
                });
                // Sets how often onPeriodicNotification fires; no notifications arrive until
                // startRecording.
                audioRecorder.setPositionNotificationPeriod(framePeriod);
                ILog.d(TAG, "sampleRate = " + sampleRate);
            } else {
                // Type 2 always records from MIC, ignoring the source preference, into a 3GPP file
                // encoded as AMR-NB; an output file must still be set before prepare.
                mediaRecorder = new MediaRecorder();
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }
            cAmplitude = 0;
            filePath = null;
            state = State.INITIALIZING;
        } catch (Exception e) {
            if (e.getMessage() != null) {
                ILog.e(TAG, "MyAudioRecorder " + e);
            } else {
                ILog.e(TAG, "MyAudioRecorder Unknown error occured while initializing recording");
            }
            state = State.ERROR;
        }
    }

    /**
     * Builds a 16-bit stereo recorder. For AudioRecord types it retries while state is not
     * INITIALIZING, with at most four attempts: i is tested as 0, 1, 2 and 3, and the loop ends
     * when 3 < 3 fails. The last instance is returned even if it failed, so callers must check
     * getState().
     */
    static MyAudioRecorder getInstance(Context context, int recorderType) {
        MyAudioRecorder result = null;
        if (recorderType != 2) {
            int i = 0;
            do {
                result = new MyAudioRecorder(context, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, recorderType);
            } while ((i++ < 3) && (result.getState() != State.INITIALIZING));
        } else {
            result = new MyAudioRecorder(context, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, recorderType);
        }
        return result;
    }

    /**
     * Prefers the output frames-per-buffer and sample rate that AudioManager reports; if either is
     * missing it probes rates instead, and any exception falls back to the defaults.
     */
    private DeviceValues getDeviceValues(Context context) {
        try {
            String devProperty = null;
            String devSRate = null;
            AudioManager aManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (aManager != null) {
                devProperty = aManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
                devSRate = aManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            }
            if ((devProperty != null) && (devSRate != null)) {
                // The property counts frames; the buffer size is in bytes.
                int bufferSize = Integer.parseInt(devProperty) * nChannels * bSamples / 8;
                int sampleRate = Integer.parseInt(devSRate);
                return new DeviceValues(sampleRate, bufferSize);
            } else {
                // An empty probe list makes selectBestValue throw IndexOutOfBoundsException, which
                // the catch below turns into the defaults.
                return selectBestValue(getValidSampleRates());
            }
        } catch (Exception e) {
            ILog.e(TAG, "getDeviceValues " + e.getMessage());
        }
        return new DeviceValues(DEFAULT_SAMPLE_RATE, DEFAULT_BUFFER_SIZE);
    }

    /**
     * Probes candidate rates in ascending order for 16-bit stereo input.
     */
    private List<DeviceValues> getValidSampleRates() {
        List<DeviceValues> validSampleRates = new ArrayList<>();
        int[] rates = {8000, 11025, 16000, 22050, 32000, 37800, 44056, 44100, 47250, 48000, 50000, 50400, 88200, 96000,
                176400, 192000, 352800, 2822400, 5644800};
        for (int rate : rates) {
            int bufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative error code for unsupported rates; those and
            // rates needing 2048 bytes or more are skipped. The kept size is doubled, so a minimum
            // of 1024 becomes 2048.
            if (bufferSize > 0 && (bufferSize < 2048)) {
                DeviceValues dv = new DeviceValues(rate, bufferSize * 2);
                validSampleRates.add(dv);
            }
        }
        return validSampleRates;
    }

    /**
     * Takes the last entry, which is the highest accepted rate because the probe list is built in
     * ascending order.
     */
    private DeviceValues selectBestValue(List<DeviceValues> data) {
        if (data != null) {
            return data.get(data.size() - 1);
        }
        return null;
    }

    /**
     * Builds the playback track, attaches the equalizer and wires the volume and reverb sliders;
     * does nothing for type 2. It must run before prepare, which needs the track for the playback
     * rate and the visualizer.
     */
    void init(LineBarVisualizer mLineBarVisualizer, LinearLayout layoutAddEq, SwitchCompat switchEq, SeekBar sb, SeekBar sbSound) {
        mVisualizerView = mLineBarVisualizer;
        initFirstTime = 0;
        if (selectOption != 2) {
            am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            try {
                // Raises the priority of the calling thread; no new thread is started.
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                // The track uses sRate like the recorder, so played-back audio keeps its pitch.
                int minBufferSize = AudioTrack.getMinBufferSize(sRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    track = new AudioTrack.Builder()
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build())
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setSampleRate(sRate)
                                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                                    .build())
                            .setBufferSizeInBytes(minBufferSize)
                            .setTransferMode(AudioTrack.MODE_STREAM)
                            .build();
                } else {
                    // audio_mode 0 routes to the voice-call stream and any other value to music;
                    // the default MODE_RINGTONE equals 1.
                    if (prefsHelper.getPref("audio_mode", AudioManager.MODE_RINGTONE) == 0)
                        track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
                    else
                        track = new AudioTrack(AudioManager.STREAM_MUSIC, sRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
                }
                if (track != null) {
                    setupEqualizer(layoutAddEq, switchEq);
                }
            } catch (Exception ex) {
                ILog.e(TAG, "init " + ex);
            }
            try {
                sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    int progress = 0;

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        try {
                            // A flag of 1 is AudioManager.FLAG_SHOW_UI, so later changes show the
                            // system volume panel.
                            int flag = 1;
                            ILog.d(TAG, "onProgressChanged initFirstTime = " + initFirstTime);
                            // The first two changes come from the initial setup and are applied silently
                            if (initFirstTime < 2) {
                                flag = AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE;
                                initFirstTime++;
                            }
                            // Same mode test as the track: 0 sets voice-call volume, 1 music; any
                            // other mode leaves the system volume unchanged.
                            if (prefsHelper.getPref("audio_mode", AudioManager.MODE_RINGTONE) == 0)
                                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, progress, flag);
                            else if (prefsHelper.getPref("audio_mode", AudioManager.MODE_RINGTONE) == 1)
                                am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, flag);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ILog.d(TAG, "Exception = " + e);
                        }
                        this.progress = progress;
                        ILog.d(TAG, "onProgressChanged " + progress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Saved only when the user lets go, so the next init restores it.
                        prefsHelper.savePref("volume", seekBar.getProgress());
                    }
                });
                // Slider range matches the chosen stream's maximum; a saved volume takes
                // precedence over the current one.
                if (prefsHelper.getPref("audio_mode", AudioManager.MODE_RINGTONE) == 0) {
                    int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                    ILog.d(TAG, "getStreamMaxVolume = " + maxVolume);
                    int currentVolume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                    sb.setMax(maxVolume);
                    int progress = prefsHelper.getPref("volume", currentVolume);
                    ILog.d(TAG, "currentVolume = " + currentVolume + " progress = " + progress);
                    // The current system volume is published to MainActivity before the slider
                    // changes it.
                    MainActivity.CURRENT_VOLUME = currentVolume;
                    sb.setProgress(progress);
                } else if (prefsHelper.getPref("audio_mode", AudioManager.MODE_RINGTONE) == 1) {
                    int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    ILog.d(TAG, "getStreamMaxVolume = " + maxVolume);
                    int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                    sb.setMax(maxVolume);
                    int progress = prefsHelper.getPref("volume", currentVolume);
                    ILog.d(TAG, "currentVolume = " + currentVolume + " progress = " + progress);
                    MainActivity.CURRENT_VOLUME = currentVolume;
                    sb.setProgress(progress);
                }

                sbSound.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        try {
                            ILog.d(TAG, "sound = " + progress);
                            // Maps slider steps 0..10 to send levels 0.0..1.0, so step 7 gives
                            // 0.7.
                            float level = (float) (progress * 0.1);
                            ILog.d(TAG, "level = " + level);
                            if (track != null)
                                track.setAuxEffectSendLevel(level);
                        } catch (Exception ex) {
                            ILog.e(TAG, "init " + ex);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        prefsHelper.savePref("sound", seekBar.getProgress());
                    }
                });
                // A maximum of 10 keeps the send level at most 1.0.
                sbSound.setMax(10);

                int soundprogress = prefsHelper.getPref("sound", 0);
                // Restoring the saved step goes through the listener above, so the track gets the
                // matching send level at once.
                sbSound.setProgress(soundprogress);
                ILog.d(TAG, "soundSeekBar progress = " + soundprogress);
            } catch (Exception ex) {
                ILog.e(TAG, "init " + ex);
            }
        }
    }

    private void setupVisualizer() {
        // Needs a non-null track. The reverb is an aux effect on the output mix (session 0), the
        // track is attached to it and the send level is set to 1.0. The sound slider's level
        // applies again only when the slider next moves.
        pReverb = new PresetReverb(0, 0);
        pReverb.setEnabled(true);
        pReverb.setPreset(PresetReverb.PRESET_LARGEROOM);
        track.attachAuxEffect(pReverb.getId());
        track.setAuxEffectSendLevel(1.0f);
        // The visualizer follows the track's session, so it shows what is being played.
        mVisualizerView.setColor(ContextCompat.getColor(mContext, R.color.blue));
        mVisualizerView.setDensity(90);
        mVisualizerView.setPlayer(track.getAudioSessionId());
    }

    /**
     * Creates an equalizer on the track's session and adds one label and one slider per band to
     * layoutAddEq, clearing its old views first so a second init does not duplicate rows.
     */
    private void setupEqualizer(LinearLayout layoutAddEq, SwitchCompat switchEq) {
        mEqualizer = new Equalizer(0, track.getAudioSessionId());
        mEqualizer.setEnabled(switchEq.isChecked());
        layoutAddEq.removeAllViews();
        short bands = mEqualizer.getNumberOfBands();
        // Band level range in millibels; sliders start at 0, so progress is offset by minEQ.
        final short minEQ = mEqualizer.getBandLevelRange()[0];
        final short maxEQ = mEqualizer.getBandLevelRange()[1];
        for (short i = 0; i < bands; i++) {
            final short band = i;

            TextView freqTextView = new TextView(mContext);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = Utility.dpToPx(10);
            freqTextView.setLayoutParams(layoutParams);
            freqTextView.setGravity(Gravity.START);
            // getCenterFreq returns milliHertz; integer division by 1000 gives whole Hz.
            freqTextView.setText((mEqualizer.getCenterFreq(band) / 1000) + mContext.getString(R.string.string_hz));
            layoutAddEq.addView(freqTextView);

            LinearLayout row = new LinearLayout(mContext);
            row.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams seekBarRowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            seekBarRowParams.weight = 1;

            AppCompatSeekBar seekBar = new AppCompatSeekBar(mContext);
            seekBar.setLayoutParams(seekBarRowParams);
            // e.g. a range of -1500..1500 gives a max of 3000, and progress 2000 sets the level to
            // 500.
            seekBar.setMax(maxEQ - minEQ);
            seekBar.setProgress(mEqualizer.getBandLevel(band) - minEQ);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                    if (mEqualizer != null) {
                        mEqualizer.setBandLevel(band, (short) (progress + minEQ));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            row.addView(seekBar);
            layoutAddEq.addView(row);
        }
        // Disables the new sliders as well when the switch is off.
        enableEqualizer(switchEq.isChecked(), layoutAddEq);
    }

    /**
     * Turns the equalizer effect and its sliders on or off together; the views update even when no
     * equalizer exists.
     */
    public void enableEqualizer(boolean isChecked, LinearLayout layoutAddEq) {
        if (mEqualizer != null) {
            mEqualizer.setEnabled(isChecked);
        }
        enableView(layoutAddEq, isChecked);
    }

    /**
     * Recurses depth-first, so every descendant and then the view itself gets the same enabled
     * flag; null is ignored.
     */
    private void enableView(View v, boolean enable) {
        if (v != null) {
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    View childView = ((ViewGroup) v).getChildAt(i);
                    enableView(childView, enable);
                }
            }
            v.setEnabled(enable);
        }
    }

    State getState() {
        return state;
    }

    /**
     * Takes effect only in INITIALIZING; other states ignore the path. For type 2 the path goes
     * straight to MediaRecorder, which can throw and set ERROR.
     */
    void setOutputFile(String argPath) {
        try {
            if (state == State.INITIALIZING) {
                filePath = argPath;
                if (selectOption == 2) mediaRecorder.setOutputFile(filePath);
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                ILog.e(TAG, "setOutputFile " + e);
            } else {
                ILog.e(TAG, "setOutputFile Unknown error occured while setting output path");
            }
            state = State.ERROR;
        }
    }

    /**
     * Moves INITIALIZING to READY. AudioRecord types need a path even when no file is written;
     * type 3 also opens the file and writes a 44-byte WAV header with zero sizes.
     */
    void prepare() {
        try {
            if (state == State.INITIALIZING) {
                if (selectOption != 2) {
                    if ((audioRecorder.getState() == AudioRecord.STATE_INITIALIZED) && (filePath != null)) {
                        if (selectOption == 3) {
                            randomAccessWriter = new RandomAccessFile(filePath, "rw");
                            // Truncates any old file so stale bytes do not trail the new data.
                            randomAccessWriter.setLength(0);
                            // RandomAccessFile writes big-endian, so multi-byte fields are
                            // byte-reversed into WAV's little-endian order; writeBytes emits the
                            // tags as ASCII.
                            randomAccessWriter.writeBytes("RIFF");
                            // RIFF size placeholder at offset 4, patched in stop.
                            randomAccessWriter.writeInt(0);
                            randomAccessWriter.writeBytes("WAVE");
                            randomAccessWriter.writeBytes("fmt ");
                            // fmt chunk length 16, then format 1 for integer PCM.
                            randomAccessWriter.writeInt(Integer.reverseBytes(16));
                            randomAccessWriter.writeShort(Short.reverseBytes((short) 1));
                            randomAccessWriter.writeShort(Short.reverseBytes(nChannels));
                            randomAccessWriter.writeInt(Integer.reverseBytes(sRate));
                            // Byte rate, e.g. 44100 * 16 * 2 / 8 = 176400; the block align below
                            // is 2 * 16 / 8 = 4.
                            randomAccessWriter.writeInt(Integer.reverseBytes(sRate * bSamples * nChannels / 8));
                            randomAccessWriter.writeShort(Short.reverseBytes((short) (nChannels * bSamples / 8)));
                            randomAccessWriter.writeShort(Short.reverseBytes(bSamples));
                            randomAccessWriter.writeBytes("data");
                            // Data size placeholder at offset 40, patched in stop.
                            randomAccessWriter.writeInt(0);
                        }
                        // One frame period in bytes: 128 frames * 2 bytes * 2 channels = 512.
                        buffer = new byte[framePeriod * bSamples / 8 * nChannels];
                        state = State.READY;
                        if (track != null) {
                            // setupVisualizer needs the track, so it runs only when init created
                            // one.
                            track.setPlaybackRate(sRate);
                            setupVisualizer();
                        }
                    } else {
                        ILog.e(TAG, "prepare() method called on uninitialized recorder");
                        state = State.ERROR;
                    }
                } else {
                    mediaRecorder.prepare();
                    state = State.READY;
                }
            } else {
                // Calling prepare a second time releases everything and ends in ERROR.
                ILog.e(TAG, "prepare() method called on illegal state");
                release();
                state = State.ERROR;
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                ILog.e(TAG, "prepare " + e);
            } else {
                ILog.e(TAG, "prepare Unknown error occured in prepare()");
            }
            state = State.ERROR;
        }
    }

    /**
     * Frees the recorder and the track without changing state. While RECORDING it goes through
     * stop, which finalizes the WAV header; in READY a type 3 file is closed with its size fields
     * still zero.
     */
    void release() {
        if (state == State.RECORDING) {
            stop();
        } else {
            if ((selectOption != 2) && (state == State.READY) && (selectOption == 3)) {
                try {
                    randomAccessWriter.close();
                } catch (Exception e) {
                    ILog.e(TAG, "release I/O exception occured while closing output file");
                }
            }
        }
        if (selectOption != 2) {
            if (audioRecorder != null) {
                audioRecorder.release();
            }
        } else {
            if (mediaRecorder != null) {
                mediaRecorder.release();
            }
        }
        if (selectOption != 2) {
            try {
                if (track != null) {
                    track.release();
                }
            } catch (Exception e) {
                ILog.e(TAG, "release " + e);
            } finally {
                // Nulling the track makes later null checks skip it.
                track = null;
            }
        }
    }

    /**
     * release() runs in every state, ERROR included. The track, visualizer, equalizer and reverb
     * are always torn down for the AudioRecord types, and the state is not changed here.
     */
    void reset() {
        try {
            release();
            // After an error the path and peak are left as they were.
            if (state != State.ERROR) {
                filePath = null;
                cAmplitude = 0;
            }
        } catch (Exception e) {
            ILog.e(TAG, "reset " + e);
            state = State.ERROR;
        }
        if (selectOption != 2) {
            try {
                if (track != null) {
                    track.release();
                }
            } catch (Exception e) {
                ILog.e(TAG, "reset " + e);
            } finally {
                track = null;
            }
            try {
                // Each teardown has its own try, so one failure, such as a null field, does not
                // stop the rest.
                mVisualizerView.setEnabled(false);
                mVisualizerView.release();
            } catch (Exception e) {
                ILog.e(TAG, "reset " + e);
            } finally {
                mVisualizerView = null;
            }
            try {
                mEqualizer.setEnabled(false);
                mEqualizer.release();
            } catch (Exception e) {
                ILog.e(TAG, "reset " + e);
            } finally {
                mEqualizer = null;
            }
            try {
                pReverb.release();
            } catch (Exception e) {
                ILog.e(TAG, "reset " + e);
            } finally {
                pReverb = null;
            }
        }
    }

    /**
     * READY to RECORDING. For AudioRecord types one blocking read primes the track with its first
     * chunk; that chunk is neither written to the file nor counted in payloadSize. Later chunks
     * arrive through onPeriodicNotification.
     */
    void start() {
        if (state == State.READY) {
            if (selectOption != 2) {
                // Reset so the WAV sizes count only this recording.
                payloadSize = 0;
                audioRecorder.startRecording();
                int numOfBytes = audioRecorder.read(buffer, 0, buffer.length);

                // Only an initialized track is played, and playing it is what lets the callback
                // write to it.
                if (track != null && track.getState() == AudioTrack.STATE_INITIALIZED) {
                    track.play();
                    track.write(buffer, 0, numOfBytes);
                }
                if (mVisualizerView != null) {
                    try {
                        mVisualizerView.setEnabled(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                try {
                    mediaRecorder.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    ILog.e(TAG, "start() IllegalStateException e = " + e);
                    state = State.ERROR;
                    return;
                }
            }
            state = State.RECORDING;
        } else {
            ILog.e(TAG, "start() called on illegal state");
            state = State.ERROR;
        }
    }

    /**
     * RECORDING to STOPPED; any other state sets ERROR. For AudioRecord types the track is stopped
     * afterwards in every case.
     */
    void stop() {
        if (state == State.RECORDING) {
            if (selectOption != 2) {
                // Removing the listener first keeps the callback from appending after the sizes
                // are patched.
                audioRecorder.setRecordPositionUpdateListener(null);
                ILog.e(TAG, "audioRecorder.getRecordingState() = " + audioRecorder.getRecordingState());
                if (audioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
                    audioRecorder.stop();
                if (selectOption == 3) {
                    try {
                        randomAccessWriter.seek(4); // Write size to RIFF header
                        // The RIFF size is the file length minus 8, that is 36 header bytes plus
                        // the data: 1000 payload bytes give 1036.
                        randomAccessWriter.writeInt(Integer.reverseBytes(36 + payloadSize));
                        randomAccessWriter.seek(40); // Write size to Subchunk2Size field
                        randomAccessWriter.writeInt(Integer.reverseBytes(payloadSize));
                        randomAccessWriter.close();
                    } catch (Exception e) {
                        ILog.e(TAG, "stop I/O exception occured while closing output file");
                    }
                }
            } else {
                try {
                    mediaRecorder.stop();
                } catch (Exception ex) {
                    // Nothing valid was recorded: the unfinished file is deleted and, as in
                    // start(), the state becomes ERROR.
                    new File(filePath).delete();
                    state = State.ERROR;
                    return;
                }
            }
            state = State.STOPPED;
        } else {
            ILog.e(TAG, "stop() called on illegal state");
            state = State.ERROR;
        }
        if (selectOption != 2) {
            try {
                // Runs even after an illegal-state call; a null track throws and is only logged.
                track.stop();
            } catch (Exception e) {
                ILog.e(TAG, "stop " + e);
            }
        }
    }

    /**
     * Combines two little-endian bytes into a signed 16-bit sample. The low byte is masked to
     * avoid sign extension and the high byte keeps its sign: 0x34, 0x12 gives 0x1234 = 4660, and
     * 0xFF, 0xFF gives -1.
     */
    private short getShort(byte argB1, byte argB2) {
        return (short) ((argB1 & 0xff) | (argB2 << 8));
    }
}
