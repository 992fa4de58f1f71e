/*
 * Feeds DataProvider.setupPlanData hand-built plan replies and reads back what it stored, after
 * setUp resets the app and sets a plan in AppModel. The first test stores two meal days. It checks
 * the user's calorie level and dates, and that each day's meals come back ordered by meal time.
 * The second sends a day that is not an object, then checks that the database transaction is
 * closed and none of the plan was kept. It also checks the transaction is closed when syncUserData
 * gets the same reply.
 */
package com.velvenex.seltetra.app;

import com.velvenex.seltetra.TestApp;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.Meal;
import com.velvenex.seltetra.models.MealPlan;
import com.velvenex.seltetra.models.UserData;
import com.velvenex.seltetra.models.enums.Plan;
import com.velvenex.seltetra.utils.ConverterHelper;
import com.velvenex.seltetra.utils.DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** A plan reply with two meal days, stored by setupPlanData and read back day by day. */
@RunWith(RobolectricTestRunner.class)
public class DataProviderPlanTest {
    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        AppModel.getInstance().setPlan(Plan.SPECIAL_K_CHALLENGE);
    }

    @Test
    public void twoDayPlanIsStoredAndReadBackByDate() {
        // The dates start at midnight, so the stored dates equal the ones parsed back.
        Calendar day = ConverterHelper.setDateToMidnight(Calendar.getInstance());
        Date first = day.getTime();
        day.add(Calendar.DATE, 1);
        Date second = day.getTime();
        // The end date is 13 days after the first day, a 14-day span with meals on only the first
        // two.
        day.add(Calendar.DATE, 12);
        // The plan's own dates use zero-padded MM/dd/yyyy, while each day's CalendarDate uses
        // unpadded M/d/yyyy.
        SimpleDateFormat web = new SimpleDateFormat("MM/dd/yyyy"), calendar = new SimpleDateFormat("M/d/yyyy");
        // As GetMealPlan and the plan-creating calls send it (ResultPackets): meals in any order.
        String reply = "{\"CaloriesLevel\":1400,\"StartDate\":\"" + web.format(first) + "\",\"EndDate\":\"" + web.format(day.getTime())
                + "\",\"MealPlanDays\":[{\"CalendarDate\":\"" + calendar.format(first) + "\",\"Meals\":["
                + meal(12, "Berry Oats", 1) + "," + meal(31, "Bean Soup", 3) + "," + meal(20, "Apple Crisp", 2) + "]},"
                + "{\"CalendarDate\":\"" + calendar.format(second) + "\",\"Meals\":[" + meal(40, "Veg Wrap", 3) + ","
                + meal(12, "Berry Oats", 1) + "]}]}";

        DataProvider.setupPlanData(reply);

        UserData user = AppModel.getInstance().getUserData();
        assertEquals(1400, user.getCaloriesLevel());
        assertEquals(first, user.getStartDate());
        assertEquals(day.getTime(), user.getEndDate());
        // Meals sent in the order 1, 3, 2 come back ordered by meal time; calories are id times
        // ten plus time, so Apple Crisp gives 20*10+2 = 202.
        assertEquals("[Berry Oats 1 121 Oats, Apple Crisp 2 202 Oats, Bean Soup 3 313 Oats]", meals(DataProvider.mealPlanForDate(first)));
        assertEquals("[Berry Oats 1 121 Oats, Veg Wrap 3 403 Oats]", meals(DataProvider.mealPlanForDate(second)));
        // The end date has no meal day, so no plan is returned for it.
        assertNull(DataProvider.mealPlanForDate(day.getTime()));
    }

    @Test
    public void aDayThatFailsToParseEndsTheTransaction() throws Exception {
        // The second entry in MealPlanDays is a bare string, which cannot be read as a day.
        String reply = "{\"CaloriesLevel\":1400,\"StartDate\":\"01/06/2025\",\"EndDate\":\"01/19/2025\",\"MealPlanDays\":["
                + "{\"CalendarDate\":\"1/6/2025\",\"Meals\":[" + meal(12, "Berry Oats", 1) + "]},\"1/7/2025\"]}";
        DataProvider.setupPlanData(reply);
        // The parse failure must not leave the database transaction open.
        assertFalse(DatabaseHelper.getInstance().getDb().inTransaction());
        assertNull(DataProvider.mealPlanForDate(new SimpleDateFormat("M/d/yyyy").parse("1/6/2025"))); // the days go together

        try {
            // The same broken plan inside a login-style reply; only the transaction state
            // afterwards is checked.
            DataProvider.syncUserData(new JSONObject("{\"MealPlan\":" + reply + "}"));
        } catch (JSONException e) {
            // LoginBaseActivity drops the reply
        }
        assertFalse(DatabaseHelper.getInstance().getDb().inTransaction());
    }

    private static String meals(MealPlan plan) {
        ArrayList<String> list = new ArrayList<String>();
        for (Meal m : plan.getMeals()) {
            // Each meal is summed up as title, meal time, calories and its first shopping item.
            list.add(m.getTitle() + " " + m.getMealTimeId() + " " + m.getKCal() + " " + m.getOrderedRelatedShoppingItems().get(0).getTitle());
        }
        return list.toString();
    }

    /**
     * Builds one meal object; its calories are id*10+time, so meal(31, ..., 3) gives 313, and its
     * only ingredient, Oats, has id 500+id.
     */
    private static String meal(int id, String title, int time) {
        return "{\"id\":" + id + ",\"Title\":\"" + title + "\",\"TotalCalories\":" + (id * 10 + time) + ",\"MealTimeId\":" + time
                + ",\"MealTimeTitle\":\"Time " + time + "\",\"DietPlanItem\":\"Time " + time + "\",\"DietPlanItemsId\":" + time
                + ",\"MealIntakeId\":" + time + ",\"MealTypeId\":2,\"SwapTag\":\"T" + time + "\",\"Recipe\":\"Mix.\",\"IsOnlySelteTra\":true,"
                + "\"Ingredients\":[{\"Id\":" + (500 + id) + ",\"ItemName\":\"Oats\",\"UnitQuantity\":2,\"Unit\":\"cup\","
                + "\"IngredientSelteTraProductDetailPageUrl\":\"\",\"IngredientSelteTraProductDescription\":\"\"}]}";
    }
}
