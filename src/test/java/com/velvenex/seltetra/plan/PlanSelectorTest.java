/*
 * Tests the plan selector reached after signing in. Each plan button sets the model's plan, and
 * answers survive choosing the same plan again but are cleared when a different plan is chosen.
 * Pressing back logs out and returns to LoginActivity, unless the selector was started with the
 * intent that overrides back, in which case it only finishes.
 */
package com.velvenex.seltetra.plan;

import android.app.Activity;
import android.content.Intent;

import com.velvenex.seltetra.TestApp;
import com.velvenex.seltetra.activities.LoginActivity;
import com.velvenex.seltetra.activities.PlanSelectorActivity;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.enums.MealType;
import com.velvenex.seltetra.models.enums.Plan;
import com.velvenex.seltetra.models.enums.Step;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlanSelectorTest {
    @Test
    public void planButtonsSetThePlanAndBackLogsOut() throws Exception {
        Activity selector = PlanFlow.selector(PlanFlow.reset());
        // Button i must select Plan.values()[i]. PlanFlow.choose also fails if the personalization
        // screen does not open.
        for (int i = 3; i >= 0; i--) {
            PlanFlow.choose(selector, i);
            assertSame(Plan.values()[i], AppModel.getInstance().getPlan());
        }
        PlanFlow.answer(PlanFlow.choose(selector, 0).get(), 0, "On the Go");
        PlanFlow.choose(selector, 0);
        // Choosing the same plan again keeps the meal type answered on the screen before.
        assertSame(MealType.ON_THE_GO, Step.MEAL_TYPE.getActualAnswer());
        PlanFlow.choose(selector, 1);
        assertFalse("another plan starts afresh", Step.MEAL_TYPE.isAnswered());

        selector.onBackPressed();
        Intent login = TestApp.nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(AppModel.getInstance().isUserLoggedin());

        // Launched through the override intent, back finishes the selector and starts no other
        // screen.
        Activity overridden = TestApp.launch(PlanSelectorActivity.intentWithContextAndOverrideBackButton(RuntimeEnvironment.getApplication()));
        overridden.onBackPressed();
        assertTrue(overridden.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
