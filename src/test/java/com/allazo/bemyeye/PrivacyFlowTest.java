/*
 * Tests the consent flow. SplashActivity sends each launch to PrivacyActivity or MainActivity
 * according to the "accepted" flag in the "privacy" preferences. PrivacyActivity's dialog stores
 * consent, closes on decline, or opens PrivacyWebViewActivity, which shows the bundled
 * privacy.html full screen. The helpers start activities as Android would and check each button's
 * label before pressing it.
 */
package com.allazo.bemyeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Launch routing, the consent dialog and the privacy policy page. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app from its launcher entry, as Android does; returns what SplashActivity opened. */
    private String launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher entry must be SplashActivity, since every launch is routed
        // through it.
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        return startedBy(Robolectric.buildActivity(SplashActivity.class, launcher).setup());
    }

    private static String startedBy(ActivityController<?> controller) {
        // SplashActivity must finish once it has started the next screen, whose class name is
        // returned.
        assertTrue(controller.get().isFinishing());
        return shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName();
    }

    private boolean accepted() {
        // Mode 0 is MODE_PRIVATE. An absent key reads as false, so a fresh install counts as not
        // accepted.
        return app.getSharedPreferences("privacy", 0).getBoolean("accepted", false);
    }

    private static AlertDialog consentDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("隐私政策", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static void click(AlertDialog dialog, int which, String label) {
        // Checking the label first makes a swapped button fail here rather than trigger the wrong
        // action. Idling runs whatever the click posted.
        assertEquals(label, dialog.getButton(which).getText().toString());
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchRoutesByConsent() {
        assertEquals(PrivacyActivity.class.getName(), launch());
        // commit writes synchronously, so the second launch reads the stored consent.
        app.getSharedPreferences("privacy", 0).edit().putBoolean("accepted", true).commit();
        assertEquals(MainActivity.class.getName(), launch());
    }

    @Test
    public void agreeStoresConsentAndGoesBackThroughSplash() {
        ActivityController<PrivacyActivity> privacy = Robolectric.buildActivity(PrivacyActivity.class).setup();
        click(consentDialog(), DialogInterface.BUTTON_POSITIVE, "同意");
        assertTrue(accepted());
        // Agreeing returns through SplashActivity, which, now that consent is stored, routes on to
        // MainActivity.
        Intent splash = shadowOf(privacy.get()).getNextStartedActivity();
        assertTrue(privacy.get().isFinishing());
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), startedBy(Robolectric.buildActivity(SplashActivity.class, splash).setup()));
    }

    @Test
    public void declineClosesAndNextLaunchAsksAgain() {
        ActivityController<PrivacyActivity> privacy = Robolectric.buildActivity(PrivacyActivity.class).setup();
        click(consentDialog(), DialogInterface.BUTTON_NEGATIVE, "不同意");
        assertTrue(privacy.get().isFinishing());
        assertFalse(accepted());
        // Declining stores nothing, so the next launch routes to PrivacyActivity again.
        assertEquals(PrivacyActivity.class.getName(), launch());
    }

    @Test
    public void policyButtonOpensPageAndDialogReturns() {
        ActivityController<PrivacyActivity> privacy = Robolectric.buildActivity(PrivacyActivity.class).setup();
        AlertDialog first = consentDialog();
        click(first, DialogInterface.BUTTON_NEUTRAL, "查看隐私协议");
        assertEquals(PrivacyWebViewActivity.class.getName(),
                shadowOf(privacy.get()).getNextStartedActivity().getComponent().getClassName());
        // Pausing and resuming acts as a return from the policy page, and a new dialog instance
        // must be shown.
        privacy.pause().resume();
        assertNotSame(first, consentDialog());
    }

    @Test
    public void policyPageShowsBundledPolicyFullScreen() throws Exception {
        PrivacyWebViewActivity page = Robolectric.buildActivity(PrivacyWebViewActivity.class).setup().get();
        // The WebView is the first child of the content view, which the test reads directly.
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/privacy.html", shadowOf(webView).getLastLoadedUrl());
        assertFalse(page.getSupportActionBar().isShowing());
        try (InputStream policy = page.getAssets().open("privacy.html")) {
            assertTrue(new String(policy.readAllBytes(), StandardCharsets.UTF_8).contains("隐私政策"));
        }
    }
}
