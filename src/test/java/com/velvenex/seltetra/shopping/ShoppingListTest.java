/*
 * Drives the plan's shopping tab end to end under Robolectric, for a newly registered user whose
 * two-week plan starts today. setUp creates the account and the plan through DataProvider, stores
 * the plan, starts from the launcher, and keeps both the plan host and its shopping tab activity.
 * Each test clicks through the tab's ViewFlipper, whose pages 0, 1 and 2 the tests treat as the
 * date picker, the item list and an item's meals. It then checks the screen text against
 * ShoppingList and MealPlan data read back from storage, or against a service reply. Clicks go
 * through click, which idles the main looper afterwards, and screen reads go through text.
 */
package com.velvenex.seltetra.shopping;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.seltetra.R;
import com.velvenex.seltetra.TabShadows;
import com.velvenex.seltetra.TestApp;
import com.velvenex.seltetra.activities.ManagePlanActivity;
import com.velvenex.seltetra.activities.manage.shoppinglist.EditShoppingListActivity;
import com.velvenex.seltetra.activities.manage.shoppinglist.ShoppingListTabActivity;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.CallResult;
import com.velvenex.seltetra.models.Meal;
import com.velvenex.seltetra.models.MealPlan;
import com.velvenex.seltetra.models.ShoppingItem;
import com.velvenex.seltetra.models.ShoppingList;
import com.velvenex.seltetra.models.enums.MealType;
import com.velvenex.seltetra.models.enums.Plan;
import com.velvenex.seltetra.models.enums.Step;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Consumer;

import static com.velvenex.seltetra.TestApp.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shopping tab of a new user's two-week plan that starts today, from the app's launcher on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.RealTabActivity.class, TabShadows.RealTabHost.class,
        TabShadows.RealTabSpec.class, TabShadows.TabActivityManager.class})
public class ShoppingListTest {
    // Host of the tabs; setUp fills it and reopenTab switches its tabs.
    private ManagePlanActivity manage;
    // The shopping tab's activity as the host created it; every helper looks up views in it, so it
    // is only usable once setUp has selected tab 2.
    private ShoppingListTabActivity shop;

    /** Registers and creates the plan as RegisterActivity and PersonalizePlanActivity do, then starts the app. */
    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        AppModel model = AppModel.getInstance();
        // The nanoTime suffix gives each setUp a new address, so registration never meets an
        // account made by an earlier test.
        String email = "shop" + System.nanoTime() + "@example.com";
        // The address also fills both name fields; the reply's JSON carries the ProfileId read
        // below, and call fails the test unless the reply's what is 1.
        Bundle reg = call(h -> DataProvider.registerUser(h, email, email, email, "secret12", false));
        model.setUserLoggedin(true);
        model.getUserData().setProfileId(new JSONObject(reg.getString(CallResult.MESSAGE_JSON)).getInt("ProfileId"));
        model.getUserData().setEmail(email);
        model.getUserData().save();
        // Plan, meal type and start day are set before createPlan runs; day(0) makes the plan
        // start today, which the disabled decrement in the first test relies on.
        model.setPlan(Plan.SPECIAL_K_CHALLENGE);
        Step.MEAL_TYPE.setActualAnswer(MealType.ON_THE_GO);
        Step.START_DATE.setActualAnswer(day(0));
        Bundle plan = call(h -> DataProvider.createPlan(Plan.SPECIAL_K_CHALLENGE, h));
        // The reset flag is raised before the plan's data is stored, so the tab builds its list
        // from this plan.
        model.getUserData().setShoppingListNeedsReset(true);
        DataProvider.setupPlanData(plan.getString(CallResult.MESSAGE_JSON));
        // Meals are shown from the plan's start date; setPlanCreated comes last, once the data it
        // marks is in place.
        model.setCurrentDateForMeals(model.getUserData().getStartDate());
        model.getUserData().setPlanCreated();

        // With the user logged in and the plan created, the first activity started from the
        // launcher is launched as ManagePlanActivity.
        TestApp.startFromLauncher();
        manage = TestApp.launch(TestApp.nextStartedActivity());
        // Tab 2 is selected before the lookup, so the host has made the shopping tab's activity by
        // the time it is asked for by tag.
        manage.getTabHost().setCurrentTab(2);
        shop = (ShoppingListTabActivity) manage.getLocalActivityManager().getActivity(ManagePlanActivity.SHOPPING_TAG);
    }

    @Test
    public void datesGiveTheListOfTheStoredMealDays() throws Exception {
        // A new list opens on the dates page, whose text shows the start date with a minus and a
        // plus after the month and after the day.
        assertEquals(0, page());
        assertTrue(TestApp.screenText(shop).contains(new SimpleDateFormat("MMM\n-\n+\ndd\n-\n+\nyyyy").format(day(0))));
        // The plan starts today: no earlier start day.
        assertFalse(shop.findViewById(R.id.date_day).findViewById(R.id.vp_decrement).isEnabled());
        click(R.id.bt_thisWeek);

        // The week the header shows, today through six days on, as the service totals it.
        assertEquals(1, page());
        // The header spans day(0) through day(6), seven days, the same span the service is asked
        // for below with "7".
        SimpleDateFormat header = new SimpleDateFormat("MMMM dd, yyyy");
        assertEquals(header.format(day(0)) + " - " + header.format(day(6)), text(R.id.tv_headerTitle));
        // The service's own list for that week is the reference; the stored list, read with start
        // day(0) and argument 6 as the other week checks do, must hold the same names in the same
        // order.
        Bundle reply = call(h -> DataProvider.getShoppingList(h, day(0), "7"));
        JSONArray expected = new JSONObject(reply.getString(CallResult.MESSAGE_JSON)).getJSONArray("ShoppingItems");
        List<ShoppingItem> items = ShoppingList.getShoppingList(day(0), 6).getItemsToPurchase();
        assertEquals(expected.length(), items.size());
        for (int i = 0; i < expected.length(); i++) {
            assertEquals(expected.getJSONObject(i).getString("ItemName"), items.get(i).getTitle());
        }
        // The count label shows how many items are left to purchase, and the first row after the
        // list header is the first stored item.
        assertEquals(Integer.toString(items.size()), text(R.id.items_to_purchase_count));
        assertEquals(items.get(0).getTitle(), rowTitle(0));
    }

    @Test
    public void weekListCoversTheLastDayItsHeaderShows() throws Exception {
        // An ingredient of its own on day seven only, stored as SwapMealActivity stores a swap.
        Meal figs = Meal.fromJSON(new JSONObject("{id:990,Title:'Figs',TotalCalories:90,IsOnlySelteTra:false,MealTimeId:1,"
                + "Ingredients:[{Id:990,ItemName:'Dried figs',UnitQuantity:1,IngredientSelteTraProductDetailPageUrl:'',"
                + "IngredientSelteTraProductDescription:''}]}"));
        // The meal is saved before the swap, which takes its id; its one ingredient, Id 990,
        // belongs to no planned meal, so it can only reach the list through day(6).
        figs.save();
        MealPlan last = MealPlan.mealPlanForDate(day(6));
        // The first meal of day(6), the last day the week header shows, is replaced by the new
        // one.
        DataProvider.swapMeals(last.getMeals().get(0), last, figs.getId());
        // As the third test shows, the raised flag makes the tab build its list afresh on the next
        // click.
        AppModel.getInstance().getUserData().setShoppingListNeedsReset(true);
        click(R.id.bt_thisWeek);
        assertTrue(text(R.id.tv_headerTitle).endsWith(new SimpleDateFormat("MMMM dd, yyyy").format(day(6))));
        // The probe item carries only the id 990 and empty fields, so this check rests on
        // ShoppingItem equality matching that id.
        assertTrue(ShoppingList.getShoppingList(day(0), 6).getItemsToPurchase().contains(new ShoppingItem("", "", 0, 990)));
    }

    @Test
    public void listMovesItemsAndReturnsToDatesWhenStale() {
        click(R.id.bt_oneDay);
        assertEquals(new SimpleDateFormat("MMMM dd, yyyy").format(day(0)), text(R.id.tv_headerTitle));
        // The stored one-day list is read with argument 1, for the same day the header shows.
        int count = ShoppingList.getShoppingList(day(0), 1).getItemsToPurchase().size();
        String first = rowTitle(0);
        // Tapping a row's background moves it from purchase to on hand: with 5 items to buy, the
        // labels go from 5/0 to 4/1, and the stored on-hand list starts with that item.
        row(0).findViewById(R.id.b_shoppingItemBackground).performClick();
        assertEquals((count - 1) + "/1", text(R.id.items_to_purchase_count) + "/" + text(R.id.items_on_hand_count));
        assertEquals(first, ShoppingList.getShoppingList(day(0), 1).getItemsOnHand().get(0).getTitle());
        // The on-hand page lists the moved item first, with its tick showing.
        click(R.id.items_on_hand);
        assertEquals(first, rowTitle(0));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.check1).getVisibility());

        // A plan change: back to the dates, and the list starts afresh.
        AppModel.getInstance().getUserData().setShoppingListNeedsReset(true);
        // With the flag raised, returning to the tab goes back to the dates page, and picking the
        // same day again yields every item to purchase and none on hand.
        reopenTab();
        assertEquals(0, page());
        click(R.id.bt_oneDay);
        assertEquals(count + "/0", text(R.id.items_to_purchase_count) + "/" + text(R.id.items_on_hand_count));

        // A list that does not start today, as after midnight: back to the dates.
        reopenTab();
        // Without the flag the list still starts today, so the tab stays on the list page.
        assertEquals(1, page());
        shadowOf(shop).clickMenuItem(R.id.it_change_dates);
        assertEquals(0, page());
        // One step up on the day picker moves the start to tomorrow, so the next list's header
        // shows day(1).
        shop.findViewById(R.id.date_day).findViewById(R.id.vp_increment).performClick();
        click(R.id.bt_oneDay);
        assertEquals(new SimpleDateFormat("MMMM dd, yyyy").format(day(1)), text(R.id.tv_headerTitle));
        // A list whose first day is not today sends the reopened tab back to the dates page.
        reopenTab();
        assertEquals(0, page());
    }

    @Test
    public void itemShowsItsMealsAndHowOftenThisWeek() {
        click(R.id.bt_thisWeek);
        // The first item of the week list is the one whose arrow is tapped.
        ShoppingItem item = ShoppingList.getShoppingList(day(0), 6).getItemsToPurchase().get(0);
        row(0).findViewById(R.id.arrow).performClick();
        settle();
        assertEquals(2, page());
        assertEquals(item.getTitle(), text(R.id.tv_headerTitle));

        // For each of the item's meals, counts how many of the week's seven days hold it: a meal
        // on days 0 and 3 gives "2 times this week|<title>|". Meals found on none of the days are
        // left out.
        StringBuilder expected = new StringBuilder();
        for (Meal meal : item.getRelatedMeals().values()) {
            int times = 0;
            for (int d = 0; d <= 6; d++) {
                for (Meal m : MealPlan.mealPlanForDate(day(d)).getMeals()) times += m.getId() == meal.getId() ? 1 : 0;
            }
            if (times > 0) expected.append(times).append(times == 1 ? " time" : " times").append(" this week|").append(meal.getTitle()).append('|');
        }
        ListView meals = (ListView) shop.findViewById(R.id.lv_shoppingListMealList);
        StringBuilder shown = new StringBuilder();
        // Positions 1 to getCount() - 2 skip the list's first and last rows, leaving only meal
        // rows; runs of whitespace in a title are folded to single spaces before comparing.
        for (int i = 1; i < meals.getAdapter().getCount() - 1; i++) {
            View row = meals.getAdapter().getView(i, null, meals);
            shown.append(((TextView) row.findViewById(R.id.tv_title)).getText().toString().trim().replaceAll("\\s+", " "))
                    .append('|').append(((TextView) row.findViewById(R.id.item_one_liner)).getText()).append('|');
        }
        // A non-empty expectation keeps the equality below from passing on two empty strings.
        assertTrue(expected.length() > 0);
        assertEquals(expected.toString(), shown.toString());
    }

    @Test
    public void oneDayItemListsOnlyThatDaysMeals() {
        click(R.id.bt_oneDay);
        ListView list = (ListView) shop.findViewById(R.id.lv_shoppingListDetail);
        List<ShoppingItem> items = ShoppingList.getShoppingList(day(0), 1).getItemsToPurchase();
        StringBuilder expected = new StringBuilder(), shown = new StringBuilder();
        // For each item, the day's stored meals that list it are compared with the meal rows the
        // tab shows after its arrow is tapped.
        for (int i = 0; i < items.size(); i++) {
            // TreeSets drop order and duplicates on both sides, and appending one pair per item
            // keeps a mismatch tied to its item.
            TreeSet<String> want = new TreeSet<String>(), got = new TreeSet<String>();
            for (Meal m : MealPlan.mealPlanForDate(day(0)).getMeals()) {
                if (m.getOrderedRelatedShoppingItems().contains(items.get(i))) want.add(m.getTitle());
            }
            // i + 1 skips the list's header row.
            list.getAdapter().getView(i + 1, null, list).findViewById(R.id.arrow).performClick();
            ListView meals = (ListView) shop.findViewById(R.id.lv_shoppingListMealList);
            for (int r = 1; r < meals.getAdapter().getCount() - 1; r++) {
                View row = meals.getAdapter().getView(r, null, meals);
                // In the one-day view a meal row hides its count line and shows only the meal.
                assertEquals(View.GONE, row.findViewById(R.id.tv_title).getVisibility());
                got.add(((TextView) row.findViewById(R.id.item_one_liner)).getText().toString());
            }
            // Back returns to the item list so that the next arrow can be tapped.
            shop.onBackPressed();
            expected.append(want);
            shown.append(got);
        }
        assertEquals(expected.toString(), shown.toString());
    }

    @Test
    public void editMovesTheTickedItems() {
        click(R.id.bt_thisWeek);
        // On the purchase list, the edit menu item is titled for items to purchase.
        assertEquals("Edit Items to Purchase", editTitle());
        shadowOf(shop).clickMenuItem(R.id.it_edit_list);
        // The intent is kept so the edit screen's result can later be handed back for this same
        // request.
        Intent request = TestApp.nextStartedActivity();
        ListActivity edit = TestApp.launch(request);
        assertEquals("Edit Items to Purchase", ((TextView) edit.findViewById(R.id.tv_titleBar)).getText().toString());
        ListView list = edit.getListView();
        // Adapter positions 1 and 2 are ticked, so the second and third items are expected to
        // move, in that order.
        String second = list.getAdapter().getItem(1).toString(), third = list.getAdapter().getItem(2).toString();
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 2, 2);
        // Move finishes the edit screen; its result code and intent are then delivered to the
        // shopping tab through receiveResult.
        edit.findViewById(R.id.bt_move).performClick();
        assertTrue(edit.isFinishing());
        shadowOf(shop).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

        ShoppingList stored = ShoppingList.getShoppingList(day(0), 6);
        // The stored on-hand list starts with the two moved items in tick order, and the labels
        // read the remaining items to buy over 2.
        assertEquals(second + "," + third, stored.getItemsOnHand().get(0).getTitle() + "," + stored.getItemsOnHand().get(1).getTitle());
        assertEquals(stored.getItemsToPurchase().size() + "/2", text(R.id.items_to_purchase_count) + "/" + text(R.id.items_on_hand_count));
        click(R.id.items_on_hand);
        assertEquals(second, rowTitle(0));
        // On the on-hand page, both the menu title and the edit screen's move button switch to
        // moving items back to purchase.
        assertEquals("Edit Items on Hand", editTitle());
        shadowOf(shop).clickMenuItem(R.id.it_edit_list);
        assertEquals(EditShoppingListActivity.MOVE_TO_TO_PURCHASE_TITLE,
                ((Button) TestApp.<ListActivity>launch(TestApp.nextStartedActivity()).findViewById(R.id.bt_move)).getText().toString());
    }

    @Test
    public void emailSendsTheItemsToPurchase() {
        click(R.id.bt_oneDay);
        // Moving the first item to on hand first shows that only items still to purchase go into
        // the mail.
        row(0).findViewById(R.id.b_shoppingItemBackground).performClick();
        shadowOf(shop).clickMenuItem(R.id.it_email_list);
        Intent chooser = TestApp.nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps an HTML send intent with a fixed subject.
        assertEquals(Intent.ACTION_SEND + " text/html My shopping list", send.getAction() + " " + send.getType() + " " + send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The expected body is the subject line, then each remaining item as a bullet after a
        // blank line, as in "My shopping list\n\n• Milk\n\n• Eggs"; the sent text is trimmed
        // before comparing.
        StringBuilder expected = new StringBuilder("My shopping list");
        for (ShoppingItem item : ShoppingList.getShoppingList(day(0), 1).getItemsToPurchase()) expected.append("\n\n• ").append(item.getTitle());
        assertEquals(expected.toString(), send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
    }

    // Runs one DataProvider request through TestApp.call, fails the test unless the reply's what
    // is 1, and returns the reply's data.
    private static Bundle call(Consumer<Handler> request) {
        Message reply = TestApp.call(request);
        assertEquals(1, reply.what);
        return reply.getData();
    }

    // Runs main-looper work posted up to 100 ms ahead, so UI changes a click schedules shortly
    // after are in place before the screen is read.
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    // Each click is followed by settle, so assertions after it see the tab's reaction.
    private void click(int id) {
        shop.findViewById(id).performClick();
        settle();
    }

    // Index of the ViewFlipper page shown: 0, 1 or 2 in these tests.
    private int page() {
        return ((ViewFlipper) shop.findViewById(R.id.vf_flip)).getDisplayedChild();
    }

    // Searches only the page on screen, so an id that several pages might hold is read from the
    // shown one.
    private String text(int id) {
        View page = ((ViewFlipper) shop.findViewById(R.id.vf_flip)).getCurrentView();
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The shown row of the list page's item at the position (after the header). */
    private View row(int position) {
        // getChildAt counts only laid-out rows, so the position is shifted by one for the header
        // and by the first visible position; a row out of view gives null.
        ListView list = (ListView) shop.findViewById(R.id.lv_shoppingListDetail);
        return list.getChildAt(position + 1 - list.getFirstVisiblePosition());
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.item_title)).getText().toString();
    }

    // Builds the options menu afresh, as happens before it is shown, so the title matches the
    // current page; onPrepareOptionsMenu must return true for the menu to be shown.
    private String editTitle() {
        RoboMenu menu = new RoboMenu(shop);
        shop.onCreateOptionsMenu(menu);
        assertTrue(shop.onPrepareOptionsMenu(menu));
        return menu.findItem(R.id.it_edit_list).getTitle().toString();
    }

    /** Leaves the shopping tab for the home tab and comes back. */
    private void reopenTab() {
        // The tab is left and shown again; the tests use this to make it check for a stale list.
        manage.getTabHost().setCurrentTab(0);
        manage.getTabHost().setCurrentTab(2);
        settle();
    }
}
