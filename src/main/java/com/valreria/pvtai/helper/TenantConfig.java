package com.valreria.pvtai.helper;

import android.content.Context;

import com.anhhoa.speakerfrommic.R;

/**
 * The platform this build is for, from the string resource platform_type; "google" turns on ads.
 */
public class TenantConfig {
    private static final TenantConfig INSTANCE = new TenantConfig();

    public static TenantConfig getInstance() {
        return INSTANCE;
    }

    public String getPlatform(Context context) {
        return context.getString(R.string.platform_type);
    }
}
