/*
 * Lets tests run real tab screens under Robolectric. The three empty shadows override nothing, so
 * TabActivity, TabHost and TabSpec run their framework code. When that code uses
 * LocalActivityManager for a tab, TabActivityManager builds, resumes, pauses and destroys real
 * child activities, keyed by tab id, and returns their windows. ALL gathers the four shadows into
 * one array.
 */
package com.velvenex.seltetra;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric fakes TabActivity, TabHost and TabSpec and starts no tab activity. These shadows call
 * through to the real classes, and LocalActivityManager builds each tab's activity with an
 * ActivityController, as a child of the tab activity. Register them with @Config(shadows = ...).
 */
public final class TabShadows {
    public static final Class<?>[] ALL = {
            RealTabActivity.class, RealTabHost.class, RealTabSpec.class, TabActivityManager.class};

    private TabShadows() {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivity {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(LocalActivityManager.class)
    public static class TabActivityManager {
        @RealObject
        private LocalActivityManager realManager;
        private final Map<String, ActivityController<? extends Activity>> controllers = new HashMap<>();
        private String currentId;

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            Activity parent = ReflectionHelpers.getField(realManager, "mParent");
            // On the first call currentId is null, and HashMap returns null for that key, so
            // nothing is paused.
            ActivityController<? extends Activity> previous = controllers.get(currentId);
            // Only a switch to another tab pauses the shown one. Starting the current tab again
            // changes nothing and returns its window.
            if (previous != null && !id.equals(currentId)) {
                previous.pause();
            }
            ActivityController<? extends Activity> controller = controllers.get(id);
            if (controller == null) {
                controller = Robolectric.buildActivity(activityClass(intent), intent);
                controllers.put(id, controller);
                // adopt runs both before and after create, so the parent and id fields hold the
                // tab activity and tab id whatever create set in between.
                adopt(controller.get(), parent, id);
                controller.create();
                adopt(controller.get(), parent, id);
                // A new tab activity goes through create, start, postCreate and resume in that
                // order. A known tab that is switched back to only resumes, matching the pause
                // above.
                controller.start().postCreate(null).resume();
            } else if (!id.equals(currentId)) {
                controller.resume();
            }
            currentId = id;
            return controller.get().getWindow();
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<? extends Activity> controller = controllers.get(id);
            return controller == null ? null : controller.get();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            // After the current tab is destroyed, currentId still names it but the map no longer
            // holds it, so this returns null.
            return getActivity(currentId);
        }

        @Implementation
        protected Window destroyActivity(String id, boolean finish) {
            // Removing the entry first means a later startActivity with the same id builds a new
            // activity. An unknown id returns null and stops nothing.
            ActivityController<? extends Activity> controller = controllers.remove(id);
            if (controller == null) {
                return null;
            }
            controller.pause().stop().destroy();
            return controller.get().getWindow();
        }

        @SuppressWarnings("unchecked")
        private static Class<? extends Activity> activityClass(Intent intent) {
            try {
                // The class is loaded from the intent's component name. A name that cannot be
                // loaded becomes an IllegalArgumentException.
                return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        }

        private static void adopt(Activity child, Activity parent, String id) {
            // Both the shadow's parent and the real mParent are set, so getParent and isChild
            // report the tab activity. mEmbeddedID records the tab id.
            shadowOf(child).setParent(parent);
            ReflectionHelpers.setField(Activity.class, child, "mParent", parent);
            ReflectionHelpers.setField(Activity.class, child, "mEmbeddedID", id);
        }
    }
}
