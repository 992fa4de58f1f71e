/*
 * Tests what the splash does on start and where it sends the user. Each test resets the app. The
 * first clears the program info and four content tables and queues two critical messages on the
 * shared service. It then checks that the messages show in order, that the second one's neutral
 * button opens its link, and that the content and program info are loaded again. The second test
 * plants a message without its link so the program info reply cannot be read. The third sets login
 * and plan state in AppModel to check the three logged-in destinations.
 */
package com.velvenex.seltetra.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.velvenex.seltetra.TestApp;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.ActivityType;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.Badge;
import com.velvenex.seltetra.models.EmotionType;
import com.velvenex.seltetra.models.EventType;
import com.velvenex.seltetra.models.enums.Plan;
import com.velvenex.seltetra.models.enums.Step;
import com.velvenex.seltetra.service.StandInService;
import com.velvenex.seltetra.utils.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import static com.velvenex.seltetra.activities.AccountFlow.alert;
import static com.velvenex.seltetra.activities.AccountFlow.assertScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The app's start: program info, content, critical messages and where the splash goes next. */
@RunWith(RobolectricTestRunner.class)
public class SplashRoutingTest {
    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    @Test
    public void newUserGetsContentAndEachMessageThenLogin() throws Exception {
        // Clearing the stored program info and emptying the content tables forces the splash to
        // fetch both again.
        AppModel.getInstance().setProgramInfo(null, 0, null);
        String[] tables = {Badge.TABLE_NAME, EmotionType.TABLE_NAME, ActivityType.TABLE_NAME, EventType.TABLE_NAME};
        for (String table : tables) DatabaseHelper.getInstance().deleteAllInTable(table);
        // The messages live on the service object that every test shares, so the finally block
        // below empties them.
        TestApp.service.addCriticalMessage("Planned upkeep tonight", "http://www.mealplans.example/upkeep");
        TestApp.service.addCriticalMessage("New recipes are in", "http://www.mealplans.example/recipes");
        try {
            TestApp.startFromLauncher();
            AlertDialog first = alert();
            assertEquals("Attention: Planned upkeep tonight", AccountFlow.text(first));
            // The positive button moves on without opening a page: the first intent started
            // afterwards is the second message's link.
            first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AlertDialog second = alert();
            assertNotSame(first, second);
            assertEquals("Attention: New recipes are in", AccountFlow.text(second));
            second.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        } finally {
            // The service is shared by every test in this JVM: leave it without messages.
            Field comms = StandInService.class.getDeclaredField("critComms");
            // The list is a private field, so it is reached through reflection.
            comms.setAccessible(true);
            ((List<?>) comms.get(TestApp.service)).clear();
        }
        Intent browser = TestApp.nextStartedActivity();
        assertEquals(Uri.parse("http://www.mealplans.example/recipes"), browser.getData());
        // Login starts only after the messages are done, so its intent is queued after the browser
        // intent.
        Intent login = TestApp.nextStartedActivity();
        assertScreen(LoginActivity.class, login);
        assertTrue(login.getBooleanExtra("overrideBackButton", false));

        AppModel model = AppModel.getInstance();
        assertEquals(TestApp.service.getImageUrl() + "/terms.html", model.getTermsUrl());
        // Both values come from the service's program info reply.
        assertEquals(18, model.getMinimumAge());
        // The content is stored after the splash moves on, so the test waits for all five event
        // types before reading the other tables.
        TestApp.waitUntil(() -> DataProvider.getAllEventTypes().size() == 5);
        assertEquals("Plan Starter", DataProvider.getAllBadges().get(0).getName());
        assertEquals(7, DataProvider.getAllBadges().size());
        assertEquals(3, DataProvider.getAllActivities().size());
        Cursor emotions = DatabaseHelper.getInstance().getAllForTable(EmotionType.TABLE_NAME);
        assertEquals(6, emotions.getCount());
        emotions.close();
    }

    /** A message without its link spoils the reply's reading: the start says so before it goes on. */
    @Test
    public void unreadableProgramInfoIsShownAsAFailure() throws Exception {
        // addCriticalMessage always takes a link, so a map holding only shortMsg is added to the
        // private list directly.
        Field comms = StandInService.class.getDeclaredField("critComms");
        comms.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<Object> messages = (List<Object>) comms.get(TestApp.service);
        messages.add(Collections.singletonMap("shortMsg", "Planned upkeep tonight"));
        try {
            TestApp.startFromLauncher();
            AlertDialog failed = alert();
            // A reply that cannot be read is reported as a connection error, and OK still goes on
            // to the login screen.
            assertEquals("Connection Error: We could not reach the server. Please check your connection and try again.",
                    AccountFlow.text(failed));
            failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } finally {
            messages.clear();
        }
        assertScreen(LoginActivity.class, TestApp.nextStartedActivity());
    }

    @Test
    public void loggedInUserGoesToPlanSelectionPersonalizationOrManagePlan() {
        AppModel model = AppModel.getInstance();
        // Logged in with no plan chosen, the splash goes to plan selection.
        model.setUserLoggedin(true);
        assertScreen(PlanSelectorActivity.class, AccountFlow.route());

        model.setPlan(Plan.SPECIAL_K_CHALLENGE);
        AccountFlow.chooseChallenge();
        // The plan and meal type are set but the start date is not, so the plan is unfinished and
        // the splash opens personalization.
        Step.START_DATE.clearAnswer();
        assertScreen(PersonalizePlanActivity.class, AccountFlow.route());

        // With every answer set again, the splash goes to managing the plan.
        AccountFlow.chooseChallenge();
        assertScreen(ManagePlanActivity.class, AccountFlow.route());
    }
}
