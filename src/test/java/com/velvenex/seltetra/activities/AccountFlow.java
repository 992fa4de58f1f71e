package com.velvenex.seltetra.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.velvenex.seltetra.TestApp;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.enums.MealType;
import com.velvenex.seltetra.models.enums.Plan;
import com.velvenex.seltetra.models.enums.Step;
import com.velvenex.seltetra.utils.ConverterHelper;
import com.velvenex.seltetra.utils.CryptHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A new user of the app: a clean start, the launcher, typing, buttons and dialogs. */
final class AccountFlow {
    static final String PASSWORD = "secret12";

    private AccountFlow() {
    }

    /** Starts the app, clicking OK on any message, and returns the screen the splash routes to. */
    static Intent route() {
        // The splash may stop on an alert, such as a connection error or a critical message;
        // clicking OK on each one lets it go on until it starts the next screen.
        TestApp.startFromLauncher();
        // A one-element array because the lambda cannot assign a local variable.
        final Intent[] next = new Intent[1];
        TestApp.waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
                ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            // getNextStartedActivity takes the intent off the queue, so it is kept here; asking
            // again would return the one after it, or null.
            return (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;
        });
        return next[0];
    }

    static void assertScreen(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Clicks the shown view with this text. */
    static void click(Activity screen, int text) {
        ArrayList<View> found = new ArrayList<View>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // Throws IndexOutOfBoundsException when no view shows the text; with several matches, the
        // first one found in the view tree is clicked.
        found.get(0).performClick();
    }

    /** The newest alert once it shows (not a progress dialog). */
    static AlertDialog alert() {
        TestApp.waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String text(AlertDialog dialog) {
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    static String email() {
        return "a" + System.nanoTime() + "@example.com";
    }

    /** A new account on the service, as RegisterActivity sends it; returns its profile id. */
    static int register(String email) throws Exception {
        // The password is encrypted the way the app sends it, so logging in later with PASSWORD
        // matches.
        return TestApp.post("Users.svc/json/register", "entryId", 1008, "firstName", email, "lastName", email, "username", email,
                "password", CryptHelper.encrypt(PASSWORD, "<common-key>"), "subscribed", "false").getInt("ProfileId");
    }

    /** A new account with a two-week plan from today on the service; returns its e-mail address. */
    static String accountWithChallenge() throws Exception {
        String email = email();
        // The plan starts on TestApp.day(0), so tests can read today's meal plan; the goal "Feel
        // great" is read back after login.
        TestApp.post("Meals.svc/json/Create2WeekPlan", "entryId", 1008, "CultureId", 1, "MealType", "recipe", "StartDate",
                ConverterHelper.dateStringFromDate(TestApp.day(0)), "ProfileId", register(email), "PlanTypeId", 1, "Gain", "Feel great");
        return email;
    }

    /** The two-week plan chosen and personalized, starting today, as the plan screens leave it. */
    static void chooseChallenge() {
        AppModel.getInstance().setPlan(Plan.SPECIAL_K_CHALLENGE);
        Step.MEAL_TYPE.setActualAnswer(MealType.ON_THE_GO);
        Step.START_DATE.setActualAnswer(TestApp.day(0));
    }
}
