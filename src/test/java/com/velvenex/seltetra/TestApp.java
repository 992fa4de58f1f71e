package com.velvenex.seltetra;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvenex.seltetra.service.StandInService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests and the start command: the service stand-in, the looper and screens. */
public final class TestApp {
    /** One service per class loader; DataProvider reads its address once, when it loads. */
    public static StandInService service;

    private TestApp() {
    }

    public static synchronized StandInService startService() throws IOException {
        if (service == null) {
            service = new StandInService(0);
            System.setProperty("seltetra.service.url", service.getUrl());
            System.setProperty("seltetra.image.url", service.getImageUrl());
        }
        return service;
    }

    /** Runs the main looper, letting worker threads answer, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 800; i++) {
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
        waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Creates, starts and resumes the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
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
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
