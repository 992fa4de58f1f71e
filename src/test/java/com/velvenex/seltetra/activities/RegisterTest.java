/*
 * Tests the sign-up screen. In setUp the app is reset, routed through the splash to the login
 * screen, and the sign-up text is clicked. signUp fills in the address and password, ticks the
 * terms box, submits, and returns the intent the screen started. The tests cover when the submit
 * button is enabled, refusals made in the app and by the service, where a new account goes with or
 * without a chosen plan, and which login screen the already-registered link opens.
 */
package com.velvenex.seltetra.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.seltetra.R;
import com.velvenex.seltetra.TestApp;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.AppModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static com.velvenex.seltetra.activities.AccountFlow.alert;
import static com.velvenex.seltetra.activities.AccountFlow.assertScreen;
import static com.velvenex.seltetra.activities.AccountFlow.text;
import static com.velvenex.seltetra.activities.AccountFlow.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Signing up from the login screen, and the screen's way back to signing in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    private RegisterActivity register;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        LoginActivity login = TestApp.launch(AccountFlow.route());
        AccountFlow.click(login, R.string.register_signup);
        register = TestApp.launch(TestApp.nextStartedActivity());
    }

    /**
     * Returns the next started activity, which shows where registration sent the new user.
     */
    private Intent signUp(String email) {
        type(register, R.id.txtEmail, email);
        type(register, R.id.txtPasswordRegister, AccountFlow.PASSWORD);
        ((CheckBox) register.findViewById(R.id.cb_acceptTerms)).setChecked(true);
        register.findViewById(R.id.btnSubmit).performClick();
        return TestApp.nextStartedActivity();
    }

    @Test
    public void buttonNeedsTermsAndBothFieldsAndBadOrTakenAddressesAlert() {
        View button = register.findViewById(R.id.btnSubmit);
        type(register, R.id.txtEmail, "no-at-sign");
        type(register, R.id.txtPasswordRegister, AccountFlow.PASSWORD);
        // Both fields are filled but the terms box is unticked, so the button stays disabled.
        assertFalse(button.isEnabled());
        CheckBox terms = register.findViewById(R.id.cb_acceptTerms);
        // Ticking the terms enables the button even though the address has no at sign; the address
        // is checked only on submit.
        terms.performClick();
        assertTrue(button.isEnabled());
        button.performClick();
        assertEquals(register.getString(R.string.uh_oh) + ": " + register.getString(R.string.loginbase_invalid), text(alert()));

        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        type(register, R.id.txtEmail, "demo@example.com");
        button.performClick();
        // The taken-address text comes from the service reply rather than a string resource, so it
        // is compared literally.
        assertEquals(register.getString(R.string.uh_oh) + ": An account already uses this email address.", text(alert()));
        assertFalse(AppModel.getInstance().isUserLoggedin());
    }

    @Test
    public void newAccountWithoutPlanGoesToPlanSelection() {
        String email = AccountFlow.email();
        assertScreen(PlanSelectorActivity.class, signUp(email));
        assertTrue(AppModel.getInstance().isUserLoggedin());
        assertEquals(email, AppModel.getInstance().getUserData().getEmail());
    }

    @Test
    public void newAccountWithChosenPlanCreatesItAndGoesToManagePlan() {
        // With a plan already chosen, sign-up creates the plan for the new account and the app
        // goes to managing it.
        AccountFlow.chooseChallenge();
        assertScreen(ManagePlanActivity.class, signUp(AccountFlow.email()));
        assertEquals(1200, AppModel.getInstance().getUserData().getCaloriesLevel());
        assertNotNull(DataProvider.mealPlanForDate(TestApp.day(0)));
        assertTrue(register.isFinishing());
    }

    @Test
    public void alreadyRegisteredOpensTheLoginScreenItWasAskedFor() {
        AccountFlow.click(register, R.string.register_already);
        LoginActivity login = TestApp.launch(TestApp.nextStartedActivity());
        // The login screen opened from this link finishes on back, returning the user to sign-up.
        login.onBackPressed();
        assertTrue(login.isFinishing());

        // A register screen started with the show-login option; its already-registered link must
        // open LoginHotActivity instead.
        RegisterActivity fromPlan = TestApp.launch(RegisterActivity.intentWithContextAndShowLoginScreen(register));
        AccountFlow.click(fromPlan, R.string.register_already);
        assertScreen(LoginHotActivity.class, TestApp.nextStartedActivity());
    }
}
