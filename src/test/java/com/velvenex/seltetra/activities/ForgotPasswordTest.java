package com.velvenex.seltetra.activities;

import android.app.AlertDialog;
import android.view.View;

import com.seltetra.R;
import com.velvenex.seltetra.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.velvenex.seltetra.activities.AccountFlow.alert;
import static com.velvenex.seltetra.activities.AccountFlow.text;
import static com.velvenex.seltetra.activities.AccountFlow.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        assertFalse(button.isEnabled());

        type(forgot, R.id.txtEmailForgotPass, AccountFlow.email());
        assertTrue(button.isEnabled());
        button.performClick();
        assertEquals(forgot.getString(R.string.uh_oh) + ": " + forgot.getString(R.string.forgot_password_email_msg), text(alert()));
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(forgot.isFinishing());

        type(forgot, R.id.txtEmailForgotPass, "demo@example.com");
        button.performClick();
        AlertDialog sent = alert();
        assertEquals(forgot.getString(R.string.forgot_passsent) + ": " + forgot.getString(R.string.forgot_passmessage), text(sent));
        sent.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestApp.waitUntil(forgot::isFinishing);
    }
}
