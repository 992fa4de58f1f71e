/*
 * Runs the progress tab from sign-in onward: journaling a day, moving through days, and the
 * landscape week chart. ProgressFlow.accountWithPlan creates a plan that began nine days before
 * today, with chosen journal entries, and logs out. ProgressFlow.signIn and progressTab then open
 * the tab. Days are given as offsets from today through TestApp.day. ProgressFlow.settle waits out
 * the "please wait" dialogs, so service replies land before the assertions.
 */
package com.velvenex.seltetra.progress;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.seltetra.R;
import com.velvenex.seltetra.TabShadows;
import com.velvenex.seltetra.TestApp;
import com.velvenex.seltetra.activities.ManagePlanActivity;
import com.velvenex.seltetra.activities.manage.progress.ProgressTabActivity;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.CallResult;
import com.velvenex.seltetra.views.ProgressChartView;
import com.velvenex.seltetra.views.picker.ValuePicker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

import static com.velvenex.seltetra.TestApp.day;
import static com.velvenex.seltetra.progress.ProgressFlow.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The progress tab from the app's start: journaling a day, the day view, the week chart. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.RealTabActivity.class, TabShadows.RealTabHost.class,
        TabShadows.RealTabSpec.class, TabShadows.TabActivityManager.class})
public class ProgressTabTest {
    // "dd" pads the day with a zero, so this must match the tab's label format, not the "d" form
    // used in ContinuePlanTest.
    private static final SimpleDateFormat DAY_LABEL = new SimpleDateFormat("EEEE, MMMM dd");

    @Before
    public void setUp() throws Exception {
        // PlanFlow's reset describes TestApp.reset as clearing what outlives a test; each test
        // starts from that.
        TestApp.reset();
    }

    @Test
    public void journalsTheShownDayWithTheThreeDialogs() throws Exception {
        // The plan began nine days ago and has no entries. portrait returns the fragment view that
        // holds the day's buttons.
        View day = portrait(ProgressFlow.progressTab(ProgressFlow.signIn(ProgressFlow.accountWithPlan(-9))));

        day.findViewById(R.id.bt_weight_view).performClick();
        Dialog weight = ShadowDialog.getLatestDialog();
        View hundredsUp = weight.findViewById(R.id.weight_1).findViewById(R.id.vp_increment);
        View hundredsDown = weight.findViewById(R.id.weight_1).findViewById(R.id.vp_decrement);
        // weightIn reads the three digit pickers: 1, 6 and 5 give 165. One hundreds + gives 265.
        // Going back down and pressing tens + once gives 175.
        assertEquals(165, weightIn(weight));
        assertFalse(hundredsDown.isEnabled()); // 65 lbs is below what the picker allows
        hundredsUp.performClick();
        assertEquals(265, weightIn(weight));
        assertFalse(hundredsUp.isEnabled()); // and 365 lbs above it
        hundredsDown.performClick();
        weight.findViewById(R.id.weight_2).findViewById(R.id.vp_increment).performClick();
        weight.findViewById(R.id.bt_ok).performClick();
        assertEquals("175 lbs", text(day, R.id.bt_weight));

        day.findViewById(R.id.bt_feeling_view).performClick();
        Dialog feeling = ShadowDialog.getLatestDialog();
        ((ViewGroup) feeling.findViewById(R.id.feeling_holder)).getChildAt(3).findViewById(R.id.popup_rb).performClick();
        feeling.findViewById(R.id.bt_ok).performClick();
        assertEquals(0, ShadowToast.shownToastCount()); // kept here until all three are given
        day.findViewById(R.id.bt_activity_view).performClick();
        Dialog activity = ShadowDialog.getLatestDialog();
        // rb_item1 is expected to show as "Super active" and to be stored as PalId 3. Giving this
        // third answer sends the entry, hence the toast after settle.
        activity.findViewById(R.id.rb_item1).performClick();
        activity.findViewById(R.id.bt_ok).performClick();
        ProgressFlow.settle();

        assertEquals("Journal saved.", ShadowToast.getTextOfLatestToast());
        assertEquals("175 lbs|Happy|Super active",
                text(day, R.id.bt_weight) + "|" + text(day, R.id.bt_feeling) + "|" + text(day, R.id.bt_activity));
        // Reads today's entry back from the service to check what was sent, not just what is
        // shown.
        JSONObject stored = new JSONArray(TestApp.call(h -> DataProvider.getJournalsForRange(h, day(0), day(0)))
                .getData().getString(CallResult.MESSAGE_JSON)).getJSONObject(0);
        assertEquals("175 4 3", stored.getInt("Weight") + " " + stored.getInt("MoodId") + " " + stored.getInt("PalId"));
    }

    @Test
    public void showsDaysFromStorageAndServiceWithinThePlan() throws Exception {
        // One entry from yesterday. The tab badge counts 2 before the tab opens and hides once it
        // has been opened.
        ManagePlanActivity plan = ProgressFlow.signIn(ProgressFlow.accountWithPlan(-9, new int[]{-1, 176, 5, 3}));
        TextView count = (TextView) plan.getTabWidget().findViewWithTag(ManagePlanActivity.PROGRESS_TAG).findViewById(R.id.tab_badge_amt);
        assertEquals("2", count.getText().toString());
        ProgressTabActivity tab = ProgressFlow.progressTab(plan);
        assertEquals(View.GONE, count.getVisibility());
        // Gathers the text of every dialog still showing, which is where the two earned-badge
        // messages appear.
        StringBuilder shown = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            shown.append(d.isShowing() ? TestApp.screenText(d) : "");
        }
        assertTrue(shown.toString(), shown.toString().contains("You earned the Plan Starter badge!\nOK\n"));
        assertTrue(shown.toString(), shown.toString().contains("You earned the First Entry badge!\nOK\n"));

        View day = portrait(tab);
        // The day view opens on today, and since today is the last day, the forward button is
        // hidden.
        assertEquals(DAY_LABEL.format(day(0)), text(day, R.id.date_label));
        assertEquals(View.INVISIBLE, day.findViewById(R.id.bt_increase_date).getVisibility());
        ProgressFlow.journal(new int[]{-5, 179, 2, 2}); // logged elsewhere, not stored here
        // One step back shows yesterday's stored entry, 176 lbs.
        day.findViewById(R.id.bt_decrease_date).performClick();
        assertEquals("176 lbs", text(day, R.id.bt_weight));
        ProgressFlow.settle();

        // A RoboMenu filled by onCreatePanelMenu lets the test find the "Go to Date" item and
        // click it through the shadow.
        Menu menu = new RoboMenu(tab);
        tab.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertEquals("Go to Date", menu.findItem(R.id.goto_date).getTitle().toString());
        assertTrue(shadowOf(tab).clickMenuItem(R.id.goto_date));
        Dialog dates = ShadowDialog.getLatestDialog();
        // Four presses of day - from today select day -5, the entry that only the service has.
        View dayBack = dates.findViewById(R.id.date_day).findViewById(R.id.vp_decrement);
        for (int i = 0; i < 4; i++) {
            dayBack.performClick();
        }
        dates.findViewById(R.id.bt_ok).performClick();
        // The reply for the day before may close the wait first: the day's own reply fills it in.
        TestApp.waitUntil(() -> text(day, R.id.date_label).equals(DAY_LABEL.format(day(-5))) && text(day, R.id.bt_weight).length() > 0);
        assertEquals("179 lbs|Hungry", text(day, R.id.bt_weight) + "|" + text(day, R.id.bt_feeling));

        shadowOf(tab).clickMenuItem(R.id.goto_date);
        dates = ShadowDialog.getLatestDialog();
        dayBack = dates.findViewById(R.id.date_day).findViewById(R.id.vp_decrement);
        // The day picker is expected to stop at the plan's first day, so the presses end once - is
        // disabled. The date lands on day -9, where the back button is hidden.
        for (int i = 0; i < 10 && dayBack.isEnabled(); i++) {
            dayBack.performClick();
        }
        dates.findViewById(R.id.bt_ok).performClick();
        ProgressFlow.settle();
        assertEquals(DAY_LABEL.format(day(-9)), text(day, R.id.date_label));
        assertEquals(View.INVISIBLE, day.findViewById(R.id.bt_decrease_date).getVisibility());
    }

    @Test
    public void chartsTheWeekInLandscape() throws Exception {
        ManagePlanActivity plan = ProgressFlow.signIn(ProgressFlow.accountWithPlan(-9,
                new int[]{-8, 180, 1, 1}, new int[]{-4, 178, 4, 2}, new int[]{-1, 176, 5, 3}));
        // Tapping the summary image asks for landscape. The test then switches qualifiers and
        // relaunches ManagePlanActivity, as a rotation would.
        portrait(ProgressFlow.progressTab(plan)).findViewById(R.id.progressSummaryImage).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, plan.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land"); // the system then makes the screen again, turned
        ProgressTabActivity tab = ProgressFlow.progressTab(TestApp.launch(ManagePlanActivity.intentWithContext(plan)));
        ProgressChartView chart = (ProgressChartView) tab.findViewById(R.id.progressChartView);
        View next = tab.findViewById(R.id.bt_increase_date_chart), previous = tab.findViewById(R.id.bt_decrease_date_chart);

        // The chart children come in threes per column: feeling icon, activity icon, weight point.
        // The first label is day -6, so column k is day k-6. Column 2 is day -4 (mood 4, activity
        // 2), column 5 is day -1 (mood 5, activity 3), and column 6 is today, which has no entry.
        assertEquals(column(-6), text(tab.getWindow().getDecorView(), R.id.tv_dateLabel1));
        assertTrue(shows(chart.getChildAt(3 * 2), R.drawable.new_chart_icon_feeling_happy));
        assertTrue(shows(chart.getChildAt(3 * 2 + 1), R.drawable.new_chart_icon_activity_medium));
        assertTrue(shows(chart.getChildAt(3 * 5), R.drawable.new_chart_icon_feeling_motivated));
        assertTrue(shows(chart.getChildAt(3 * 5 + 1), R.drawable.new_chart_icon_activity_high));
        assertFalse(shows(chart.getChildAt(3 * 6), R.drawable.new_chart_icon_feeling_motivated));
        assertEquals(View.INVISIBLE, next.getVisibility());

        // The previous week begins at day -9, the plan's start, so column 1 (children 3 and 4) is
        // day -8 with mood 1 and activity 1. There is no earlier week, so previous is hidden.
        previous.performClick();
        ProgressFlow.settle();
        assertEquals(column(-9), text(tab.getWindow().getDecorView(), R.id.tv_dateLabel1));
        assertTrue(shows(chart.getChildAt(3), R.drawable.new_chart_icon_feeling_confident));
        assertTrue(shows(chart.getChildAt(4), R.drawable.new_chart_icon_activity_low));
        assertEquals(View.INVISIBLE, previous.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());

        // A 100 ms swipe from near the right edge to near the left moves forward one week, back to
        // the week starting at day -6.
        ProgressFlow.touch(chart, chart.getWidth() - 20, 20, chart.getHeight() / 2, 100);
        ProgressFlow.settle();
        assertEquals(column(-6), text(tab.getWindow().getDecorView(), R.id.tv_dateLabel1));
        // Tapping the middle of column 5's point (day -1) opens the weight dialog with that day's
        // 176.
        View point = chart.getChildAt(3 * 5 + 2);
        int x = (point.getLeft() + point.getRight()) / 2;
        ProgressFlow.touch(chart, x, x, point.getTop() + 10, 20);
        assertEquals(176, weightIn(ShadowDialog.getLatestDialog()));
    }

    private static View portrait(ProgressTabActivity tab) {
        return tab.getSupportFragmentManager().findFragmentById(R.id.frag_progressPortrait).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String column(int offset) {
        return new SimpleDateFormat("M/d").format(day(offset));
    }

    // The digits are read hundreds first, each step multiplying by ten: 1, 7, 5 gives 10, then
    // 107, then 1075? No: 0*10+1=1, 1*10+7=17, 17*10+5=175.
    private static int weightIn(Dialog dialog) {
        int value = 0;
        for (int id : new int[]{R.id.weight_1, R.id.weight_2, R.id.weight_3}) {
            value = value * 10 + ((ValuePicker) dialog.findViewById(id)).getCurrent();
        }
        return value;
    }
}
