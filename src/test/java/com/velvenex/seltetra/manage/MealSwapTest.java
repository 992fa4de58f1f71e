/*
 * Robolectric tests for a meal's detail screen and for swapping a meal. Each begins from a home
 * day view reached through a ManageFlow login, or from a MealActivity launched directly. openMeal
 * taps a row in home's list, records the request code of the MealActivity start and launches that
 * intent; the swap test later uses mealRequest to hand home its result by hand. Results pass up
 * the chain one step at a time (candidate meal, swap screen, old meal screen, home) through
 * receiveResult or onActivityResult. Other checks reach into SwapMealActivity's private handler
 * and the database, and compare home's list with the service's GetMealPlan reply after a swap.
 */
package com.velvenex.seltetra.manage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Spanned;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.seltetra.R;
import com.velvenex.seltetra.TabShadows;
import com.velvenex.seltetra.TestApp;
import com.velvenex.seltetra.activities.manage.HomeActivity;
import com.velvenex.seltetra.activities.manage.MealActivity;
import com.velvenex.seltetra.activities.manage.SwapMealActivity;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.CallResult;
import com.velvenex.seltetra.models.Meal;
import com.velvenex.seltetra.utils.ClickSpan;
import com.velvenex.seltetra.utils.ConverterHelper;
import com.velvenex.seltetra.utils.DatabaseHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static com.velvenex.seltetra.manage.ManageFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3 (meal detail) and job 4 (swap), opened from the home day view. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.RealTabActivity.class, TabShadows.RealTabHost.class,
        TabShadows.RealTabSpec.class, TabShadows.TabActivityManager.class})
public class MealSwapTest {
    // Home day view of the current test; openMeal reads its list, so a test must set it before
    // calling openMeal.
    private HomeActivity home;
    // Request code of the MealActivity start recorded by the latest openMeal, reused to deliver
    // home's result by hand.
    private int mealRequest;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    /** Taps the day's meal row and opens the meal's screen. */
    private MealActivity openMeal(int position) {
        // Builds the row view at the position and clicks it, which starts MealActivity for a
        // result from home.
        home.getListAdapter().getView(position, null, home.getListView()).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        mealRequest = request.requestCode;
        return TestApp.launch(request.intent);
    }

    // Returns the HTML that was last loaded with loadDataWithBaseURL into the WebView with the
    // given id.
    private static String page(Activity screen, int id) {
        return shadowOf((WebView) screen.findViewById(id)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void mealDetailShowsItsPages() throws Exception {
        // A challenge plan that starts today; row 0 is its cereal breakfast.
        home = ManageFlow.home(ManageFlow.logIn(ManageFlow.withChallenge(0)));
        MealActivity meal = openMeal(0);

        assertEquals("Breakfast", text(meal, R.id.tv_titleBar));
        assertEquals("Cereal with berries and milk", text(meal, R.id.tv_meal_name));
        assertEquals("285 kcal.", text(meal, R.id.tv_meal_cal));
        assertEquals(R.drawable.tmp_load, shadowOf(((ImageView) meal.findViewById(R.id.iv_meal)).getDrawable()).getCreatedFromResId());
        // The ingredients button flips the meal screen to its second page (index 1), whose
        // WebViews hold the ingredient list and the preparation steps.
        meal.findViewById(R.id.ingredientsBtn).performClick();
        assertEquals(1, ((ViewFlipper) meal.findViewById(R.id.meal_flipper)).getDisplayedChild());
        assertTrue(page(meal, R.id.ll_ingredients), page(meal, R.id.ll_ingredients).contains("Crisp rice cereal</li>"));
        assertTrue(page(meal, R.id.ll_prepare), page(meal, R.id.ll_prepare).contains("Pour the cereal into a bowl"));
        // For a loaded meal, the options menu must offer the swap item.
        RoboMenu menu = new RoboMenu(meal);
        assertTrue(meal.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.it_swap_meal));

        // A meal of the brand's products only: its description and the nutrition link.
        MealActivity bar = openMeal(1);
        // The snack bar's name and calories appear in the _sk and cal2 views, not in the views
        // used for the breakfast.
        assertEquals("Snack bar", text(bar, R.id.tv_meal_name_sk));
        assertEquals("90 kcal.", text(bar, R.id.tv_meal_cal2));
        assertTrue(page(bar, R.id.ll_description_sk).contains("A crunchy snack bar with 90 calories."));
        TextView link = bar.findViewById(R.id.tv_link);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickSpan.class)[0].onClick(link);
        assertEquals("http://www.brand-site.example/products/snack-bar", TestApp.nextStartedActivity().getDataString());
    }

    /** The meal fails to load and the user cancels: swap and select do nothing. */
    @Test
    public void mealThatDidNotLoadHasNothingToSwap() throws Exception {
        // Meal id 9999 has no stored meal, so loading fails; the test waits for the progress
        // dialog to give way to the error dialog, then cancels it.
        MealActivity meal = TestApp.launch(MealActivity.intentWithContext(RuntimeEnvironment.getApplication(), 9999, 0, 0L));
        TestApp.waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // With no meal loaded, neither menu item may start an activity or finish the screen.
        meal.onOptionsItemSelected(new RoboMenuItem(R.id.it_swap_meal));
        meal.onOptionsItemSelected(new RoboMenuItem(R.id.select_meal));
        assertNull(shadowOf(meal).getNextStartedActivity());
        assertFalse(meal.isFinishing());
    }

    /** A downloaded plan day that cannot be read is not kept, and the database is left usable. */
    @Test
    public void unreadablePlanDayIsNotKept() throws Exception {
        // Row 4 is the dinner; the swap item on its meal screen starts SwapMealActivity.
        home = ManageFlow.home(ManageFlow.logIn(ManageFlow.withWeightGoal()));
        openMeal(4).onOptionsItemSelected(new RoboMenuItem(R.id.it_swap_meal));
        SwapMealActivity swap = TestApp.launch(TestApp.nextStartedActivity());
        // Waiting for the header that starts with "3 " makes sure the swap screen's own load is
        // done before the test injects a reply.
        TestApp.waitUntil(() -> text(swap, R.id.tv_headerTitle).startsWith("3 "));
        // Reads the private handler by name and builds a message whose JSON day has a CalendarDate
        // but no Meals list.
        Handler days = ReflectionHelpers.getField(swap, "getMealsHandler");
        Message reply = Message.obtain(days, 1);
        reply.getData().putString(CallResult.MESSAGE_JSON, "{\"MealPlanDays\": [{\"CalendarDate\": \"1/2/2030\"}]}");
        // Calls handleMessage directly, so the reply is processed at once on the test thread.
        days.handleMessage(reply);
        // An open transaction would mean the failed save left the database part-way through a
        // transaction.
        assertFalse(DatabaseHelper.getInstance().getDb().inTransaction());
    }

    @Test
    public void swappingDinnerChangesTheServiceAndHome() throws Exception {
        home = ManageFlow.home(ManageFlow.logIn(ManageFlow.withWeightGoal()));
        // Lentil soup, no longer stored as a dinner, comes from GetMealDetail.
        Meal.getByMealIdAndMealTime(303, 5).delete();
        // Before the swap, row 4 is the grilled chicken salad dinner.
        MealActivity meal = openMeal(4);
        assertEquals("Dinner", text(meal, R.id.tv_titleBar));
        assertEquals("Grilled chicken salad", text(meal, R.id.tv_meal_name));
        meal.onOptionsItemSelected(new RoboMenuItem(R.id.it_swap_meal));
        Intent swapIntent = TestApp.nextStartedActivity();
        SwapMealActivity swap = TestApp.launch(swapIntent);

        // Before any search there are 3 dinner candidates.
        TestApp.waitUntil(() -> text(swap, R.id.tv_headerTitle).startsWith("3 "));
        assertEquals("3 items available for Dinner", text(swap, R.id.tv_headerTitle));
        ((EditText) swap.findViewById(R.id.et_search)).setText("SOUP");
        TestApp.waitUntil(() -> text(swap, R.id.tv_headerTitle).startsWith("1 "));
        assertEquals("1 items found for \"SOUP\"", text(swap, R.id.tv_headerTitle));

        ((ListView) swap.findViewById(R.id.lv_filter_meal)).performItemClick(null, 1, 0);
        Intent selectIntent = TestApp.nextStartedActivity();
        MealActivity candidate = TestApp.launch(selectIntent);
        // The name fills in only once the candidate's detail has loaded; lentil soup comes from
        // the service because its stored dinner row was deleted.
        TestApp.waitUntil(() -> text(candidate, R.id.tv_meal_name).length() > 0);
        assertEquals("Lentil soup", text(candidate, R.id.tv_meal_name));
        assertEquals("310 kcal.", text(candidate, R.id.tv_meal_cal));
        // Selecting sets the candidate's result, which is then passed up by hand to the swap
        // screen.
        candidate.onOptionsItemSelected(new RoboMenuItem(R.id.select_meal));
        shadowOf(swap).receiveResult(selectIntent, Activity.RESULT_OK, shadowOf(candidate).getResultIntent());
        // The swap screen finishes with RESULT_OK once it has applied the chosen meal.
        TestApp.waitUntil(swap::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(swap).getResultCode());
        shadowOf(meal).receiveResult(swapIntent, Activity.RESULT_OK, null);
        // An OK result from the swap closes the old meal screen.
        assertTrue(meal.isFinishing());
        // Robolectric keys requests by intent filter, so the swap's MealActivity request replaced home's.
        ReflectionHelpers.callInstanceMethod(Activity.class, home, "onActivityResult", ClassParameter.from(int.class, mealRequest),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));

        // Home's day now has lentil soup as dinner, and the service's plan for today agrees at
        // meal index 4.
        assertEquals("Spinach and feta omelette / Breakfast\nCarrot sticks with hummus / Morning snack\n"
                + "Salmon with rice and broccoli / Lunch\nApple with peanut butter / Afternoon snack\nLentil soup / Dinner\n", ManageFlow.rows(home));
        JSONObject day = TestApp.post("Meals.svc/json/GetMealPlan", "StartingDay", ConverterHelper.dateStringFromDate(TestApp.day(0)),
                "ProfileId", AppModel.getProfileId(), "NumDays", 1).getJSONArray("MealPlanDays").getJSONObject(0);
        assertEquals("Lentil soup", day.getJSONArray("Meals").getJSONObject(4).getString("Title"));
    }
}
