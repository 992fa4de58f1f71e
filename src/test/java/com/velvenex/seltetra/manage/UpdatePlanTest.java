/*
 * Tests the plan summary and the editing of a plan's answers; before each test setUp resets the
 * app and logs into a new weight-goal account. chooseMealType opens the dialog for the meal-type
 * row in UpdatePlanActivity, ticks the radio button beside the chosen label and confirms. One test
 * saves the edit, then checks edit mode, the local answer, today's stored plan and the answer the
 * service returns at login. The other backs out and checks that the old answer is kept.
 */
package com.velvenex.seltetra.manage;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.seltetra.R;
import com.velvenex.seltetra.TabShadows;
import com.velvenex.seltetra.TestApp;
import com.velvenex.seltetra.activities.ManagePlanActivity;
import com.velvenex.seltetra.activities.manage.HomeActivity;
import com.velvenex.seltetra.activities.manage.PlanSummaryActivity;
import com.velvenex.seltetra.activities.manage.UpdatePlanActivity;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.enums.Step;
import com.velvenex.seltetra.utils.CryptHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 5: the plan summary and editing the plan's answers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.RealTabActivity.class, TabShadows.RealTabHost.class,
        TabShadows.RealTabSpec.class, TabShadows.TabActivityManager.class})
public class UpdatePlanTest {
    // Email of the test's account, reused to log in to the service again when checking the saved
    // answer.
    private String email;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        email = ManageFlow.withWeightGoal();
        home = ManageFlow.home(ManageFlow.logIn(email));
    }

    /** Picks a meal type for the first row (meal type) in its dialog. */
    private static void chooseMealType(UpdatePlanActivity update, String type) {
        // Row 0 of the update list is the meal type; clicking it opens a choice dialog that may
        // show later, so the helper waits for it.
        ListView list = update.getListView();
        list.getAdapter().getView(0, null, list).performClick();
        TestApp.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Finds the view that shows the type's label and uses its parent row to reach the radio
        // button.
        View row = (View) ManageFlow.withText(dialog.getWindow().getDecorView(), type).getParent();
        row.findViewById(R.id.rb_item).performClick();
        dialog.findViewById(R.id.bt_ok).performClick();
    }

    @Test
    public void summaryEditSavesTheNewAnswers() throws Exception {
        home.onOptionsItemSelected(new RoboMenuItem(R.id.my_plan));
        PlanSummaryActivity summary = ManageFlow.next();
        String shown = TestApp.screenText(summary);
        // The summary's text ends with the plan's answers, with Foodie as the meal type before any
        // edit.
        assertTrue(shown, shown.endsWith("Update your plan\nWeight Goal\nMeal Type\nFoodie\nYour Goal\nLose 10 lbs\nYour Stats\nComplete\n"));
        assertEquals("Feel great", ((TextView) summary.findViewById(R.id.tv_illGainDetail)).getText().toString());

        // Edit opens UpdatePlanActivity and closes the summary.
        summary.onOptionsItemSelected(new RoboMenuItem(R.id.edit_plan));
        UpdatePlanActivity update = ManageFlow.next();
        assertTrue(summary.isFinishing());
        chooseMealType(update, "Vegetarian");
        TestApp.waitUntil(() -> TestApp.screenText(update).contains("Meal Type\nVegetarian\n"));
        // Done saves the answers and returns to ManagePlanActivity, leaving edit mode.
        update.findViewById(R.id.bt_done).performClick();

        assertEquals(ManagePlanActivity.class.getName(), TestApp.nextStartedActivity().getComponent().getClassName());
        assertFalse(AppModel.editMode());
        assertEquals("Vegetarian", Step.MEAL_TYPE.getStringValue());
        // Today's stored plan is refreshed after the edit, and its first meal is now the cereal
        // breakfast.
        assertEquals("Cereal with berries and milk", DataProvider.mealPlanForDate(TestApp.day(0)).getMeals().get(0).getTitle());
        // A fresh service login returns the saved meal type, which shows the edit reached the
        // server.
        assertEquals("3 - vegetarian", TestApp.post("Mobile.svc/json/login", "entryId", 1008, "username", email,
                "password", CryptHelper.encrypt(ManageFlow.PASSWORD, "<common-key>")).getJSONObject("Plan").getString("MealType"));
    }

    @Test
    public void cancelledEditKeepsTheAnswers() {
        home.onOptionsItemSelected(new RoboMenuItem(R.id.manage_plan));
        UpdatePlanActivity update = ManageFlow.next();
        chooseMealType(update, "Vegetarian");
        // Backing out after a choice discards it: edit mode is off and the answer stays Foodie.
        update.onBackPressed();

        assertTrue(update.isFinishing());
        assertFalse(AppModel.editMode());
        assertEquals("Foodie", Step.MEAL_TYPE.getStringValue());
    }
}
