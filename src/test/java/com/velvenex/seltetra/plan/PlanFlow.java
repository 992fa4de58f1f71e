package com.velvenex.seltetra.plan;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.seltetra.R;
import com.velvenex.seltetra.TestApp;
import com.velvenex.seltetra.activities.PersonalizePlanActivity;
import com.velvenex.seltetra.activities.PickerActivity;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.CallResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/** The plan screens as a user goes through them: from the app's start to plan selection, rows, dialogs. */
final class PlanFlow {
    /**
     * Shared by the registration in reset, the login in stored and the sign-ins in the tests.
     */
    static final String PASSWORD = "pw1234";

    private PlanFlow() {
    }

    /** Clears what outlives a test (TestApp.reset) and registers a unique account; returns its e-mail. */
    static String reset() throws IOException {
        TestApp.reset();
        // nanoTime gives each call its own e-mail, so no test reuses an account already registered
        // with the service.
        String email = "plan" + System.nanoTime() + "@example.com";
        TestApp.call(h -> DataProvider.registerUser(h, "Pat", "Lane", email, PASSWORD, false));
        return email;
    }

    /** The launcher activity, then the login screen it routes to, once the content is stored. */
    static Activity start() {
        TestApp.startFromLauncher();
        Activity login = TestApp.launch(TestApp.nextStartedActivity());
        // Event dialogs list the stored event types, so the login screen is returned only once
        // some exist.
        TestApp.waitUntil(() -> !DataProvider.getAllEventTypes().isEmpty());
        return login;
    }

    /** Plan selection, reached by signing in on the login screen (null email: without signing in). */
    static Activity selector(String email) {
        Activity login = start();
        if (email == null) {
            login.findViewById(R.id.btnManagePlan).performClick();
        } else {
            TestApp.logIn(login, email, PASSWORD);
        }
        // Plan selection is the next screen whether or not the user signed in.
        return TestApp.launch(TestApp.nextStartedActivity());
    }

    /** Taps the plan button (0 to 3) and opens the personalization screen it starts. */
    static ActivityController<PersonalizePlanActivity> choose(Activity selector, int plan) {
        // Plan buttons are found by their tags, "0" to "3".
        selector.getWindow().getDecorView().findViewWithTag(String.valueOf(plan)).performClick();
        Intent next = TestApp.nextStartedActivity();
        // Fails here with the intent in the message rather than on a later null.
        if (!PersonalizePlanActivity.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("personalization did not open: " + next);
        }
        // setup runs create, start and resume, so the step rows can be tapped.
        return Robolectric.buildActivity(PersonalizePlanActivity.class, next).setup();
    }

    static View row(ListActivity screen, int index) {
        idle();
        ListView list = screen.getListView();
        // Header rows come first in the list, so step 0 is child number getHeaderViewsCount().
        return list.getChildAt(index + list.getHeaderViewsCount());
    }

    /** Taps a step row and returns the dialog its handler shows. */
    static Dialog tap(ListActivity screen, int index) {
        row(screen, index).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a compound step row and opens the picker screen it starts. */
    static PickerActivity open(ActivityController<PersonalizePlanActivity> screen, int index) {
        row(screen.get(), index).performClick();
        idle();
        Intent picker = TestApp.nextStartedActivity();
        // Paused as the system would pause it when the picker covers it. close resumes it.
        screen.pause();
        return TestApp.launch(picker);
    }

    /** Back from a picker screen to the personalization screen. */
    static void close(PickerActivity picker, ActivityController<PersonalizePlanActivity> screen) {
        // Pairs with open: back on the picker, then resume the paused screen and drain the looper.
        picker.onBackPressed();
        screen.resume();
        idle();
    }

    /** Presses a picker's + or - button (R.id.vp_increment, vp_decrement) a number of times. */
    static void press(Dialog dialog, int picker, int button, int times) {
        for (int i = 0; i < times; i++) {
            dialog.findViewById(picker).findViewById(button).performClick();
        }
    }

    /** Checks the row labelled so in a list dialog. */
    static void pick(Dialog dialog, String label) {
        ViewGroup rows = dialog.findViewById(R.id.rv_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Matches the title exactly, then clicks the row's radio button rather than the row.
            if (label.equals(((TextView) rows.getChildAt(i).findViewById(R.id.item_step_title)).getText().toString())) {
                rows.getChildAt(i).findViewById(R.id.rb_item).performClick();
                return;
            }
        }
        // Fails when no row carries that label.
        throw new AssertionError(label + " is not offered");
    }

    /** Answers a step row's list dialog with the labelled row, then OK. */
    static void answer(ListActivity screen, int index, String label) {
        Dialog dialog = tap(screen, index);
        pick(dialog, label);
        click(dialog, R.id.bt_ok);
    }

    /** Answers a step row's picker dialog by pressing a button a number of times, then OK. */
    static void answer(ListActivity screen, int index, int picker, int button, int times) {
        Dialog dialog = tap(screen, index);
        press(dialog, picker, button, times);
        click(dialog, R.id.bt_ok);
    }

    static void click(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        idle();
    }

    static String text(Activity screen) {
        idle();
        return TestApp.screenText(screen);
    }

    static void idle() {
        // Runs everything posted to the main looper so far, so views and dialogs reflect the last
        // click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The plan answers the service keeps for the account, as its login reply gives them back. */
    static JSONObject stored(String email) throws JSONException {
        // Signs in again through the service and reads the Plan object from the reply's JSON.
        return new JSONObject(String.valueOf(TestApp.call(h -> DataProvider.userLogin(h, email, PASSWORD))
                .getData().getString(CallResult.MESSAGE_JSON))).getJSONObject("Plan");
    }
}
