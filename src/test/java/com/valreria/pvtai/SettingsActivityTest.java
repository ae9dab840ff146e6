/*
 * Robolectric tests of SettingsActivity. Every screen is built through open(), which keeps its
 * controller so that tearDown can take each one through pause, stop and destroy, including the
 * screen recreated after a language change. enterPrefix drives the filename-prefix dialog, and
 * clickAndGetUri taps a row and reads the URI of the activity it started. The tests check what is
 * saved in PrefsHelper against what the screen displays.
 */
package com.valreria.pvtai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.anhhoa.speakerfrommic.R;
import com.valreria.pvtai.helper.PrefsHelper;
import com.valreria.pvtai.utility.LocaleUtilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final List<ActivityController<SettingsActivity>> controllers = new ArrayList<>();

    private SettingsActivity open(Intent intent) {
        // setup() runs create, start and resume; a null intent stands for a plain launch with no
        // extras.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    @After
    public void tearDown() {
        // leaves no screen registered on the EventBus
        for (ActivityController<SettingsActivity> controller : controllers) {
            // The calls follow the lifecycle order, so each screen ends up destroyed exactly as it
            // would on a device.
            controller.pause().stop().destroy();
        }
    }

    private String text(SettingsActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private String clickAndGetUri(SettingsActivity settings, int row) {
        settings.findViewById(row).performClick();
        // The click is expected to start an activity; the result is the URI that activity's intent
        // would open.
        return shadowOf(settings).getNextStartedActivity().getDataString();
    }

    /** Types into the prefix dialog, which shows the saved prefix, and presses OK. */
    private void enterPrefix(SettingsActivity settings, String saved, String prefix) {
        settings.findViewById(R.id.layoutFilenamePrefix).performClick();
        // The prefix dialog is an androidx AlertDialog, so it is cast to that type to reach its
        // buttons.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The input field is found by searching the dialog's view tree rather than by id.
        EditText editText = findEditText(dialog.getWindow().getDecorView());
        assertEquals(saved, editText.getText().toString());
        editText.setText(prefix);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs any work posted by the OK handler before the caller checks prefs or text.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText findEditText(View view) {
        // Depth-first search returning the first EditText in child order, or null when the tree
        // has none. The loop condition also checks instanceof, so a view that is not a ViewGroup
        // returns straight away.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void prefixIsSavedTrimmedAndShownOrTheDefaultWhenEmpty() {
        SettingsActivity settings = open(null);
        // With no prefix saved, the screen shows the default name "Record".
        assertEquals("Record", text(settings, R.id.textFilePrefix));
        // The dialog opens empty, and "  Talk  " is stored with its spaces trimmed, as "Talk".
        enterPrefix(settings, "", "  Talk  ");
        assertEquals("Talk", new PrefsHelper(settings).getPref("filename_prefix", ""));
        assertEquals("Talk", text(settings, R.id.textFilePrefix));

        // Input made only of spaces trims to the empty string. The fallback "x" proves an empty
        // value was actually written, and the text reverts to the default "Record".
        enterPrefix(settings, "Talk", "   ");
        assertEquals("", new PrefsHelper(settings).getPref("filename_prefix", "x"));
        assertEquals("Record", text(settings, R.id.textFilePrefix));
    }

    @Test
    public void choosingALanguageSavesItAndRestartsTheScreenInIt() {
        SettingsActivity settings = open(null);
        assertEquals("English", text(settings, R.id.textLanguage));
        settings.findViewById(R.id.layoutLanguage).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Selects list entry 1, the second language, before confirming with OK.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, new PrefsHelper(settings).getPref("language", 0));
        // Choosing a language saves index 1 and finishes the screen; the restart intent is opened
        // through open() so tearDown cleans it up too.
        assertTrue(settings.isFinishing());
        SettingsActivity restarted = open(shadowOf(settings).getNextStartedActivity());
        // The restarted screen shows the chosen language's name, loads its strings in that
        // language, and lays out left to right.
        assertEquals("Tiếng Việt", text(restarted, R.id.textLanguage));
        assertEquals("Ngôn ngữ", restarted.getString(R.string.string_language));
        assertFalse(LocaleUtilities.isRTL(restarted));
    }

    @Test
    public void shareRateFeedbackAndOtherAppsStartTheirIntents() {
        SettingsActivity settings = open(null);
        settings.findViewById(R.id.layoutShare).performClick();
        // Share starts a chooser; the wrapped send intent carries text ending in the store details
        // path for the app's own id.
        Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.anhhoa.speakerfrommic"));

        // Each click consumes exactly one started intent, so every assertion reads the URI of the
        // row it just tapped.
        assertEquals("market://details?id=com.anhhoa.speakerfrommic", clickAndGetUri(settings, R.id.layoutRate));
        assertEquals("mailto:feedback@example.com", clickAndGetUri(settings, R.id.layoutFeedback));
        assertEquals("market://details?id=com.example.screenrecorder", clickAndGetUri(settings, R.id.layoutScreenRecorder));
        assertEquals("market://details?id=com.example.mixcolor", clickAndGetUri(settings, R.id.layoutMixColor));
    }

    @Test
    public void privacyOpensFromSettingsAndTheVersionIsShown() {
        SettingsActivity settings = open(null);
        settings.findViewById(R.id.layoutPrivacy).performClick();
        Intent privacy = shadowOf(settings).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());
        // The privacy row starts PrivacyActivity with the PRIVACY_FROM_SETTING flag, the mode
        // covered by the privacy tests.
        assertTrue(privacy.getBooleanExtra("PRIVACY_FROM_SETTING", false));
        // The version text comes from the app's version name.
        assertEquals("4.1", text(settings, R.id.textVersion));
    }
}
