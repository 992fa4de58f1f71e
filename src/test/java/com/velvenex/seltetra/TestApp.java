package com.velvenex.seltetra;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.seltetra.R;
import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.enums.Step;
import com.velvenex.seltetra.service.StandInService;
import com.velvenex.seltetra.utils.ConverterHelper;
import com.velvenex.seltetra.utils.JsonHelper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests and the start command: the service stand-in, the looper and screens. */
public final class TestApp {
    /** One service per class loader; DataProvider reads its address once, when it loads. */
    public static StandInService service;

    private TestApp() {
    }

    public static synchronized StandInService startService() throws IOException {
        if (service == null) {
            // Port 0 lets the system pick a free port.
            service = new StandInService(0);
            // These must be set before DataProvider loads. Later changes are not seen by it.
            System.setProperty("seltetra.service.url", service.getUrl());
            System.setProperty("seltetra.image.url", service.getImageUrl());
        }
        return service;
    }

    /**
     * The statics that outlive a test: no user, plan, answers, meal day or tracked screens. The
     * service first, so DataProvider (loaded with Step) reads its address.
     */
    public static void reset() throws IOException {
        startService();
        dropLateReplies();
        if (AppModel.editMode()) {
            AppModel.setEditMode(false);
        }
        AppModel.logout();
        AppModel.getInstance().resetData();
        AppModel.getInstance().setCurrentDateForMeals(null);
        Step.clearAnswers();
        SKDYPApplication.clearAllActivities();
        SKDYPApplication.stepsStack.clear();
    }

    /**
     * Calls an earlier test left running end here, and their replies, which name that test's
     * screens, are dropped unread.
     */
    private static void dropLateReplies() {
        // Each worker gets up to 5 s to finish. One still running after that is left alone.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof DataProvider.WorkerThread) {
                try {
                    thread.join(5000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
    }

    /** A DataProvider call as the app makes it: a copy of the Message its worker sent, once delivered. */
    public static Message call(Consumer<Handler> request) {
        final Message[] reply = new Message[1];
        // The reply arrives only while waitUntil idles the main looper.
        request.accept(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The copy is needed because the looper recycles msg after handleMessage returns.
                reply[0] = Message.obtain(msg);
            }
        });
        waitUntil(() -> reply[0] != null);
        return reply[0];
    }

    /** The service's reply packets to a call with the members as DataProvider sends them. */
    public static JSONObject post(String path, Object... kv) throws Exception {
        JSONObject body = new JSONObject();
        // kv holds name and value pairs. Every value is sent as its String.valueOf text.
        for (int i = 0; i < kv.length; i += 2) body.put((String) kv[i], String.valueOf(kv[i + 1]));
        JSONObject reply = JsonHelper.getJSONObject(service.getUrl() + path, true, body);
        // Any ReturnCode other than 1 fails with the whole reply.
        if (reply.getInt("ReturnCode") != 1) throw new AssertionError(reply.toString());
        // ResultPackets is JSON text inside a string, so it is parsed a second time.
        return new JSONObject(reply.getString("ResultPackets"));
    }

    /** Today at midnight plus the days, as the app keys its meal days. */
    public static Date day(int days) {
        // day(1) is tomorrow at 00:00 local time.
        Calendar cal = ConverterHelper.setDateToMidnight(Calendar.getInstance());
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    /** Runs the main looper, letting worker threads answer, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        // 800 passes of 25 ms give about 20 s of sleep before the timeout.
        for (int i = 0; i < 800; i++) {
            // Idling comes first so work already posted runs before the first check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting");
    }

    /** The next activity the app asked to start, waiting for it. */
    public static Intent nextStartedActivity() {
        final Intent[] next = new Intent[1];
        // Each call takes one intent off the queue, so a second call waits for the next start.
        waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Creates, starts and resumes the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() creates, starts, post-creates, resumes and shows the activity. The idle then
            // runs work it posted.
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app from its launcher activity. */
    public static <T extends Activity> T startFromLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Types the address and password on a login screen and taps its button. */
    public static void logIn(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.txtEmailLogin)).setText(email);
        ((EditText) login.findViewById(R.id.txtPasswordLogin)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    /** The texts of the shown views of a screen or dialog, one a line. */
    public static String screenText(View root) {
        StringBuilder text = new StringBuilder();
        collect(root, text);
        return text.toString();
    }

    public static String screenText(Activity activity) {
        return screenText(activity.getWindow().getDecorView());
    }

    public static String screenText(Dialog dialog) {
        return screenText(dialog.getWindow().getDecorView());
    }

    private static void collect(View view, StringBuilder text) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped so no blank lines appear.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
