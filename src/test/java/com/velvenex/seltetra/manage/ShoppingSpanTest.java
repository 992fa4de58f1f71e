/*
 * Checks the shopping tab for a week that starts 20 days out, past the days stored at login,
 * against the fake service. The test steps the tab's date picker forward 20 days, asks for that
 * week and waits for the detail page. It then compares the list rows with GetShoppingList's items
 * for the same range, and the first item's meal rows with counts worked out from GetMealPlan for
 * those seven days. Finally it opens one meal row and checks that the meal screen shows that meal.
 */
package com.velvenex.seltetra.manage;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.seltetra.R;
import com.velvenex.seltetra.TabShadows;
import com.velvenex.seltetra.TestApp;
import com.velvenex.seltetra.activities.ManagePlanActivity;
import com.velvenex.seltetra.activities.manage.MealActivity;
import com.velvenex.seltetra.activities.manage.shoppinglist.ShoppingListTabActivity;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.MealPlan;
import com.velvenex.seltetra.utils.ConverterHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The shopping tab after a login, for a week past the 14 meal days that the login stored. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.RealTabActivity.class, TabShadows.RealTabHost.class,
        TabShadows.RealTabSpec.class, TabShadows.TabActivityManager.class})
public class ShoppingSpanTest {
    @Test
    public void weekPastTheStoredDaysHasTheServicesListAndMeals() throws Exception {
        TestApp.reset();
        ManagePlanActivity manage = ManageFlow.logIn(ManageFlow.withWeightGoal());
        // Index 2 is the shopping tab; selecting it creates the activity that the local activity
        // manager then returns.
        manage.getTabHost().setCurrentTab(2);
        ShoppingListTabActivity shop = (ShoppingListTabActivity) manage.getLocalActivityManager().getActivity(ManagePlanActivity.SHOPPING_TAG);
        // Confirms that day 20 is not stored locally, so the week's data has to come from the
        // service.
        assertNull(MealPlan.mealPlanForDate(TestApp.day(20)));
        for (int i = 0; i < 20; i++) shop.findViewById(R.id.date_day).findViewById(R.id.vp_increment).performClick();
        shop.findViewById(R.id.bt_thisWeek).performClick();
        ViewFlipper pages = shop.findViewById(R.id.vf_flip);
        // The flipper moves to page 1 once the week's list has loaded.
        TestApp.waitUntil(() -> pages.getDisplayedChild() == 1);

        // Asks the fake service directly for the same profile, start date and seven days, to get
        // the expected items.
        JSONArray items = TestApp.post("ShoppingList.svc/json/GetShoppingList", "entryId", 1008, "cultureId", 1, "profileId",
                AppModel.getProfileId(), "startingDate", ConverterHelper.dateStringFromDate(TestApp.day(20)), "numDays", 7).getJSONArray("ShoppingItems");
        ListView list = shop.findViewById(R.id.lv_shoppingListDetail);
        StringBuilder expected = new StringBuilder(), shown = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            expected.append(items.getJSONObject(i).getString("ItemName")).append('|');
            // Item i sits at adapter position i + 1, after the row at position 0.
            shown.append(((TextView) list.getAdapter().getView(i + 1, null, list).findViewById(R.id.item_title)).getText()).append('|');
        }
        assertEquals(expected.toString(), shown.toString());
        // The page's count must equal the number of items the service returned.
        assertEquals(Integer.toString(items.length()), ((TextView) pages.getCurrentView().findViewById(R.id.items_to_purchase_count)).getText().toString());

        // The first item's meals as the service plans that week, each with its count.
        JSONArray days = TestApp.post("Meals.svc/json/GetMealPlan", "StartingDay", ConverterHelper.dateStringFromDate(TestApp.day(20)),
                "ProfileId", AppModel.getProfileId(), "NumDays", 7).getJSONArray("MealPlanDays");
        // For each meal id of the first item, counts how often it appears over the week and keeps
        // its title, building "N time(s) this week|title"; a meal planned on two days gives "2
        // times this week|" plus its title.
        JSONArray mealIds = items.getJSONObject(0).getJSONArray("MealIds");
        // Sets make the comparison ignore row order and fold identical entries together.
        TreeSet<String> want = new TreeSet<String>(), got = new TreeSet<String>();
        for (int m = 0; m < mealIds.length(); m++) {
            int times = 0;
            String title = null;
            for (int d = 0; d < days.length(); d++) {
                JSONArray meals = days.getJSONObject(d).getJSONArray("Meals");
                for (int k = 0; k < meals.length(); k++) {
                    JSONObject meal = meals.getJSONObject(k);
                    if (meal.getInt("id") == mealIds.getInt(m)) {
                        times++;
                        title = meal.getString("Title");
                    }
                }
            }
            want.add(times + (times == 1 ? " time" : " times") + " this week|" + title);
        }
        // Tapping the first item's arrow opens the meals that use that item.
        list.getAdapter().getView(1, null, list).findViewById(R.id.arrow).performClick();
        ListView meals = shop.findViewById(R.id.lv_shoppingListMealList);
        // Skips the first and last adapter rows so only meal rows are read, and collapses runs of
        // whitespace in each title to one space before comparing.
        for (int r = 1; r < meals.getAdapter().getCount() - 1; r++) {
            View row = meals.getAdapter().getView(r, null, meals);
            got.add(((TextView) row.findViewById(R.id.tv_title)).getText().toString().trim().replaceAll("\\s+", " ") + "|"
                    + ((TextView) row.findViewById(R.id.item_one_liner)).getText());
        }
        assertEquals(want, got);

        View first = meals.getAdapter().getView(1, null, meals);
        // The row's one-liner is the meal name that the opened meal screen must show.
        first.performClick();
        MealActivity meal = TestApp.launch(ManageFlow.started(MealActivity.class));
        assertEquals(((TextView) first.findViewById(R.id.item_one_liner)).getText().toString(), ManageFlow.text(meal, R.id.tv_meal_name));
    }
}
