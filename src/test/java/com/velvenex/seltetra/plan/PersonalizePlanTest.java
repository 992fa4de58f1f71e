/*
 * Covers the personalization screen's step rows and the dialogs and picker screens behind them.
 * The tests check how each answer shows in the rows, and when rows and the done button are
 * enabled. Compound rows open a PickerActivity through PlanFlow.open, and PlanFlow.close returns
 * to the personalization screen and resumes it. The tests also cover a rejected age, event types
 * saved after the screen was built, and a gender dialog cancelled midway.
 */
package com.velvenex.seltetra.plan;

import android.app.Dialog;
import android.app.ListActivity;

import com.seltetra.R;
import com.velvenex.seltetra.activities.PersonalizePlanActivity;
import com.velvenex.seltetra.activities.PickerActivity;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.EventType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static com.velvenex.seltetra.plan.PlanFlow.answer;
import static com.velvenex.seltetra.plan.PlanFlow.click;
import static com.velvenex.seltetra.plan.PlanFlow.pick;
import static com.velvenex.seltetra.plan.PlanFlow.press;
import static com.velvenex.seltetra.plan.PlanFlow.tap;
import static com.velvenex.seltetra.plan.PlanFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PersonalizePlanTest {
    /**
     * The check is a substring match over all screen text, so rows joined by \n must appear next
     * to each other in that order.
     */
    private static void assertShows(ListActivity screen, String rows) {
        String shown = text(screen);
        assertTrue(shown, shown.contains(rows));
    }

    @Test
    public void weightGoalStepsTakeAndShowTheirAnswers() throws Exception {
        ActivityController<PersonalizePlanActivity> screen = PlanFlow.choose(PlanFlow.selector(PlanFlow.reset()), 1);
        // Before any answer, each row shows only its title.
        assertShows(screen.get(), "Meal Type\nYour Goal\nYour Stats\n");
        answer(screen.get(), 0, "Foodie");
        assertShows(screen.get(), "Meal Type\nFoodie\n");

        PickerActivity goal = PlanFlow.open(screen, 1);
        // The target row stays disabled until both weight and height have been answered.
        assertFalse("no target before weight and height", PlanFlow.row(goal, 2).isEnabled());
        answer(goal, 0, R.id.weight_2, R.id.vp_increment, 2);
        answer(goal, 1, R.id.height_2, R.id.vp_increment, 3);
        assertTrue(PlanFlow.row(goal, 2).isEnabled());
        assertShows(goal, "Current Weight\n185 lbs\nHeight\n5 ft 6 in\nTarget Weight Loss\nA healthy target for you is up to 18 lbs.");
        // Nine presses of + reach the 18 lb cap, which disables +. Eight presses of - then leave
        // 10 lbs.
        Dialog dialog = tap(goal, 2);
        press(dialog, R.id.loss, R.id.vp_increment, 9);
        assertFalse("18 lbs is the most", dialog.findViewById(R.id.loss).findViewById(R.id.vp_increment).isEnabled());
        press(dialog, R.id.loss, R.id.vp_decrement, 8);
        click(dialog, R.id.bt_ok);
        assertShows(goal, "Target Weight Loss\n10 lbs\nYou can reach this target in about 35 days.");
        PlanFlow.close(goal, screen);
        assertShows(screen.get(), "Your Goal\nLose 10 lbs\n");

        PickerActivity stats = PlanFlow.open(screen, 2);
        answer(stats, 0, "Male");
        answer(stats, 1, R.id.date_year, R.id.vp_increment, 1);
        // A year + gives a birthday that is too recent, so the model's age text shows in an alert.
        // The birthday row stays empty, as the next check shows.
        assertEquals("a year under the minimum age", AppModel.getInstance().getAgeCopy(),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertShows(stats, "Gender\nMale\nBirthday\nActivity Level\n");
        // One year - from there is expected to give a birthday 19 years back.
        answer(stats, 1, R.id.date_year, R.id.vp_decrement, 1);
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -19);
        answer(stats, 2, "Medium");
        assertShows(stats, "Birthday\n" + new SimpleDateFormat("MMMM d, y").format(born.getTime()) + "\nActivity Level\nMedium\n");
        PlanFlow.close(stats, screen);
        // The stats row reads "Complete" once all three of its answers are given, and that
        // completes the steps done needs.
        assertShows(screen.get(), "Your Stats\nComplete\n");
        assertTrue(screen.get().findViewById(R.id.bt_done).isEnabled());
    }

    /** Event types GetContent stores after the steps were built are offered too. */
    @Test
    public void eventDialogOffersEventTypesStoredLater() throws Exception {
        PlanFlow.reset();
        ActivityController<PersonalizePlanActivity> screen = PlanFlow.choose(PlanFlow.selector(null), 2);
        PickerActivity event = PlanFlow.open(screen, 1);
        // The event type is saved after the picker screen opened, yet its list dialog must still
        // offer it.
        EventType.fromJSON(new JSONObject("{\"EventId\": 6, \"Name\": \"Graduation\"}")).save();
        answer(event, 2, "Graduation");
        assertShows(event, "Event\nGraduation\n");
    }

    /** OK without a click keeps the stored gender, not a row clicked in a dialog closed before. */
    @Test
    public void genderDialogOkWithoutClickKeepsStoredAnswer() throws Exception {
        PlanFlow.reset();
        PickerActivity stats = PlanFlow.open(PlanFlow.choose(PlanFlow.selector(null), 1), 2);
        answer(stats, 0, "Male");
        Dialog dialog = tap(stats, 0);
        pick(dialog, "Female");
        // Cancelling drops the "Female" pick. The reopened dialog, with OK and no click, must keep
        // "Male".
        dialog.cancel();
        click(tap(stats, 0), R.id.bt_ok);
        assertShows(stats, "Gender\nMale\n");
    }
}
