/*
 * Robolectric tests that build the date picker, the progress chart and the image queue directly on
 * the application context, calling TestApp.reset before each test. The date test moves the picker
 * from February into longer months and steps the day down. The chart test lays the chart out at
 * two widths, draws it, then gives it an earlier week. The image test queues a relative path and a
 * request with no view ahead of a good one, then waits for the good one to load.
 */
package com.velvenex.seltetra.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.seltetra.R;
import com.velvenex.seltetra.TestApp;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.DailyProgress;
import com.velvenex.seltetra.utils.ConverterHelper;
import com.velvenex.seltetra.utils.URLImageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The date picker, the week chart and the image loader, on their own. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * The Robolectric application that every view in these tests is built on.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    @Test
    public void dateSetInALongerMonthStepsWithinThatMonth() {
        RelativeLayout box = new RelativeLayout(context);
        // The picker adds its views to box, which is why the day field and its step buttons are
        // looked up there.
        DatePicker picker = new DatePicker(context, box, false);
        View dayUp = box.findViewById(R.id.date_day).findViewById(R.id.vp_increment);
        View dayDown = box.findViewById(R.id.date_day).findViewById(R.id.vp_decrement);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        cal.set(2025, Calendar.FEBRUARY, 10);
        picker.setValue(cal.getTime());
        dayUp.performClick(); // the day picker now counts February's 28 days
        // Setting January 31 must widen the day field back to 31 days, so stepping down from 31
        // gives 30.
        cal.set(2025, Calendar.JANUARY, 31);
        picker.setValue(cal.getTime());
        dayDown.performClick();
        assertEquals("2025-01-30", format.format(picker.getValue()));

        cal.set(2025, Calendar.FEBRUARY, 10);
        // The same steps go through the Calendar overload of setValue: from February's 28 days to
        // March 31, then down to 30.
        picker.setValue(cal);
        dayUp.performClick();
        cal.set(2025, Calendar.MARCH, 31);
        picker.setValue(cal);
        dayDown.performClick();
        assertEquals("2025-03-30", format.format(picker.getValue()));
    }

    @Test
    public void chartDrawsShadesFromTodayAndShowsEachWeeksOwnIcons() {
        ProgressChartView chart = new ProgressChartView(context);
        FrameLayout parent = new FrameLayout(context);
        parent.addView(chart);
        // today is cloned before start moves back two days, so it stays on today's midnight.
        Calendar start = ConverterHelper.setDateToMidnight(Calendar.getInstance());
        Calendar today = (Calendar) start.clone();
        start.add(Calendar.DATE, -2);
        // The data arrives before any measure, so the chart has to keep it until its first layout.
        chart.setData(start, week(start.getTime(), 170, 2, 1), today); // before the first layout
        layOut(parent, 700);
        // Child 3 * 7 + 3 = 24 sits at 3/7 of the width: 300 of 700 here, and 600 of 1400 after
        // the turn.
        assertEquals(300, chart.getChildAt(3 * 7 + 3).getLeft()); // days after today are shaded
        layOut(parent, 1400); // turned
        assertEquals(600, chart.getChildAt(3 * 7 + 3).getLeft());

        // The canvas matches the last layout, 1400 by 800.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1400, 800, Bitmap.Config.ARGB_8888));
        parent.draw(canvas);
        assertEquals(2 + 6, shadowOf(canvas).getLinePaintHistoryCount()); // the chart's dividers

        // Moving start back seven days shows the earlier week, where weight 172 is logged with
        // feeling 0 and activity 0.
        start.add(Calendar.DATE, -7);
        chart.setData(start, week(start.getTime(), 172, 0, 0), today);
        layOut(parent, 1400);
        assertNull(((BitmapDrawable) ((ImageView) chart.getChildAt(0)).getDrawable()).getBitmap()); // no feeling
        assertNull(((BitmapDrawable) ((ImageView) chart.getChildAt(1)).getDrawable()).getBitmap()); // no activity
        assertTrue(chart.getChildAt(2).isDirty()); // the bubble, at the same place, shows 172 lbs
    }

    @Test
    public void malformedOrViewlessImagesDoNotStopTheQueue() {
        URLImageManager images = URLImageManager.getInstance();
        ImageView first = new ImageView(context), second = new ImageView(context);
        // System.nanoTime gives each run addresses that no earlier run queued.
        String url = DataProvider.BADGE_IMAGES_URL + System.nanoTime();
        // A relative path rather than a full address stands first in the queue.
        images.queue(first, "badges/1.png", false, Bitmap.CompressFormat.PNG);
        images.queue(null, url + "a.png", false, Bitmap.CompressFormat.PNG);
        images.queue(second, url + "b.png", false, Bitmap.CompressFormat.PNG);
        // waitUntil returns only when the third request has set a drawable, so the test passes
        // only if the two bad entries do not stop the queue.
        TestApp.waitUntil(() -> second.getDrawable() != null);
    }

    /**
     * One entry keyed by day, the same Date the DailyProgress carries.
     */
    private static HashMap<Date, DailyProgress> week(Date day, int weight, int feeling, int activity) {
        HashMap<Date, DailyProgress> week = new HashMap<Date, DailyProgress>();
        week.put(day, new DailyProgress(weight, feeling, activity, day));
        return week;
    }

    /**
     * Measures exactly width by 800 and places the view at the origin, the way a screen of that
     * size would.
     */
    private static void layOut(View view, int width) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, 800);
    }
}
