package com.velvenex.seltetra.progress;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabWidget;

import com.seltetra.R;
import com.velvenex.seltetra.TestApp;
import com.velvenex.seltetra.activities.ManagePlanActivity;
import com.velvenex.seltetra.activities.manage.progress.ProgressTabActivity;
import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.CallResult;
import com.velvenex.seltetra.models.enums.Plan;
import com.velvenex.seltetra.models.enums.Step;
import com.velvenex.seltetra.utils.ConverterHelper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.function.Consumer;

/** A new account with a two-week plan, signed in from the app's launcher, and its progress tab. */
final class ProgressFlow {
    static final String PASSWORD = "secret12";

    private ProgressFlow() {
    }

    /** Clears what the last test left in the app's statics, through the app's own logout path. */
    static void reset() throws Exception {
        TestApp.startService();
        AppModel.setEditMode(false);
        AppModel.getInstance().resetData();
        AppModel.logout();
        SKDYPApplication.stepsStack.clear();
    }

    /** Midnight today moved by the given days. */
    static Date day(int offset) {
        Calendar cal = ConverterHelper.setDateToMidnight(Calendar.getInstance());
        cal.add(Calendar.DATE, offset);
        return cal.getTime();
    }

    /** A service call as the app makes it, waiting for its reply on the main looper. */
    static Message call(Consumer<Handler> request) {
        final Message[] reply = new Message[1];
        request.accept(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reply[0] = Message.obtain(msg);
            }
        });
        TestApp.waitUntil(() -> reply[0] != null);
        return reply[0];
    }

    /**
     * Registers an account and creates a two-week plan that began startOffset days from today, as
     * RegisterActivity and PersonalizePlanActivity call the service, with journal entries
     * {day offset, weight, feeling, activity} sent as the progress tab sends them; then logs out.
     */
    static String accountWithPlan(int startOffset, int[]... entries) throws Exception {
        final String email = "progress" + System.nanoTime() + "@example.com";
        Message reply = call(h -> DataProvider.registerUser(h, "Pat", "Lee", email, PASSWORD, false));
        AppModel model = AppModel.getInstance();
        model.setUserLoggedin(true);
        model.getUserData().setProfileId(new JSONObject(reply.getData().getString(CallResult.MESSAGE_JSON)).getInt("ProfileId"));
        model.setPlan(Plan.SPECIAL_K_CHALLENGE);
        Step.START_DATE.setAnswerFromJSON("/Date(" + day(startOffset).getTime() + ")/");
        Step.MEAL_TYPE.setAnswerFromJSON("1 - convenience");
        if (call(h -> DataProvider.createPlan(Plan.SPECIAL_K_CHALLENGE, h)).what != 1) {
            throw new AssertionError("plan not created");
        }
        for (int[] e : entries) {
            journal(e);
        }
        reset();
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
        Application app = RuntimeEnvironment.getApplication();
        TestApp.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Activity login = TestApp.launch(TestApp.nextStartedActivity());
        ((EditText) login.findViewById(R.id.txtEmailLogin)).setText(email);
        ((EditText) login.findViewById(R.id.txtPasswordLogin)).setText(PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        return TestApp.launch(TestApp.nextStartedActivity());
    }

    /** Taps the progress tab (the only tab in landscape) and returns its activity once loaded. */
    static ProgressTabActivity progressTab(ManagePlanActivity plan) {
        TabWidget tabs = plan.getTabWidget();
        tabs.getChildTabViewAt(tabs.getTabCount() > 1 ? 1 : 0).performClick();
        settle();
        return (ProgressTabActivity) plan.getLocalActivityManager().getActivity(ManagePlanActivity.PROGRESS_TAG);
    }

    /** Waits until no "please wait" dialog is showing. */
    static void settle() {
        TestApp.waitUntil(() -> {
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
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms / 2, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x1, y, 0));
    }

    /** Whether the image view shows the drawable. */
    static boolean shows(View image, int drawable) {
        ImageView iv = (ImageView) image;
        return iv.getDrawable() != null
                && iv.getDrawable().getConstantState().equals(iv.getContext().getDrawable(drawable).getConstantState());
    }
}
