package com.velvenex.seltetra.progress;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabWidget;

import com.velvenex.seltetra.TestApp;
import com.velvenex.seltetra.activities.ManagePlanActivity;
import com.velvenex.seltetra.activities.manage.progress.ProgressTabActivity;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.CallResult;
import com.velvenex.seltetra.models.enums.Plan;
import com.velvenex.seltetra.models.enums.Step;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import static com.velvenex.seltetra.TestApp.call;
import static com.velvenex.seltetra.TestApp.day;

/** A new account with a two-week plan, signed in from the app's launcher, and its progress tab. */
final class ProgressFlow {
    /**
     * Used both to register the account and to sign in with it.
     */
    static final String PASSWORD = "secret12";

    private ProgressFlow() {
    }

    /**
     * Registers an account and creates a two-week plan that began startOffset days from today, as
     * RegisterActivity and PersonalizePlanActivity call the service, with journal entries
     * {day offset, weight, feeling, activity} sent as the progress tab sends them; then logs out.
     */
    static String accountWithPlan(int startOffset, int[]... entries) throws Exception {
        // nanoTime makes the e-mail unique for each call.
        final String email = "progress" + System.nanoTime() + "@example.com";
        Message reply = call(h -> DataProvider.registerUser(h, "Pat", "Lee", email, PASSWORD, false));
        AppModel model = AppModel.getInstance();
        // Marks the session as signed in with the new ProfileId, so createPlan and updateJournal
        // act for this account.
        model.setUserLoggedin(true);
        model.getUserData().setProfileId(new JSONObject(reply.getData().getString(CallResult.MESSAGE_JSON)).getInt("ProfileId"));
        model.setPlan(Plan.SPECIAL_K_CHALLENGE);
        // The start date as a "/Date(ms)/" JSON date, startOffset days from today. A negative
        // offset puts it in the past.
        Step.START_DATE.setAnswerFromJSON("/Date(" + day(startOffset).getTime() + ")/");
        Step.MEAL_TYPE.setAnswerFromJSON("1 - convenience");
        // A reply whose what is anything but 1 fails the test.
        if (call(h -> DataProvider.createPlan(Plan.SPECIAL_K_CHALLENGE, h)).what != 1) {
            throw new AssertionError("plan not created");
        }
        for (int[] e : entries) {
            journal(e);
        }
        // Signs out and clears state, so signIn starts from the launcher.
        TestApp.reset();
        return email;
    }

    /** Sends one journal entry {day offset, weight, feeling, activity} for the signed-in account. */
    static void journal(int[] e) {
        if (call(h -> DataProvider.updateJournal(h, day(e[0]), e[1], e[2], e[3])).what != 1) {
            throw new AssertionError("journal not saved");
        }
    }

    /** Opens the app from its launcher, signs in on the login screen and returns the plan screen. */
    static ManagePlanActivity signIn(String email) {
        TestApp.startFromLauncher();
        TestApp.logIn(TestApp.launch(TestApp.nextStartedActivity()), email, PASSWORD);
        return TestApp.launch(TestApp.nextStartedActivity());
    }

    /** Taps the progress tab (the only tab in landscape) and returns its activity once loaded. */
    static ProgressTabActivity progressTab(ManagePlanActivity plan) {
        TabWidget tabs = plan.getTabWidget();
        // With more than one tab the progress tab is at index 1. When it is alone it is at 0.
        tabs.getChildTabViewAt(tabs.getTabCount() > 1 ? 1 : 0).performClick();
        settle();
        return (ProgressTabActivity) plan.getLocalActivityManager().getActivity(ManagePlanActivity.PROGRESS_TAG);
    }

    /** Waits until no "please wait" dialog is showing. */
    static void settle() {
        TestApp.waitUntil(() -> {
            // Any progress dialog that is still showing keeps the wait going.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof ProgressDialog && d.isShowing()) {
                    return false;
                }
            }
            return true;
        });
    }

    /** A finger put down at x0 and lifted at x1 after ms milliseconds: a tap or a swipe. */
    static void touch(View view, int x0, int x1, int y, long ms) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        // All three events share the down time t. The move halfway, at ms/2, makes the gesture a
        // swipe when x0 and x1 differ.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms / 2, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x1, y, 0));
    }

    /** Whether the image view shows the drawable. */
    static boolean shows(View image, int drawable) {
        ImageView iv = (ImageView) image;
        // Drawables are compared by constant state. An empty image view never matches.
        return iv.getDrawable() != null
                && iv.getDrawable().getConstantState().equals(iv.getContext().getDrawable(drawable).getConstantState());
    }
}
