/*
 * Checks that calling the application's onCreate on previously stored data restores the logged-in
 * user, loads every named typeface and rebuilds the chosen plan with its answers. The test first
 * writes a user row, an activity type and one Answer per plan step through the answer helper, and
 * empties the typeface cache. It then calls onCreate directly and reads the results back through
 * the AppModel singleton and the Step enum. setUp resets the test application and deletes stored
 * answers, so each run starts without rows left over from another test.
 */
package com.velvenex.seltetra.app;

import com.velvenex.seltetra.TestApp;
import com.velvenex.seltetra.models.ActivityType;
import com.velvenex.seltetra.models.Answer;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.UserData;
import com.velvenex.seltetra.models.enums.AnswerType;
import com.velvenex.seltetra.models.enums.MealType;
import com.velvenex.seltetra.models.enums.Plan;
import com.velvenex.seltetra.models.enums.Step;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The application starting as after a restart: the stored user row, the fonts and the stored plan. */
@RunWith(RobolectricTestRunner.class)
public class SKDYPApplicationTest {
    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        // Stored answers are deleted here so that onCreate finds only the rows this test writes.
        Answer.deleteAll();
    }

    @Test
    public void restartRestoresStoredUserFontsAndPlan() throws Exception {
        // What an earlier run stored: the user row with a plan id, and that plan's answers.
        UserData stored = new UserData();
        stored.setFirstName("Ada");
        stored.setEmail("ada@example.com");
        stored.setProfileId(7);
        stored.setUserLoggedin(true);
        // The plan is stored by its enum ordinal, so reordering the Plan constants would make a
        // stored id point at another plan.
        stored.setCurrentPlanId(Plan.WEIGHT_GOAL.ordinal());
        // An activity type with id 2 is saved before the answers, so a stored type exists for the
        // ACTIVITY_LEVEL answer below, which carries only that id.
        ActivityType.fromJSON(new JSONObject("{\"PalId\":2,\"PalName\":\"Kind of\"}")).save();
        answer(Step.MEAL_TYPE, AnswerType.MEAL_TYPE, MealType.FOODIE);
        answer(Step.CURRENT_WEIGHT, AnswerType.INT, 180);
        // Height is given in inches: 70 is 60 (5 ft) plus 10, which is read back as "5 ft 10 in".
        answer(Step.HEIGHT, AnswerType.HEIGHT, 70);
        // The loss target of 15 is read back through YOUR_GOAL_WEIGHT as "Lose 15 lbs", not
        // through this step.
        answer(Step.TARGET_WEIGHT_LOSS, AnswerType.INT, 15);
        answer(Step.GENDER, AnswerType.GENDER, "F");
        answer(Step.BIRTHDAY, AnswerType.DATE, new GregorianCalendar(1980, Calendar.MAY, 4).getTime());
        answer(Step.ACTIVITY_LEVEL, AnswerType.ACTIVITY, ActivityType.fromJSON(new JSONObject("{\"PalId\":2}")));
        // With the static cache empty, the getTypeFace checks below pass only if onCreate loads
        // the fonts again, not because an earlier test loaded them.
        SKDYPApplication.typefaceByFontName.clear();

        ((SKDYPApplication) RuntimeEnvironment.getApplication()).onCreate();

        AppModel model = AppModel.getInstance();
        assertEquals("Ada", model.getUserData().getFirstName());
        assertEquals(7, model.getUserData().getProfileId());
        assertTrue(model.isUserLoggedin() && model.getUserData().isPlanCreated());
        // Each font name is passed as the assertion message, so a failure names the typeface that
        // did not load.
        for (String font : new String[]{SKDYPApplication.CAECILIR, SKDYPApplication.CAECILIR_LIGHT, SKDYPApplication.CAECILIR_ITALIC,
                SKDYPApplication.CAECILIR_BOLD, SKDYPApplication.CAECILIR_BOLD_ITALIC, SKDYPApplication.AVENIR_BOOK,
                SKDYPApplication.AVENIR_BOOK_OBLIQUE, SKDYPApplication.AVENIR_LIGHT, SKDYPApplication.AVENIR_LIGHT_OBLIQUE,
                SKDYPApplication.AVENIR_MEDIUM, SKDYPApplication.AVENIR_HEAVY}) {
            assertNotNull(font, SKDYPApplication.getTypeFace(font));
        }
        assertSame(Plan.WEIGHT_GOAL, model.getPlan());
        assertSame(MealType.FOODIE, Step.MEAL_TYPE.getActualAnswer());
        assertEquals(180, Step.CURRENT_WEIGHT.getActualAnswer());
        assertEquals("5 ft 10 in", Step.HEIGHT.getStringValue());
        assertEquals("Lose 15 lbs", Step.YOUR_GOAL_WEIGHT.getStringValue());
        assertEquals(2, ((ActivityType) Step.ACTIVITY_LEVEL.getActualAnswer()).getId());
        // The plan counts as complete only after every answer written above has been restored.
        assertTrue(Plan.WEIGHT_GOAL.isComplete());
    }

    /**
     * Writes one stored answer keyed by the step's ordinal, so, like the plan id, it depends on
     * the order of the Step constants.
     */
    private static void answer(Step step, AnswerType type, Object value) {
        new Answer(step.ordinal(), "", type).setActualValue(value);
    }
}
