package com.valreria.pvtai.utility;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import com.anhhoa.speakerfrommic.R;
import com.valreria.pvtai.common.UpdateLanguageEvent;
import com.valreria.pvtai.helper.PrefsHelper;

import org.greenrobot.eventbus.EventBus;

import java.util.Locale;

/**
 * The app's language: the index saved under "language" into R.array.language, whose locale code
 * stands at the same index of R.array.language_code.
 */
public class LocaleUtilities {

    /**
     * Returns a context in the saved language. With apply, the app's own resources change too and
     * UpdateLanguageEvent is posted, so open screens can restart in it.
     */
    public static Context updateLanguage(Context context, boolean apply) {
        String[] codes = context.getResources().getStringArray(R.array.language_code);
        int index = PrefsHelper.getInstance(context).getPref("language", 0);
        Locale locale = new Locale(codes[index >= 0 && index < codes.length ? index : 0]);
        Locale.setDefault(locale);

        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        if (apply) {
            Context application = context.getApplicationContext();
            application.getResources().updateConfiguration(configuration, application.getResources().getDisplayMetrics());
            EventBus.getDefault().post(new UpdateLanguageEvent());
        }
        return context.createConfigurationContext(configuration);
    }

    public static boolean isRTL(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
