/*
 * Starts the app from its launcher entry inside Robolectric, then follows the chain of activities,
 * each built with the intent the previous one started. It prints each activity as it starts and
 * the final screen. If an alert dialog is still showing, it prints that dialog's title, message
 * and button labels.
 */
package com.allazo.bemyeye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command (see README): starts the app in Robolectric from its launcher entry, as
 * Android does, follows each activity that starts the next, and prints the screen the user sees.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This is the intent Android would send from the launcher, so the walk begins where a real
        // start does.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        while (intent != null) {
            // The class named by the intent's component is loaded and narrowed to Activity, so
            // Robolectric can build it with the very intent that started it.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("started " + type.getSimpleName() + (screen.isFinishing() ? " (finished)" : ""));
            // This takes the intent the activity just started. When the activity started none, the
            // value is null and the loop ends, leaving screen as the last activity built.
            intent = shadowOf(screen).getNextStartedActivity();
        }
        System.out.println("screen: " + screen.getClass().getSimpleName());
        // The latest alert dialog may belong to an earlier activity in the chain, so it is printed
        // only while it is still showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle());
            System.out.println(shadowOf(dialog).getMessage());
            // The buttons are printed in order: positive, negative, then neutral.
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                System.out.println("[" + dialog.getButton(which).getText() + "]");
            }
        }
    }
}
