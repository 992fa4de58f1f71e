/*
 * Signed-in and signed-out users finish personalizing a plan, and the test checks what then
 * reaches the service and the screens. Each test registers a fresh account through PlanFlow.reset
 * and walks the screens with PlanFlow's helpers. The signed-in path goes straight from the done
 * button to ManagePlanActivity. The signed-out path first shows a disclaimer dialog, then a login
 * dialog that leads to registering or signing in. PlanFlow.stored reads the plan back from the
 * service's login reply, so the assertions check what was sent, not local state.
 */
package com.velvenex.seltetra.plan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.seltetra.R;
import com.velvenex.seltetra.TabShadows;
import com.velvenex.seltetra.TestApp;
import com.velvenex.seltetra.activities.LoginHotActivity;
import com.velvenex.seltetra.activities.ManagePlanActivity;
import com.velvenex.seltetra.activities.PersonalizePlanActivity;
import com.velvenex.seltetra.activities.PickerActivity;
import com.velvenex.seltetra.activities.RegisterActivity;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.MealPlan;
import com.velvenex.seltetra.utils.ConverterHelper;
import com.velvenex.seltetra.views.LoginDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static com.velvenex.seltetra.plan.PlanFlow.answer;
import static com.velvenex.seltetra.plan.PlanFlow.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.RealTabActivity.class, TabShadows.RealTabHost.class,
        TabShadows.RealTabSpec.class, TabShadows.TabActivityManager.class})
public class ContinuePlanTest {
    // Types the goal, taps done and drains the main looper so the work the click posts has run. It
    // then returns the newest dialog, which is the disclaimer when signed out; signed-in callers
    // ignore it.
    private static Dialog continueWith(PersonalizePlanActivity screen, String goal) {
        ((EditText) screen.findViewById(R.id.et_goal)).setText(goal);
        screen.findViewById(R.id.bt_done).performClick();
        PlanFlow.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void assertStarted(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    // Turns the service's JSON date into the same string form ConverterHelper gives the expected
    // Calendar, so both sides of each comparison go through one formatter.
    private static String day(String jsonDate) {
        return ConverterHelper.dateStringFromDate(ConverterHelper.dateFromJSONDate(jsonDate));
    }

    @Test
    public void signedInChallengeIsCreatedAndOpensOnItsStartDay() throws Exception {
        // Passing an e-mail makes selector sign in, which is why done reads "Show My Plan" here
        // and "Continue" in the signed-out test.
        String email = PlanFlow.reset();
        PersonalizePlanActivity screen = PlanFlow.choose(PlanFlow.selector(email), 0).get();
        Button done = screen.findViewById(R.id.bt_done);
        assertEquals("Show My Plan", done.getText().toString());
        answer(screen, 0, "On the Go");
        // Done stays disabled until every step has an answer; the meal type alone is not enough.
        assertFalse("the start date is missing", done.isEnabled());
        answer(screen, 1, R.id.date_day, R.id.vp_increment, 1);
        assertTrue(done.isEnabled());

        continueWith(screen, "Two weeks strong");
        Intent manage = TestApp.nextStartedActivity();
        assertStarted(ManagePlanActivity.class, manage);
        // The expected start is midnight today plus two days, which is what one press of the day
        // picker's + is expected to select.
        Calendar start = ConverterHelper.setDateToMidnight(Calendar.getInstance());
        start.add(Calendar.DATE, 2);
        JSONObject plan = PlanFlow.stored(email);
        assertEquals(1, plan.getInt("PlanTypeId"));
        assertEquals("1 - convenience", plan.getString("MealType"));
        assertEquals(ConverterHelper.dateStringFromDate(start.getTime()), day(plan.getString("StartDate")));
        assertEquals("Two weeks strong", plan.getString("Gain"));
        // Besides the service, the plan's days must also be findable locally by date.
        assertNotNull("the days are stored", MealPlan.mealPlanForDate(start.getTime()));
        String home = PlanFlow.text(TestApp.launch(manage));
        assertTrue(home, home.contains(new SimpleDateFormat("EEEE, MMMM d").format(start.getTime())));
        assertTrue(home, home.contains("Two weeks strong"));
    }

    @Test
    public void signedOutEventPlanAsksToConfirmAndSignInFirst() throws Exception {
        String email = PlanFlow.reset();
        // A null e-mail taps the manage-plan button without signing in. Plan button 2 is expected
        // to store PlanTypeId 3, just as button 0 gave 1 above. The controller is kept because
        // PlanFlow.open and close pause and resume it around each picker.
        ActivityController<PersonalizePlanActivity> screen = PlanFlow.choose(PlanFlow.selector(null), 2);
        answer(screen.get(), 0, "Vegetarian");
        PickerActivity event = PlanFlow.open(screen, 1);
        answer(event, 0, R.id.weight_2, R.id.vp_increment, 2);
        answer(event, 1, R.id.height_2, R.id.vp_increment, 3);
        answer(event, 2, "Reunion");
        answer(event, 3, R.id.date_month, R.id.vp_increment, 1);
        PlanFlow.close(event, screen);
        PickerActivity stats = PlanFlow.open(screen, 2);
        answer(stats, 0, "Female");
        answer(stats, 1, R.id.date_year, R.id.vp_decrement, 12);
        answer(stats, 2, "High");
        PlanFlow.close(stats, screen);
        assertEquals("Continue", ((Button) screen.get().findViewById(R.id.bt_done)).getText().toString());

        // Cancelling the first disclaimer must close it without going on to a LoginDialog.
        Dialog disclaimer = continueWith(screen.get(), "Dance all night");
        click(disclaimer, R.id.bt_cancel);
        assertFalse(disclaimer.isShowing());
        assertFalse(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        // Each retry types the goal again and taps done, which shows a fresh disclaimer. OK then
        // shows the login dialog, whose register button starts RegisterActivity.
        click(continueWith(screen.get(), "Dance all night"), R.id.bt_ok);
        click(ShadowDialog.getLatestDialog(), R.id.bt_register);
        assertStarted(RegisterActivity.class, TestApp.nextStartedActivity());
        click(continueWith(screen.get(), "Dance all night"), R.id.bt_ok);
        click(ShadowDialog.getLatestDialog(), R.id.bt_signIn);
        // On the sign-in path, logging in on LoginHotActivity creates the plan and opens
        // ManagePlanActivity with no further tap on done.
        Activity signIn = TestApp.launch(TestApp.nextStartedActivity());
        assertTrue(signIn instanceof LoginHotActivity);
        TestApp.logIn(signIn, email, PlanFlow.PASSWORD);
        assertStarted(ManagePlanActivity.class, TestApp.nextStartedActivity());

        // One press of the month + is expected to put the event one month and one day ahead.
        // Twelve presses of the year - are expected to put the birthday 30 years back.
        Calendar eventDay = Calendar.getInstance();
        eventDay.add(Calendar.DATE, 1);
        eventDay.add(Calendar.MONTH, 1);
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -30);
        JSONObject plan = PlanFlow.stored(email);
        assertEquals(3, plan.getInt("PlanTypeId"));
        assertEquals("3 - vegetarian", plan.getString("MealType"));
        // 66 inches is the "5 ft 6 in" that the same three height presses show in
        // PersonalizePlanTest, and 185 matches its "185 lbs".
        assertEquals(185, plan.getInt("CurrentWeight"));
        assertEquals(66, plan.getInt("CurrentHeight"));
        assertEquals("2", plan.getString("EventTypeId"));
        assertEquals(ConverterHelper.dateStringFromDate(eventDay.getTime()), day(plan.getString("EventDate")));
        assertEquals("F", plan.getString("Gender"));
        assertEquals(ConverterHelper.dateStringFromDate(born.getTime()), day(plan.getString("BirthDate")));
        assertEquals("3", plan.getString("PalId"));
        assertEquals("Dance all night", plan.getString("Gain"));
        // The goal is also expected in the local user data, not only in the stored plan.
        assertEquals("Dance all night", AppModel.getInstance().getUserData().getPersonalGoal());
    }
}
