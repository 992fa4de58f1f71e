package com.velvenex.seltetra.manage;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.seltetra.R;
import com.velvenex.seltetra.TestApp;
import com.velvenex.seltetra.activities.ManagePlanActivity;
import com.velvenex.seltetra.activities.manage.HomeActivity;
import com.velvenex.seltetra.utils.ConverterHelper;
import com.velvenex.seltetra.utils.CryptHelper;

import static com.velvenex.seltetra.TestApp.post;

/** A new user with a plan on the service starts the app and logs in; what the screens show. */
final class ManageFlow {
    static final String PASSWORD = "secret12";

    private ManageFlow() {
    }

    /** A new account (as RegisterActivity sends it) with a plan created by the call; its e-mail. */
    private static String account(String createPath, Object... plan) throws Exception {
        String email = "m" + System.nanoTime() + "@example.com";
        // The account is made by calling the service directly. The password is encrypted as
        // RegisterActivity sends it.
        int id = post("Users.svc/json/register", "entryId", 1008, "firstName", "Ann", "lastName", "Lee", "username", email,
                "password", CryptHelper.encrypt(PASSWORD, "<common-key>"), "subscribed", "false").getInt("ProfileId");
        // The request is three fixed key-value pairs followed by the plan's pairs, so plan must
        // list keys and values alternately.
        Object[] kv = new Object[plan.length + 6];
        System.arraycopy(new Object[]{"entryId", 1008, "CultureId", 1, "ProfileId", id}, 0, kv, 0, 6);
        System.arraycopy(plan, 0, kv, 6, plan.length);
        post(createPath, kv);
        return email;
    }

    /** A two-week plan from the day (days from today). */
    static String withChallenge(int startDays) throws Exception {
        return account("Meals.svc/json/Create2WeekPlan", "MealType", "convenience", "PlanTypeId", 1,
                "StartDate", ConverterHelper.dateStringFromDate(TestApp.day(startDays)), "Gain", "Run a 5k", "GainOptIn", 0);
    }

    /** A weight-goal plan of 35 days from today, 14 of them in the login reply. */
    static String withWeightGoal() throws Exception {
        // A goal weight of 170 from 180 is a 10 lb loss.
        return account("Meals.svc/json/CreateOngoingWeightLossPlan", "MealType", "recipe", "BirthDate", "04/02/1985",
                "CurrentWeight", 180, "CurrentHeight", 66, "Gender", "F", "GoalWeight", 170, "PalId", 2, "Gain", "Feel great", "GainOptIn", 0);
    }

    /** Starts the app from its launcher, logs in on LoginActivity and returns the screen that opens. */
    static <T extends Activity> T logIn(String email) {
        TestApp.startFromLauncher();
        // next() must run after the launch so that it picks up the login screen the launch
        // started.
        TestApp.logIn(next(), email, PASSWORD);
        return next();
    }

    static HomeActivity home(ManagePlanActivity manage) {
        // Home runs inside ManagePlanActivity's local activity manager under HOME_TAG, not as an
        // activity of its own.
        return (HomeActivity) manage.getLocalActivityManager().getActivity(ManagePlanActivity.HOME_TAG);
    }

    /** The last started screen, launched. */
    static <T extends Activity> T next() {
        return TestApp.launch(TestApp.nextStartedActivity());
    }

    /** The latest started intent for the class. */
    static Intent started(Class<? extends Activity> type) {
        Intent intent;
        // Intents for other classes are taken off the queue and lost along the way.
        do intent = TestApp.nextStartedActivity(); while (!intent.getComponent().getClassName().equals(type.getName()));
        return intent;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The view whose text is the given one. */
    static View withText(View view, String text) {
        // The search is depth-first in child order and returns the first match, or null when none
        // matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Home's meal rows as shown: title / meal time. */
    static String rows(ListActivity home) {
        ListAdapter adapter = home.getListAdapter();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing a null convertView makes each row view new, so no row reuses another row's
            // text.
            View row = adapter.getView(i, null, home.getListView());
            text.append(((TextView) row.findViewById(R.id.tv_title)).getText()).append(" / ")
                    .append(((TextView) row.findViewById(R.id.item_one_liner)).getText()).append('\n');
        }
        return text.toString();
    }
}
