package com.valreria.pvtai.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings in SharedPreferences. Keys in use: run_first, language, filename_prefix,
 * volume, sound, source_input, audio_mode.
 */
public class PrefsHelper {
    private final SharedPreferences preferences;

    public PrefsHelper(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * A new helper each time: the framework keeps one SharedPreferences per name, so every helper
     * reads and writes the same values.
     */
    public static PrefsHelper getInstance(Context context) {
        return new PrefsHelper(context);
    }

    public int getPref(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public boolean getPref(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public String getPref(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void savePref(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void savePref(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void savePref(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
