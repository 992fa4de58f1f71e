/*
 * Exercises the login screens against the service. Each test resets the app, creates accounts or
 * plan choices as needed, and reaches a login screen through the splash route or the plan flow. It
 * logs in through TestApp.logIn and reads where login routed from the next started activity.
 * AppModel and DataProvider are then checked for what the login stored. The cases cover the field
 * checks, wrong credentials, accounts with and without a plan, creating a plan chosen before
 * signing in, and which login screens finish on back.
 */
package com.velvenex.seltetra.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.seltetra.R;
import com.velvenex.seltetra.TestApp;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.enums.Plan;
import com.velvenex.seltetra.utils.CryptHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import static com.velvenex.seltetra.activities.AccountFlow.alert;
import static com.velvenex.seltetra.activities.AccountFlow.assertScreen;
import static com.velvenex.seltetra.activities.AccountFlow.text;
import static com.velvenex.seltetra.activities.AccountFlow.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Logging in: on the screen the splash opens for a new user, and from a chosen plan (LoginHotActivity). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Set by start() or by the sign-in test; the LoginBaseActivity type lets it hold either
     * LoginActivity or LoginHotActivity.
     */
    private LoginBaseActivity login;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    private void start() {
        login = TestApp.launch(AccountFlow.route());
    }

    /**
     * Logs in on the current screen and returns the intent started next, which tells where the
     * login routed.
     */
    private Intent logIn(String email, String password) {
        TestApp.logIn(login, email, password);
        return TestApp.nextStartedActivity();
    }

    @Test
    public void buttonNeedsBothFieldsAndBadInputIsRefused() {
        start();
        View button = login.findViewById(R.id.btnLogin);
        assertFalse(button.isEnabled());
        // An address alone, even a malformed one, does not enable the button; a password is needed
        // too.
        type(login, R.id.txtEmailLogin, "not-an-address");
        assertFalse(button.isEnabled());
        type(login, R.id.txtPasswordLogin, "x");
        assertTrue(button.isEnabled());
        // Counts the dialogs shown so far, so the check below can prove the bad address was
        // refused without a call.
        int shown = ShadowDialog.getShownDialogs().size();
        button.performClick();
        String invalid = login.getString(R.string.uh_oh) + ": " + login.getString(R.string.loginbase_invalid);
        assertEquals(invalid, text(alert()));
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size()); // no call: no progress dialog

        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // A well-formed address with a wrong password reaches the service and brings the same
        // invalid-login alert.
        type(login, R.id.txtEmailLogin, "demo@example.com");
        type(login, R.id.txtPasswordLogin, "wrong-password");
        button.performClick();
        assertEquals(invalid, text(alert()));
        assertFalse(AppModel.getInstance().isUserLoggedin());
    }

    @Test
    public void accountWithoutPlanGoesToPlanSelection() throws Exception {
        String email = AccountFlow.email();
        // The account exists on the service but has no plan, so the login should route to plan
        // selection.
        AccountFlow.register(email);
        start();
        Intent next = logIn(email, AccountFlow.PASSWORD);
        assertScreen(PlanSelectorActivity.class, next);
        TestApp.launch(next);
        assertTrue(AppModel.getInstance().isUserLoggedin());
        assertEquals(email, AppModel.getInstance().getUserData().getEmail());
    }

    @Test
    public void accountWithPlanIsSyncedAndGoesToManagePlan() throws Exception {
        // An account with a two-week plan starting today, created on the service before the app
        // starts.
        String email = AccountFlow.accountWithChallenge();
        start();

        assertScreen(ManagePlanActivity.class, logIn(email, AccountFlow.PASSWORD));
        AppModel model = AppModel.getInstance();
        assertSame(Plan.SPECIAL_K_CHALLENGE, model.getPlan());
        assertTrue(model.getPlan().isComplete());
        assertEquals("Feel great", model.getUserData().getPersonalGoal());
        // The plan data in the login reply is stored into UserData; 1200 is the calorie level
        // expected back for this plan.
        assertEquals(1200, model.getUserData().getCaloriesLevel());
        assertNotNull(DataProvider.mealPlanForDate(TestApp.day(0)));
        assertTrue(login.isFinishing());
    }

    @Test
    public void signInFromChosenPlanCreatesItAndGoesToManagePlan() throws Exception {
        String email = AccountFlow.email();
        AccountFlow.register(email);
        // Sets the plan, meal type and start date in the model, so the splash route opens the
        // personalize screen, as the launch below expects.
        AccountFlow.chooseChallenge();
        PersonalizePlanActivity personalize = TestApp.launch(AccountFlow.route());
        personalize.findViewById(R.id.bt_done).performClick();
        // Done shows a dialog whose sign-in button opens the login screen used when a plan has
        // been chosen.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_signIn).performClick();
        login = TestApp.launch(TestApp.nextStartedActivity());
        assertTrue(login instanceof LoginHotActivity);

        assertScreen(ManagePlanActivity.class, logIn(email, AccountFlow.PASSWORD));
        assertTrue(AppModel.getInstance().isUserLoggedin());
        assertEquals(1200, AppModel.getInstance().getUserData().getCaloriesLevel());
        assertNotNull(DataProvider.mealPlanForDate(TestApp.day(0)));
        // Asks the service directly: a MealPlan in its login reply shows the plan was created on
        // the server, not only in the app.
        assertTrue(TestApp.post("Mobile.svc/json/login", "entryId", 1008, "username", email,
                "password", CryptHelper.encrypt(AccountFlow.PASSWORD, "<common-key>")).has("MealPlan"));
    }

    @Test
    public void backLeavesTheAppOnlyWhenOverridden() {
        start();
        // The screen the splash opens ignores back and stays open; the splash starts it with
        // overrideBackButton set.
        login.onBackPressed();
        assertFalse(login.isFinishing());
        // Started without the override, the plain login screen finishes on back.
        LoginActivity plain = TestApp.launch(LoginActivity.intentWithContext(login));
        plain.onBackPressed();
        assertTrue(plain.isFinishing());
        LoginHotActivity hot = TestApp.launch(LoginHotActivity.intentWithContextAndOverrideBackButton(login));
        hot.onBackPressed();
        assertFalse(hot.isFinishing());
    }
}
