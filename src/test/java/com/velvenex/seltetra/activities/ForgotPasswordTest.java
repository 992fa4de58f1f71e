/*
 * Drives the forgot-password screen reached the way a user gets there: the splash route, a click
 * on the login screen's forgot-password text, and the next started activity. The first test checks
 * that the button waits for an address. It then checks that an address with no account brings an
 * error whose negative button keeps the screen open, and that a known address brings a sent alert
 * whose negative button closes the screen. The second test cancels the wait and backs out before
 * the main looper runs, so the late reply must not raise another dialog.
 */
package com.velvenex.seltetra.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.seltetra.R;
import com.velvenex.seltetra.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static com.velvenex.seltetra.activities.AccountFlow.alert;
import static com.velvenex.seltetra.activities.AccountFlow.text;
import static com.velvenex.seltetra.activities.AccountFlow.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Asking for a new password from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {
    @Test
    public void unknownAddressIsRefusedAndKnownOneIsSent() throws Exception {
        TestApp.reset();
        LoginActivity login = TestApp.launch(AccountFlow.route());
        AccountFlow.click(login, R.string.forgot_password_app_name);
        ForgotPasswordActivity forgot = TestApp.launch(TestApp.nextStartedActivity());
        View button = forgot.findViewById(R.id.btnNewPassword);
        // No address has been typed yet, so the button starts disabled.
        assertFalse(button.isEnabled());

        // A fresh time-based address has no account on the service, so the request is refused.
        type(forgot, R.id.txtEmailForgotPass, AccountFlow.email());
        assertTrue(button.isEnabled());
        button.performClick();
        assertEquals(forgot.getString(R.string.uh_oh) + ": " + forgot.getString(R.string.forgot_password_email_msg), text(alert()));
        // The error is dismissed with its negative button, and the screen stays open for another
        // try.
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(forgot.isFinishing());

        type(forgot, R.id.txtEmailForgotPass, "demo@example.com");
        button.performClick();
        AlertDialog sent = alert();
        assertEquals(forgot.getString(R.string.forgot_passsent) + ": " + forgot.getString(R.string.forgot_passmessage), text(sent));
        sent.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestApp.waitUntil(forgot::isFinishing);
    }

    /** The user cancels the wait and leaves; the reply that comes after shows nothing. */
    @Test
    public void replyAfterLeavingShowsNoDialog() throws Exception {
        TestApp.reset();
        LoginActivity login = TestApp.launch(AccountFlow.route());
        AccountFlow.click(login, R.string.forgot_password_app_name);
        ForgotPasswordActivity forgot = TestApp.launch(TestApp.nextStartedActivity());
        type(forgot, R.id.txtEmailForgotPass, "demo@example.com");
        forgot.findViewById(R.id.btnNewPassword).performClick();
        // The click shows the wait dialog first; it is kept so the test can prove later that
        // nothing newer was shown.
        Dialog wait = ShadowDialog.getLatestDialog();
        wait.cancel();
        forgot.onBackPressed();
        assertTrue(forgot.isFinishing());

        // The main looper runs only here, so the reply is handled after the screen has closed.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idle();
        // Polls up to 800 times, 25 ms apart (about 20 seconds), until the reply's work is queued
        // on the main looper, then runs it.
        for (int i = 0; i < 800 && main.isIdle(); i++) Thread.sleep(25);
        main.idle();
        // The cancelled wait dialog is still the latest one, so the reply that came after leaving
        // raised no alert.
        assertSame(wait, ShadowDialog.getLatestDialog());
    }
}
