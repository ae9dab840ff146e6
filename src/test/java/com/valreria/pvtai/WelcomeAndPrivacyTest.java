/*
 * Robolectric tests of the splash screen and the terms screen that follows it. Every AsyncTask
 * handed to the executor is added to backgroundWork instead of being run, so the online probe of
 * the terms page never runs and the number of queued tasks can be asserted. The run_first
 * preference decides where the splash screen leads, and agreeing to the terms clears it once both
 * permissions are granted. answer() feeds a permission result back to the terms screen, so tests
 * can take the screen through denial, a repeated request and final consent.
 */
package com.valreria.pvtai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import com.anhhoa.speakerfrommic.R;
import com.valreria.pvtai.helper.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WelcomeAndPrivacyTest {
    /**
     * The permissions in the order the screen requests them. answer() pairs each result with the
     * permission at the same index.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO};

    private final Application app = RuntimeEnvironment.getApplication();
    /** Background work of AsyncTasks, held here so that no test goes to the network. */
    private final List<Runnable> backgroundWork = new ArrayList<>();

    @Before
    public void holdBackgroundWork() {
        ShadowPausedAsyncTask.overrideExecutor(backgroundWork::add);
    }

    @After
    public void releaseBackgroundWork() {
        // Restores the default executor; tasks still held in backgroundWork are dropped without
        // running.
        ShadowPausedAsyncTask.reset();
    }

    private String nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Returns null when the activity started nothing, so a test can assert that no screen was
        // opened.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void splashOpensTermsOnFirstRunAndMainScreenLater() {
        WelcomeActivity first = Robolectric.setupActivity(WelcomeActivity.class);
        // Moving the main looper ahead 500 ms lets the splash screen's delayed start run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(PrivacyActivity.class.getName(), nextScreen(first));
        // On a first run the splash screen leads to the terms screen and finishes itself.
        assertTrue(first.isFinishing());

        // Once run_first is false, the same delay leads to the main screen instead.
        new PrefsHelper(app).savePref("run_first", false);
        WelcomeActivity later = Robolectric.setupActivity(WelcomeActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(MainActivity.class.getName(), nextScreen(later));
    }

    @Test
    public void termsShowTheBundledPageAndProbeTheOnlineOneWithASpinner() {
        PrivacyActivity privacy = Robolectric.setupActivity(PrivacyActivity.class);
        WebView webView = privacy.findViewById(R.id.webView);
        // The bundled terms page loads at once from the app's assets.
        assertEquals("file:///android_asset/term.html", shadowOf(webView).getLastLoadedUrl());
        // Exactly one background task is queued, the online probe, and it stays unrun.
        assertEquals(1, backgroundWork.size());
        // While the probe is pending, a fragment tagged some_tag is shown as the spinner.
        assertNotNull(privacy.getSupportFragmentManager().findFragmentByTag("some_tag"));
    }

    @Test
    public void agreeWithPermissionsGrantedOpensMainScreen() {
        // With both permissions already granted, agreeing goes straight on without any request.
        shadowOf(app).grantPermissions(PERMISSIONS);
        PrivacyActivity privacy = Robolectric.setupActivity(PrivacyActivity.class);
        privacy.findViewById(R.id.buttonDongY).performClick();
        assertEquals(MainActivity.class.getName(), nextScreen(privacy));
        // Agreeing with both permissions granted clears run_first, so later launches skip the
        // terms screen.
        assertFalse(new PrefsHelper(app).getPref("run_first", true));
        assertTrue(privacy.isFinishing());
    }

    /** The user's answer to the permission dialog, handed back the way the system does. */
    private void answer(PrivacyActivity privacy, int... results) {
        // Robolectric turns a permission request into a started activity; returning a result
        // carrying the names and results extras makes the terms screen receive its permission
        // callback. The results line up with PERMISSIONS by index, so (GRANTED, DENIED) denies
        // only RECORD_AUDIO.
        Intent dialog = shadowOf(privacy).getNextStartedActivity();
        shadowOf(privacy).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERMISSIONS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void agreeAsksForPermissionsAsksAgainAfterADenialButNotAfterDoNotAskAgain() {
        PrivacyActivity privacy = Robolectric.setupActivity(PrivacyActivity.class);
        privacy.findViewById(R.id.buttonDongY).performClick();
        PermissionsRequest request = shadowOf(privacy).getLastRequestedPermission();
        // A single request asks for both permissions.
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);

        // after a first denial the system would show its dialog again
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        // While a rationale is still due, a denial makes the screen request again, which shows up
        // as a new request object.
        answer(privacy, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertNotSame(request, shadowOf(privacy).getLastRequestedPermission());
        request = shadowOf(privacy).getLastRequestedPermission();
        // Until both permissions are granted, nothing is saved and the screen stays open.
        assertTrue(new PrefsHelper(app).getPref("run_first", true));
        assertFalse(privacy.isFinishing());

        // "don't ask again": the system would deny each new request at once
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        // With no rationale due, the denial is treated as final: the screen makes no new request
        // and opens nothing.
        answer(privacy, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertSame(request, shadowOf(privacy).getLastRequestedPermission());
        assertNull(nextScreen(privacy));
        assertFalse(privacy.isFinishing());

        // Tapping agree again asks once more, and granting both permissions then opens the main
        // screen.
        privacy.findViewById(R.id.buttonDongY).performClick();
        answer(privacy, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertEquals(MainActivity.class.getName(), nextScreen(privacy));
        assertFalse(new PrefsHelper(app).getPref("run_first", true));
    }

    @Test
    public void backIsIgnoredOnFirstRunAndDeclineCloses() {
        PrivacyActivity privacy = Robolectric.setupActivity(PrivacyActivity.class);
        // On a first run, back does nothing; only the decline button closes the screen, and it
        // opens no other screen.
        privacy.onBackPressed();
        assertFalse(privacy.isFinishing());
        privacy.findViewById(R.id.buttonKhongDongY).performClick();
        assertTrue(privacy.isFinishing());
        assertNull(nextScreen(privacy));
    }

    @Test
    public void fromSettingsTheBarIsHiddenWithAnUpArrowAndBackLeaves() {
        // Opened from settings, the screen hides the agree and decline bar, shows an up arrow with
        // the privacy title, and lets back close it.
        Intent intent = new Intent(app, PrivacyActivity.class).putExtra("PRIVACY_FROM_SETTING", true);
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
        assertEquals(View.GONE, privacy.findViewById(R.id.layoutBottom).getVisibility());
        ActionBar actionBar = privacy.getSupportActionBar();
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(privacy.getString(R.string.string_privacy), actionBar.getTitle());
        privacy.onBackPressed();
        assertTrue(privacy.isFinishing());
    }
}
