/*
 * Robolectric tests that drive the plan-management screen after a ManageFlow login, checking the
 * tab bar and its badges, the daily tip dialog, landscape and sensor-driven rotation, the home day
 * view's date stepping, loading a day that was not stored, and the plan-expired screen. Each test
 * starts from TestApp.reset(), so logins, plans, messages and started activities from one test do
 * not carry into the next. The class-level Config installs the TabShadows shadows for the tab
 * activity, host, spec and activity manager, and the tab assertions depend on them. Expected dates
 * come from day(), which formats TestApp.day offsets so that assertions follow the fake app's own
 * today.
 */
package com.velvenex.seltetra.manage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.seltetra.R;
import com.velvenex.seltetra.TabShadows;
import com.velvenex.seltetra.TestApp;
import com.velvenex.seltetra.activities.ManagePlanActivity;
import com.velvenex.seltetra.activities.PlanSelectorActivity;
import com.velvenex.seltetra.activities.manage.HomeActivity;
import com.velvenex.seltetra.activities.manage.LoadingActivity;
import com.velvenex.seltetra.activities.manage.PlanExpiredActivity;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.DYPMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.text.SimpleDateFormat;

import static com.velvenex.seltetra.manage.ManageFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 (the plan's tabs), 2 (home day view, go to date, LoadingActivity) and 6 (plan expired), after a login. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.RealTabActivity.class, TabShadows.RealTabHost.class,
        TabShadows.RealTabSpec.class, TabShadows.TabActivityManager.class})
public class ManagePlanTest {
    @Before
    public void setUp() throws Exception {
        // Clears the fake app's state; every test below assumes no earlier login, plan or message.
        TestApp.reset();
    }

    // Formats the date that lies the given number of days from TestApp's today, e.g. day("EEEE,
    // MMMM d", 1) gives tomorrow's weekday and date, in the same form as the home date label.
    private static String day(String format, int days) {
        return new SimpleDateFormat(format).format(TestApp.day(days));
    }

    @Test
    public void tabsTodaysTipAndCounts() throws Exception {
        // withWeightGoal returns the email of an account with a weight-goal plan, and logIn signs
        // it in and returns the plan screen that the login opens.
        ManagePlanActivity manage = ManageFlow.logIn(ManageFlow.withWeightGoal());

        TabWidget tabs = manage.getTabWidget();
        StringBuilder shown = new StringBuilder();
        // Joins every tab's tag into one string and adds the badge count in parentheses only when
        // the badge view is visible, so one assertion covers tab order, tags and badges; each tab
        // must also carry an icon drawable.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View tab = tabs.getChildAt(i);
            assertNotNull(((ImageView) tab.findViewById(R.id.icon)).getDrawable());
            TextView count = tab.findViewById(R.id.tab_badge_amt);
            shown.append(tab.getTag()).append(count.getVisibility() == View.VISIBLE ? "(" + count.getText() + ") " : " ");
        }
        // Creating the plan earned a badge: one milestone message and one unread badge.
        assertEquals("HOME Progress(1) Shopping Feed Profile(1) ", shown.toString());
        // Opening the plan screen shows the tip, so at this point it is the latest AlertDialog.
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Today's Tip", shadowOf(tip).getTitle().toString());
        assertEquals("Drink a glass of water before each meal.", shadowOf(tip).getMessage().toString());
        tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls until the ACTIVITY messages are gone, which the tip's OK button brings about; the
        // milestone message must survive it.
        TestApp.waitUntil(() -> DataProvider.getMessagesByType(DYPMessage.MessageType.ACTIVITY).isEmpty());
        assertFalse(tip.isShowing());
        assertEquals(1, DataProvider.getMessagesByType(DYPMessage.MessageType.MILESTONE).size());

        // The info button's tag follows the current tab index as a string, starting at "0".
        View info = manage.findViewById(R.id.iv_info);
        assertEquals("0", info.getTag());
        manage.getTabHost().setCurrentTab(4);
        assertEquals("4", info.getTag());
        // Flips the profile tab to its second page and then leaves the tab; coming back to it must
        // show the first page again.
        ViewFlipper profile = manage.getLocalActivityManager().getActivity(ManagePlanActivity.PROFILE_TAG).findViewById(R.id.vf_flip);
        profile.setDisplayedChild(1);
        manage.getTabHost().setCurrentTab(2);
        assertEquals("2", info.getTag());
        manage.getTabHost().setCurrentTab(4);
        assertEquals(0, profile.getDisplayedChild());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeHasOnlyTheProgressTab() throws Exception {
        // Under the land qualifier the plan screen builds only the progress tab and hides the tab
        // bar.
        ManagePlanActivity manage = ManageFlow.logIn(ManageFlow.withWeightGoal());

        assertEquals(1, manage.getTabWidget().getChildCount());
        assertEquals(ManagePlanActivity.PROGRESS_TAG, manage.getTabHost().getCurrentTabTag());
        assertEquals(View.GONE, manage.getTabWidget().getVisibility());
    }

    /** Held sideways on the progress tab the screen turns; held upright again it is free to turn back. */
    @Test
    public void progressTabTurnsSidewaysAndBack() throws Exception {
        // Index 1 is the progress tab in the tab order asserted in tabsTodaysTipAndCounts.
        ManagePlanActivity manage = ManageFlow.logIn(ManageFlow.withWeightGoal());
        manage.getTabHost().setCurrentTab(1);
        // Gravity along x (9.8, 0) means the device is held sideways, so the screen locks to
        // landscape.
        manage.onSensorChanged(gravity(9.8f, 0f));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, manage.getRequestedOrientation());
        // Marks the display as already rotated, so the next upright reading (0, 9.8) counts as
        // turning back and the lock is released to UNSPECIFIED.
        shadowOf(manage.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        manage.onSensorChanged(gravity(0f, 9.8f));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, manage.getRequestedOrientation());
    }

    // Builds an accelerometer event whose readings are x, y and 0 for z, giving the direction of
    // gravity on the device's axes.
    private static SensorEvent gravity(float x, float y) {
        return SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), new float[]{x, y, 0f}).build();
    }

    @Test
    public void homeOpensWithoutAPlan() {
        // Launches the plan screen with no login and so no plan: the home title and meal list must
        // stay empty instead of failing.
        HomeActivity home = ManageFlow.home(TestApp.launch(ManagePlanActivity.intentWithContext(RuntimeEnvironment.getApplication())));
        assertEquals("", text(home, R.id.manage_plan_home_title));
        assertEquals("", ManageFlow.rows(home));
    }

    @Test
    public void homeStepsThroughThePlansDays() throws Exception {
        // A two-week plan that began 12 days ago: today is its 13th day.
        HomeActivity home = ManageFlow.home(ManageFlow.logIn(ManageFlow.withChallenge(-12)));

        // ManageFlow.rows lists the day's meals as "title / meal time" lines, in the order the day
        // holds them.
        assertEquals("The Two-Week Challenge", text(home, R.id.manage_plan_home_title));
        assertEquals("Run a 5k", text(home, R.id.tv_illGainDetail));
        assertEquals(day("EEEE, MMMM d", 0), text(home, R.id.date_label));
        assertEquals("Cereal with berries and milk / Breakfast\nSnack bar / Morning snack\nVeggie burger with side salad / Lunch\n"
                + "Apple with peanut butter / Afternoon snack\nTurkey wrap / Dinner\n", ManageFlow.rows(home));
        View row = home.getListAdapter().getView(0, null, home.getListView());
        // A meal's image starts as the tmp_load drawable.
        assertEquals(R.drawable.tmp_load, shadowOf(((ImageView) row.findViewById(R.id.iv_meal)).getDrawable()).getCreatedFromResId());

        View back = home.findViewById(R.id.bt_decrease_date), forward = home.findViewById(R.id.bt_increase_date);
        // Today is day 13 of 14, so one step forward reaches offset 1, the last day, where forward
        // hides; 13 steps back from there reach offset -12, the first day, where back hides.
        forward.performClick();
        assertEquals(day("EEEE, MMMM d", 1), text(home, R.id.date_label));
        assertEquals(View.GONE, forward.getVisibility());
        for (int i = 0; i < 13; i++) back.performClick();
        assertEquals(day("EEEE, MMMM d", -12), text(home, R.id.date_label));
        assertEquals(View.GONE, back.getVisibility());
        assertEquals(View.VISIBLE, forward.getVisibility());
    }

    @Test
    public void goToDateLoadsADayThatIsNotStored() throws Exception {
        // A 35-day plan from today; the login brings its first 14 days.
        HomeActivity home = ManageFlow.home(ManageFlow.logIn(ManageFlow.withWeightGoal()));
        // The dialog starts on today; 20 increments choose offset 20, beyond the stored days, so
        // OK has to start LoadingActivity.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.goto_date));
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 20; i++) dialog.findViewById(R.id.date_day).findViewById(R.id.vp_increment).performClick();
        dialog.findViewById(R.id.bt_ok).performClick();

        Intent load = TestApp.nextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), load.getComponent().getClassName());
        // Runs LoadingActivity until it finishes, then hands its RESULT_OK to home with
        // receiveResult so home reacts as if the load had returned.
        Activity loading = TestApp.launch(load);
        TestApp.waitUntil(loading::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(loading).getResultCode());
        shadowOf(home).receiveResult(load, Activity.RESULT_OK, null);

        // After the result, home shows offset 20 along with that day's meals.
        assertEquals(day("EEEE, MMMM d", 20), text(home, R.id.date_label));
        assertEquals("Spinach and feta omelette / Breakfast\nApple with peanut butter / Morning snack\nSalmon with rice and broccoli / Lunch\n"
                + "Yogurt with honey / Afternoon snack\nGrilled chicken salad / Dinner\n", ManageFlow.rows(home));
    }

    @Test
    public void afterThePlansEndPlanExpiredOffersANewPlan() throws Exception {
        // A two-week plan that ended a week ago.
        ManageFlow.logIn(ManageFlow.withChallenge(-20));
        // Launches the PlanExpiredActivity intent that was started after the login.
        PlanExpiredActivity expired = TestApp.launch(ManageFlow.started(PlanExpiredActivity.class));

        // Checks only the end of the screen text: the message, the plan's name, its answers, its
        // start date 20 days back, the goal and the button.
        String shown = TestApp.screenText(expired);
        assertTrue(shown, shown.endsWith("Your plan has ended. Start a new one below.\nTwo-Week Challenge\nMeal Type\nOn the Go\n"
                + "Start Date\n" + day("MMMM d, y", -20) + "\nRun a 5k\nStart a new plan\n"));
        // The new-plan button must open the plan selector.
        ManageFlow.withText(expired.getWindow().getDecorView(), "Start a new plan").performClick();
        assertEquals(PlanSelectorActivity.class.getName(), TestApp.nextStartedActivity().getComponent().getClassName());
    }
}
