/*
 * Round-trip tests for models saved to and read back from the app's database, along with answers
 * and messages read from service values. Each test runs after TestApp.reset(). Most save a row,
 * reload it through a getter or DataProvider, and then save it again or check a field, so a reload
 * that lost its row id or a field would show up as a failed update, a second row or a wrong value.
 */
package com.velvenex.seltetra.models;

import android.database.Cursor;

import com.velvenex.seltetra.TestApp;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.enums.MealType;
import com.velvenex.seltetra.models.enums.Step;
import com.velvenex.seltetra.utils.DatabaseHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Models stored in and read back from the app's tables, and answers read from the service's text. */
@RunWith(RobolectricTestRunner.class)
public class StoredModelsTest {
    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    @Test
    public void eventTypeLoadedByIdUpdatesItsRow() {
        EventType saved = new EventType(7, "Reunion");
        saved.save();
        // update() on an object loaded by id must find its row and return true.
        assertTrue(EventType.getById(saved.getId()).update());
    }

    @Test
    public void friendLoadedAndSavedAgainKeepsOneRow() {
        // A guid built from nanoTime keeps the friend unique, so exactly one row means the second
        // save updated the row instead of adding one.
        String guid = "g" + System.nanoTime();
        new Friend("Starter", "Lose 5 lbs", "Sam", guid).save();
        DataProvider.getFriend(guid).save();
        Cursor rows = DatabaseHelper.getInstance().getObjects(Friend.TABLE_NAME, new String[]{"FriendProfileGuid"}, new String[]{guid});
        assertEquals(1, rows.getCount());
        rows.close();
    }

    @Test
    public void dailyProgressWithNoRowIsNull() {
        // An id with no row gives null.
        assertNull(DailyProgress.getById(424242));
    }

    @Test
    public void planDayWithoutMealsSavesAgain() {
        // A plan day with an empty meal list must load and save again and still have no meals.
        new MealPlan(0, TestApp.day(3), new ArrayList<Meal>()).save();
        MealPlan loaded = DataProvider.mealPlanForDate(TestApp.day(3));
        assertTrue(loaded.save());
        assertEquals(0, loaded.getMeals().size());
    }

    @Test
    public void shoppingListWithDeletedItemSavesAgain() {
        ShoppingItem oats = new ShoppingItem("Oats", "", 1, 901), milk = new ShoppingItem("Milk", "", 1, 902);
        oats.save();
        milk.save();
        new ShoppingList(TestApp.day(0), 3, new ArrayList<ShoppingItem>(Arrays.asList(oats, milk)), new ArrayList<ShoppingItem>()).save();
        // Deleting milk after the list was saved leaves the list pointing at a missing item; the
        // reloaded list must still save and keep only oats.
        milk.delete();
        ShoppingList loaded = ShoppingList.getShoppingList(TestApp.day(0), 3);
        assertTrue(loaded.save());
        assertEquals(Arrays.asList(oats), ShoppingList.getShoppingList(TestApp.day(0), 3).getItemsToPurchase());
    }

    @Test
    public void mealKeepsItsPlanId() {
        Meal meal = new Meal("Lunch", "Bean Soup", "Lunch", "Heat.", 300, false, 2, 1, 1, 77, null, null, 3, "", "", "T3", 2);
        meal.save();
        // The plan id, 2 here, must survive the save and the reload.
        assertEquals(2, Meal.getById(meal.getId()).getPlanId());
    }

    @Test
    public void mealTypeFromItsShownName() {
        // fromAnswer maps the lower-case name to FOODIE.
        assertSame(MealType.FOODIE, MealType.fromAnswer("foodie"));
    }

    @Test
    public void eventAnswerFromServiceShowsItsName() {
        new EventType(6, "Graduation").save();
        // The service gives the event as an id string; with event type 6 saved, the answer shows
        // that type's name.
        Step.EVENT.setAnswerFromJSON("6");
        assertEquals("Graduation", Step.EVENT.getStringValue());
    }

    @Test
    public void messageTypeReadUnderTurkishLocale() throws Exception {
        Locale before = Locale.getDefault();
        // In Turkish, upper-casing "i" gives a dotted capital, so a locale-sensitive case change
        // of "activity" would not match ACTIVITY; the message must still be found by its type.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            DYPMessage msg = new DYPMessage(new JSONObject("{\"MessageID\":5,\"MessageType\":\"activity\",\"MessageText\":\"Walk\"}"));
            msg.save();
            assertEquals("Walk", DataProvider.getMessagesByType(DYPMessage.MessageType.ACTIVITY).get(0).getText());
        } finally {
            // Restores the default locale even when the assertion fails, so later tests are not
            // affected.
            Locale.setDefault(before);
        }
    }
}
