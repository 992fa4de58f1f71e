/*
 * Tests the plan calls of DataProvider: creating each plan, fetching more meal days, swapping a
 * meal, building the shopping list and writing journals. The long test loops over every plan. It
 * resets state, makes a logged-in account, answers the steps that plan needs and creates it. It
 * then checks the dates and stored days, fetches a further week and logs in again to see the
 * answers restored. Calorie levels are collected across the loop and compared at the end. setUp
 * loads content after each reset, because the plan answers look up activity type 2.
 */
package com.velvenex.seltetra.data;

import com.velvenex.seltetra.models.ActivityType;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.DailyProgress;
import com.velvenex.seltetra.models.Meal;
import com.velvenex.seltetra.models.MealPlan;
import com.velvenex.seltetra.models.ShoppingItem;
import com.velvenex.seltetra.models.SwapMeal;
import com.velvenex.seltetra.models.UserData;
import com.velvenex.seltetra.models.enums.MealType;
import com.velvenex.seltetra.models.enums.Plan;
import com.velvenex.seltetra.models.enums.Step;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.velvenex.seltetra.TestApp.call;
import static com.velvenex.seltetra.TestApp.day;
import static com.velvenex.seltetra.TestApp.reset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Plans, meal days, meals, swaps, the shopping list and journals through DataProvider. */
@RunWith(RobolectricTestRunner.class)
public class ServicePlanTest extends ServiceCalls {
    @Before
    public void setUp() throws Exception {
        reset();
        // Content is loaded after reset because ActivityType.getById(2) below needs the stored
        // activity types.
        loadContent();
    }

    @Test
    public void eachPlanCreatedFetchedAndReadBackAtLogin() throws Exception {
        // The birthday is 40 years and 10 days before today, so the age sent is 40 on any day the
        // test runs.
        Calendar birth = Calendar.getInstance();
        birth.setTime(day(-10));
        birth.add(Calendar.YEAR, -40);
        Map<Plan, Integer> calories = new HashMap<Plan, Integer>();
        for (Plan plan : DataProvider.getPlans()) {
            // Each plan starts from a cleared state, so answers from the previous plan cannot leak
            // into this one.
            reset();
            String email = register();
            logIn(email);
            AppModel.getInstance().setPlan(plan);
            Step.MEAL_TYPE.setActualAnswer(MealType.FOODIE);
            // The challenge starts two days from today and the other plans start today; either way
            // the date is checked against the stored start date.
            Date start = plan == Plan.SPECIAL_K_CHALLENGE ? day(2) : day(0);
            // The challenge needs only a start date, while the other plans need the body data the
            // calorie level is worked out from.
            if (plan == Plan.SPECIAL_K_CHALLENGE) {
                Step.START_DATE.setActualAnswer(start);
            } else {
                Step.CURRENT_WEIGHT.setActualAnswer(180);
                Step.HEIGHT.setActualAnswer(66);
                Step.GENDER.setActualAnswer("F");
                Step.BIRTHDAY.setActualAnswer(birth.getTime());
                Step.ACTIVITY_LEVEL.setActualAnswer(ActivityType.getById(2));
            }
            if (plan == Plan.WEIGHT_GOAL) {
                Step.TARGET_WEIGHT_LOSS.setActualAnswer(10);
            } else if (plan == Plan.SPECIAL_EVENT) {
                Step.EVENT.setActualAnswer("2");
                Step.EVENT_DATE.setActualAnswer(day(30));
            }
            // PersonalizePlanActivity's handler
            DataProvider.setupPlanData(json(call(h -> DataProvider.createPlan(plan, h))));
            // Plan lengths in days. The special event runs from today to the event on day 30,
            // which is 31 days counting both ends.
            int days = plan == Plan.SPECIAL_K_CHALLENGE ? 14 : plan == Plan.WEIGHT_GOAL ? 35 : plan == Plan.SPECIAL_EVENT ? 31 : 28;
            UserData user = AppModel.getInstance().getUserData();
            assertEquals(plan.name(), start, user.getStartDate());
            // The end date is inclusive: a challenge starting on day 2 lasts 14 days and ends on
            // day 15.
            assertEquals(plan.name(), after(start, days - 1), user.getEndDate());
            calories.put(plan, user.getCaloriesLevel());
            // The creation reply holds 14 meal days, from start through start+13, so start+14 is
            // still missing locally.
            assertEquals(5, DataProvider.mealPlanForDate(start).getMeals().size());
            assertNotNull(DataProvider.mealPlanForDate(after(start, 13)));
            assertNull(DataProvider.mealPlanForDate(after(start, 14)));

            // LoadingActivity fetches a week of meal days
            DataProvider.setupPlanData(json(call(h -> DataProvider.getMealPlanWorkerThread(h, after(start, 14), 7).start())));
            assertEquals(plan.name(), days > 14, DataProvider.mealPlanForDate(after(start, 14)) != null);
            assertEquals(days > 20, DataProvider.mealPlanForDate(after(start, 20)) != null);
            assertNull(DataProvider.mealPlanForDate(after(start, 21)));

            // A new login brings the plan and its answers back
            reset();
            assertFalse(Step.MEAL_TYPE.isAnswered());
            logIn(email);
            assertEquals(plan, AppModel.getInstance().getPlan());
            assertEquals(MealType.FOODIE, Step.MEAL_TYPE.getActualAnswer());
            assertEquals(start, AppModel.getInstance().getUserData().getStartDate());
            if (plan == Plan.SPECIAL_K_CHALLENGE) {
                assertEquals(start, Step.START_DATE.getActualAnswer());
            } else {
                assertEquals(180, Step.CURRENT_WEIGHT.getActualAnswer());
                assertEquals(birth.getTime(), Step.BIRTHDAY.getActualAnswer());
                assertEquals(2, ((ActivityType) Step.ACTIVITY_LEVEL.getActualAnswer()).getId());
            }
            if (plan == Plan.WEIGHT_GOAL) {
                assertEquals(10, Step.TARGET_WEIGHT_LOSS.getActualAnswer());
            } else if (plan == Plan.SPECIAL_EVENT) {
                assertEquals(day(30), Step.EVENT_DATE.getActualAnswer());
            }
        }
        // The challenge uses a fixed 1200; the weight goal must be below maintaining, and the
        // special event must equal the weight goal.
        assertEquals(1200, (int) calories.get(Plan.SPECIAL_K_CHALLENGE));
        assertTrue(calories.get(Plan.WEIGHT_GOAL) < calories.get(Plan.MAINTAIN_WEIGHT));
        assertEquals(calories.get(Plan.WEIGHT_GOAL), calories.get(Plan.SPECIAL_EVENT));
    }

    @Test
    public void mealDetailSwapCandidatesAndSwap() throws Exception {
        accountWithChallenge(MealType.ON_THE_GO, day(0));
        MealPlan today = DataProvider.mealPlanForDate(day(0));
        Meal lunch = null;
        // Takes the meal with meal time 3, the lunch slot; if several match, the last one is used.
        for (Meal meal : today.getMeals()) if (meal.getMealTimeId() == 3) lunch = meal;
        final Meal old = lunch;

        // SwapMealActivity's candidates: the meal time's tag and the plan's meal type, without the meal itself
        JSONArray json = ok(call(h -> DataProvider.getSwapMeals(h, old.getMealTypeId(), old.getMealTimeId(), old.getSwapTag())))
                .getJSONArray("meals");
        Set<Integer> ids = new HashSet<Integer>();
        List<SwapMeal> candidates = new ArrayList<SwapMeal>();
        for (int i = 0; i < json.length(); i++) {
            SwapMeal m = SwapMeal.fromJson(json.getJSONObject(i));
            ids.add(m.getId());
            // Only the current meal is left out of the candidates; every returned id still goes
            // into the set checked next.
            if (m.getId() != old.getMealId()) candidates.add(m);
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(301, 302, 305, 306)), ids);
        SwapMeal pick = candidates.get(0);

        // MealActivity renames the detail's keys for Meal.fromJSON
        String detail = json(call(h -> DataProvider.getMealDetail(h, pick.getId(), old.getMealTypeId(), old.getMealTimeId())));
        // The renames are text replacements over the whole string, so matching keys inside nested
        // ingredient objects change too.
        detail = detail.replace("MealId", "id").replace("MealTitle", "Title").replace("CaloriesCount", "TotalCalories")
                .replace("Name", "ItemName").replace("Quantity", "UnitQuantity");
        Meal meal = Meal.fromJSON(new JSONObject(detail));
        assertEquals(pick.getTitle(), meal.getTitle());
        assertTrue(meal.getKCal() > 0);

        // The swap names the old and new meal, the diet plan item and the day.
        ok(call(h -> DataProvider.swapMeals(h, old.getMealId(), pick.getId(), old.getDietPlanItemId(), today.getDate())));
        // SwapMealActivity's getMealsHandler reloads the day
        JSONArray days = ok(call(h -> DataProvider.getMealPlan(h, today.getDate(), 1))).getJSONArray("MealPlanDays");
        assertEquals(1, days.length());
        MealPlan swapped = MealPlan.fromJSON(days.getJSONObject(0));
        for (Meal m : swapped.getMeals()) {
            // Only the lunch slot is checked; it must now hold the chosen meal.
            if (m.getMealTimeId() == 3) assertEquals(pick.getId(), m.getMealId());
        }
        // a breakfast cannot replace the lunch
        assertNotEquals(1, call(h -> DataProvider.swapMeals(h, pick.getId(), 101, old.getDietPlanItemId(), today.getDate())).what);
    }

    @Test
    public void shoppingListTotalsTheDaysAsked() throws Exception {
        accountWithChallenge(MealType.VEGETARIAN, day(0));
        Map<Integer, Integer> expected = new HashMap<Integer, Integer>();
        // Three days starting tomorrow are fetched, the same range the shopping list is asked for
        // below.
        JSONArray days = ok(call(h -> DataProvider.getMealPlan(h, day(1), 3))).getJSONArray("MealPlanDays");
        assertEquals(3, days.length());
        for (int d = 0; d < days.length(); d++) {
            JSONArray meals = days.getJSONObject(d).getJSONArray("Meals");
            for (int m = 0; m < meals.length(); m++) {
                JSONArray items = meals.getJSONObject(m).getJSONArray("Ingredients");
                for (int i = 0; i < items.length(); i++) {
                    // Quantities are summed per ingredient id over every meal of the three days;
                    // an ingredient used once with 2 and once with 1 is expected to total 3.
                    expected.merge(items.getJSONObject(i).getInt("Id"), items.getJSONObject(i).getInt("UnitQuantity"), Integer::sum);
                }
            }
        }
        // The number of days is passed as the string "3".
        JSONArray items = ok(call(h -> DataProvider.getShoppingList(h, day(1), "3"))).getJSONArray("ShoppingItems");
        Map<Integer, Integer> totals = new HashMap<Integer, Integer>();
        for (int i = 0; i < items.length(); i++) {
            ShoppingItem item = ShoppingItem.fromJSON(items.getJSONObject(i));
            assertFalse(item.getTitle().isEmpty());
            // The quantity is read from the raw JSON, and the id from getId() is cast to int so
            // the keys match the expected map.
            totals.put((int) item.getId(), items.getJSONObject(i).getInt("UnitQuantity"));
        }
        assertEquals(expected, totals);
    }

    @Test
    public void journalWrittenReadBackAndPlanProgress() throws Exception {
        // Journals need only a logged-in account, with no plan created.
        logIn(register());
        // ProgressTabActivity's saveHandler reads the week's averages
        JSONObject first = ok(call(h -> DataProvider.updateJournal(h, day(-1), 180, 4, 2)));
        assertEquals(4, first.optInt(DailyProgress.JSON_GEN_MOOD));
        // The averages now cover both days: feeling (4+2)/2 = 3, and activity (2+3)/2 = 2.5, which
        // is reported as 3.
        JSONObject second = ok(call(h -> DataProvider.updateJournal(h, day(0), 177, 2, 3)));
        assertEquals(3, second.optInt(DailyProgress.JSON_GEN_MOOD));
        assertEquals(3, second.optInt(DailyProgress.JSON_GEN_ACT));

        // ProgressPortraitFragment's journalsHandler stores the range
        JSONArray journals = new JSONArray(json(call(h -> DataProvider.getJournalsForRange(h, day(-6), day(0)))));
        // Both journals, yesterday and today, fall within the seven days from day -6 to today.
        assertEquals(2, journals.length());
        for (int i = 0; i < journals.length(); i++) DailyProgress.fromJSON(journals.getJSONObject(i)).save();
        DailyProgress today = DataProvider.dailyProgressForDate(day(0));
        assertEquals(177, today.getWeight());
        assertEquals(2, today.getFeeling());
        assertEquals(3, today.getActivity());
        assertEquals(3, today.getAvgFeeling());
        // The last weigh-in is today's 177, not yesterday's 180.
        assertEquals(177, (int) DataProvider.getLastWeighIn());

        JSONObject progress = ok(call(h -> DataProvider.getPlanProgress(h, day(0))));
        assertEquals(3, progress.getInt(DailyProgress.JSON_GEN_PROG));
        assertEquals(3, progress.getInt(DailyProgress.JSON_GEN_MOOD));
        assertEquals(2, progress.getJSONArray("Journals").length());
    }

    /**
     * Adds calendar days and keeps the time of day of start, so the result compares equal to the
     * stored dates.
     */
    private static Date after(Date start, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(start);
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }
}
