/*
 * Runs the app end to end under Robolectric. It starts the service, launches the launcher screen,
 * and waits for the next screen the app asks for, accepting alerts on the way. It then launches
 * that screen and prints both.
 */
package com.velvenex.seltetra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): the web service stand-in on a free loopback port, then the app
 * from its launcher activity, printing each screen it reaches. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.RealTabActivity.class, TabShadows.RealTabHost.class,
        TabShadows.RealTabSpec.class, TabShadows.TabActivityManager.class})
public class StartApp {
    @Test
    public void start() throws Exception {
        System.out.println("Service stand-in at " + TestApp.startService().getUrl());
        print(TestApp.startFromLauncher());
        // A one-slot array lets the lambda hand the started intent back out.
        final Intent[] next = new Intent[1];
        TestApp.waitUntil(() -> {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // On each looper pass, a showing alert has its title and message printed and its
            // positive button clicked, so the app can go on past it. waitUntil gives up with an
            // AssertionError after 800 passes.
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                System.out.println("== Dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            return (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;
        });
        print(TestApp.launch(next[0]));
        TestApp.service.stop();
    }

    private static void print(Activity screen) {
        // Prints the class name, then each shown nonempty text on its own line.
        System.out.println("== Screen: " + screen.getClass().getSimpleName() + "\n" + TestApp.screenText(screen));
    }
}
