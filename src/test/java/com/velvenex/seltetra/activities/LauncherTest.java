/*
 * Checks the splash when the service is down. The test stops the shared service, starts from the
 * launcher, and expects a connection-error alert whose OK button opens the login screen and
 * finishes the splash. The service is recreated on the same port in finally, because DataProvider
 * stays pointed at it for the tests that follow.
 */
package com.velvenex.seltetra.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;

import com.seltetra.R;
import com.velvenex.seltetra.TestApp;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.service.StandInService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app started from its launcher while the service cannot be reached. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void withoutServiceSplashShowsConnectionErrorAndOkLeadsToLogin() throws Exception {
        // DataProvider in this class loader talks to this service: stop it, and bring it back on
        // the same port afterwards for the tests that follow.
        TestApp.reset();
        StandInService service = TestApp.service;
        // Confirms that DataProvider points at this service, so stopping it really cuts the app
        // off.
        assertEquals(service.getImageUrl(), DataProvider.IMG_URL);
        int port = service.getPort();
        service.stop();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Activity splash = TestApp.startFromLauncher();
            assertSame(SplashActivity.class, splash.getClass());
            // Waits for a real alert; ProgressDialog extends AlertDialog, so progress dialogs are
            // excluded.
            TestApp.waitUntil(() -> {
                Dialog d = ShadowDialog.getLatestDialog();
                return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
            });
            AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.splash_connect_error), shadowOf(error).getTitle());
            assertEquals(app.getString(R.string.splash_connect_error_msg), shadowOf(error).getMessage());

            error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            Activity login = TestApp.launch(TestApp.nextStartedActivity());
            assertSame(LoginActivity.class, login.getClass());
            assertTrue(splash.isFinishing());
            assertTrue(TestApp.screenText(login).contains(app.getString(R.string.login_title_bar)));
        } finally {
            // Runs even when an assertion fails, so later tests find a service on the port
            // DataProvider was given.
            TestApp.service = new StandInService(port);
        }
    }
}
