/*
 * Plays one recording, chosen by its position in SongsManager's newest-first list, as soon as the
 * screen opens and shows its file name. A single button then toggles between pause and play, and
 * its label follows the player's state and the end of the playback. A bad position or a file the
 * player cannot open closes the screen.
 */
package com.valreria.pvtai;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.anhhoa.speakerfrommic.R;
import com.valreria.pvtai.helper.SongsManager;
import com.valreria.pvtai.utility.ILog;
import com.valreria.pvtai.utility.LocaleUtilities;

import java.io.File;
import java.util.List;

/**
 * Plays the recording at the position given as "POSITION" in SongsManager's list, with a
 * play/pause button; playback stops when the screen closes.
 */
public class PlayAudioActivity extends AppCompatActivity {
    private final String TAG = getClass().getSimpleName();
    /**
     * Created with the activity and released in onDestroy, which also runs after an early finish.
     */
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private Button buttonPlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_audio);
        buttonPlay = findViewById(R.id.buttonPlay);

        // The list is read again here, so the position means the order at this moment. A missing
        // extra gives -1, which closes the screen.
        List<File> files = SongsManager.getInstance().getListFiles(this);
        int position = getIntent().getIntExtra("POSITION", -1);
        if (position < 0 || position >= files.size()) {
            finish();
            return;
        }
        File file = files.get(position);
        ((TextView) findViewById(R.id.textName)).setText(file.getName());
        try {
            mediaPlayer.setDataSource(file.getAbsolutePath());
            // prepare blocks until the file is ready and throws when it cannot be played; the
            // catch then shows a toast and closes the screen.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            ILog.e(TAG, "play " + e);
            Toast.makeText(this, R.string.string_cannot_play, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Once playback ends the button reads "play" again, and the next tap starts the file from
        // its beginning.
        mediaPlayer.setOnCompletionListener(player -> buttonPlay.setText(R.string.string_play));
        buttonPlay.setOnClickListener(v -> {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                buttonPlay.setText(R.string.string_play);
            } else {
                mediaPlayer.start();
                buttonPlay.setText(R.string.string_pause);
            }
        });
    }

    @Override
    protected void onDestroy() {
        mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleUtilities.updateLanguage(newBase, false));
    }
}
