package com.valreria.pvtai;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.anhhoa.speakerfrommic.R;

/**
 * A screen with the bottom navigation bar between the main, records and settings screens. The
 * main screen stays under the other two, so that recording goes on while they are open.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private static final int[] NAVIGATION_IDS = {R.id.navigation_home, R.id.navigation_records, R.id.navigation_settings};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentViewId());
        for (int id : NAVIGATION_IDS) {
            View item = findViewById(id);
            item.setSelected(id == getNavigationMenuItemId());
            item.setOnClickListener(v -> navigate(v.getId()));
        }
    }

    private void navigate(int id) {
        if (id == getNavigationMenuItemId()) {
            return;
        }
        Class<?> screen = id == R.id.navigation_home ? MainActivity.class
                : id == R.id.navigation_records ? RecordedActivity.class : SettingsActivity.class;
        // CLEAR_TOP brings the main screen back instead of opening a second one.
        startActivity(new Intent(this, screen).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        overridePendingTransition(0, 0);
        if (!(this instanceof MainActivity)) {
            finish();
        }
    }

    abstract int getContentViewId();

    abstract int getNavigationMenuItemId();
}
