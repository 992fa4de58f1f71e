/*
 * Draws a seven-day progress chart with one column per day: a feeling icon along the top, a weight
 * marker in the middle band and an activity icon along the bottom. setData stores the start day
 * and the date-keyed map, then updateViews fills each column and records the weight range, and
 * requests layout. onLayout places the markers by scaling each weight into that range, and onDraw
 * joins their circle centres with a line. A full-size touch view added last receives touches:
 * flings become swipe callbacks, and single taps are hit-tested against the children and turned
 * into clicks that report the column's date and progress.
 */
package com.velvenex.seltetra.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.models.DailyProgress;
import com.velvenex.seltetra.utils.ConverterHelper;
import com.seltetra.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class ProgressChartView extends ViewGroup {

   /**
    * Fling limits in raw pixels, not scaled by density, unlike the layout sizes below.
    */
   private static final int SWIPE_MIN_DISTANCE = 120;
   private static final int SWIPE_MAX_OFF_PATH = 250;
   private static final int SWIPE_THRESHOLD_VELOCITY = 200;

   /**
    * Sizes in density-independent units; every use multiplies them by mScreenScale.
    */
   private static final int FEELING_HEIGHT = 40;
   private static final int ACTIVITY_HEIGHT = 30;
   private static final int FEELING_ACTIVITY_MARGIN = 4;
   private static final int GRAPH_OFFSET = 10;
   public static final int TOTAL_NUMBER_OF_DAYS = 7;

   private ArrayList<ImageView> mFeelingViews;
   private ArrayList<ImageView> mActivityViews;
   private ArrayList<WeightView> mWeightViews;

   private TextView mEnterWeightTextView;
   private TextView mEnterFeelingsTextView;
   private TextView mEnterActivityLevelTextView;

   /**
    * True only when setData received an empty map; onLayout then shows the three hint labels.
    */
   private boolean mShowWatermarks;
   /**
    * The middle band between the feeling row and the activity row, set in onLayout and filled in
    * onDraw.
    */
   private Rect mChartRect;

   /**
    * Column index where the dimming overlay starts, or -1 for no overlay. It stays 0 until setData
    * runs, so the overlay covers every column until then.
    */
   private int mInactiveOffset;
   private View mInactiveView;

   private Paint mLinePaint;
   private Paint mDividerPaint;
   private Paint mDotPaint;
   private Paint mTextPaint;
   private Paint mChartBackgroundPaint;

   private Bitmap mBubbleBitmap;

   private float mScreenScale;

   private Calendar mStartCal;
   private HashMap<Date, DailyProgress> mData;

   /**
    * Observed weight range widened by 5 on each side, so a lone weight lands mid-band instead of
    * on an edge.
    */
   private int mMinValue;
   private int mMaxValue;

   /**
    * Circle centre of the previous day that had a weight, used by onDraw to chain line segments.
    */
   private Point mLastPoint;

   /**
    * Map a feeling or activity value minus one to a drawable id.
    */
   private HashMap<Integer, Integer> mFeelingIcons;
   private HashMap<Integer, Integer> mActivityIcons;

   private View mTouchView;
   private GestureDetector gestureDetector;
   private View.OnTouchListener gestureListener;

   private ProgressChartViewTouchListener mTouchListener;

   public interface ProgressChartViewTouchListener {
      public void feelingClicked(Date date, DailyProgress progress);
      public void activityClicked(Date date, DailyProgress progress);
      public void weightClicked(Date date, DailyProgress progress);
      public void swipeRight();
      public void swipeLeft();
   }

   public ProgressChartView(Context context) {
      super(context);
      init();
   }

   public ProgressChartView(Context context, AttributeSet attrs) {
      super(context, attrs);
      init();
   }

   public ProgressChartView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      init();
   }

   /**
    * Children are added in order: feeling, activity and weight view for each day, interleaved. The
    * three hint labels, the overlay and the touch view follow. That order decides drawing order,
    * with the touch view on top, and the search order in handleTap. The click listeners find the
    * column through indexOf on their own per-type list, so child indices don't matter to them.
    */
   private void init() {

      final Resources res = getResources();
      final DisplayMetrics metrics = res.getDisplayMetrics();
      mScreenScale = metrics.density;

      mChartRect = new Rect();
      // A ViewGroup skips its own onDraw unless told otherwise; the chart draws its background,
      // dividers and weight lines there.
      setWillNotDraw(false);

      mFeelingViews = new ArrayList<ImageView>();
      mActivityViews = new ArrayList<ImageView>();
      mWeightViews = new ArrayList<ProgressChartView.WeightView>();

      OnClickListener feelingClickListener = new OnClickListener() {

         @Override
         public void onClick(View v) {
            if (mTouchListener != null) {
               // Index i in the list is day i from mStartCal, so the same Date instance that keyed
               // the data lookup is rebuilt.
               Date selectedDate = getDate(mFeelingViews.indexOf(v));
               mTouchListener.feelingClicked(selectedDate, mData.get(selectedDate));
            }
         }
      };

      OnClickListener activityClickListener = new OnClickListener() {

         @Override
         public void onClick(View v) {
            if (mTouchListener != null) {
               Date selectedDate = getDate(mActivityViews.indexOf(v));
               mTouchListener.activityClicked(selectedDate, mData.get(selectedDate));
            }
         }
      };

      OnClickListener weightClickListener = new OnClickListener() {

         @Override
         public void onClick(View v) {
            if (mTouchListener != null) {
               Date selectedDate = getDate(mWeightViews.indexOf(v));
               mTouchListener.weightClicked(selectedDate, mData.get(selectedDate));
            }
         }
      };

      Context context = getContext();

      for (int i = 0; i < TOTAL_NUMBER_OF_DAYS; i++) {

         ImageView iv = new ImageView(context);
         iv.setOnClickListener(feelingClickListener);
         iv.setScaleType(ScaleType.CENTER);
         mFeelingViews.add(iv);
         addView(iv);

         iv = new ImageView(context);
         iv.setOnClickListener(activityClickListener);
         iv.setScaleType(ScaleType.CENTER);
         mActivityViews.add(iv);
         addView(iv);

         WeightView weightView = new WeightView(context);
         weightView.setOnClickListener(weightClickListener);
         mWeightViews.add(weightView);
         addView(weightView);
      }

      mEnterFeelingsTextView = new TextView(context);
      mEnterFeelingsTextView.setText(SKDYPApplication.getAppContext().getResources().getString(R.string.enter_feelings));
      mEnterFeelingsTextView.setTextColor(0xffcccccc);
      mEnterFeelingsTextView.setTextSize(20);
      mEnterFeelingsTextView.setTypeface(SKDYPApplication.getTypeFace("Caecilir_Bold"), Typeface.NORMAL);
      mEnterFeelingsTextView.setGravity(Gravity.CENTER);

      addView(mEnterFeelingsTextView);

      mEnterWeightTextView = new TextView(context);
      mEnterWeightTextView.setText(SKDYPApplication.getAppContext().getResources().getString(R.string.enter_weight));
      mEnterWeightTextView.setTextColor(0xffCCCCCC);
      mEnterWeightTextView.setTextSize(20);
      mEnterWeightTextView.setGravity(Gravity.CENTER);
      mEnterWeightTextView.setTypeface(SKDYPApplication.getTypeFace("Caecilir_Bold"), Typeface.NORMAL);
      addView(mEnterWeightTextView);

      mEnterActivityLevelTextView = new TextView(context);
      mEnterActivityLevelTextView.setText(SKDYPApplication.getAppContext().getResources().getString(R.string.enter_activity));
      mEnterActivityLevelTextView.setTextColor(0xffcccccc);
      mEnterActivityLevelTextView.setTextSize(20);
      mEnterActivityLevelTextView.setGravity(Gravity.CENTER);
      mEnterActivityLevelTextView.setTypeface(SKDYPApplication.getTypeFace("Caecilir_Bold"), Typeface.NORMAL);
      addView(mEnterActivityLevelTextView);

      mInactiveView = new View(context);
      mInactiveView.setBackgroundColor(0x55000000);
      addView(mInactiveView);

      // A blank view laid out over the whole chart. Being the last child, it is first in line for
      // touches, so all input passes through the gesture detector rather than reaching the icons
      // directly.
      mTouchView = new View(context);
      addView(mTouchView);

      gestureDetector = new GestureDetector(new SwipeGestureDetector());

      gestureListener = new View.OnTouchListener() {
         public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
         }
      };

      mTouchView.setOnTouchListener(gestureListener);

      mDividerPaint = new Paint();
      mDividerPaint.setColor(0xffcccccc);
      mDividerPaint.setStyle(Style.STROKE);
      mDividerPaint.setStrokeWidth(1);

      mChartBackgroundPaint = new Paint();
      mChartBackgroundPaint.setColor(0xfff6f4f4);
      mChartBackgroundPaint.setStyle(Style.FILL);

      mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      mLinePaint.setStyle(Style.FILL_AND_STROKE);
      mLinePaint.setStrokeWidth(2 * mScreenScale);
      mLinePaint.setColor(0xffed174f);

      mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      mDotPaint.setStyle(Style.FILL);
      mDotPaint.setColor(0xffffffff);

      mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      mTextPaint.setColor(0xffffffff);
      mTextPaint.setTextSize(12 * mScreenScale);
      mTextPaint.setTypeface(Typeface.create("Helvetica", Typeface.BOLD));

      // Decoded once and shared by all seven weight views.
      mBubbleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.chart_popover);

      // keys are the feeling / activity value minus one
      mFeelingIcons = new HashMap<Integer, Integer>();
      mFeelingIcons.put(0, R.drawable.new_chart_icon_feeling_confident);
      mFeelingIcons.put(1, R.drawable.new_chart_icon_feeling_hungry);
      mFeelingIcons.put(2, R.drawable.new_chart_icon_feeling_drained);
      mFeelingIcons.put(3, R.drawable.new_chart_icon_feeling_happy);
      mFeelingIcons.put(4, R.drawable.new_chart_icon_feeling_motivated);
      mFeelingIcons.put(5, R.drawable.new_chart_icon_feeling_cranky);

      mActivityIcons = new HashMap<Integer, Integer>();
      mActivityIcons.put(0, R.drawable.new_chart_icon_activity_low);
      mActivityIcons.put(1, R.drawable.new_chart_icon_activity_medium);
      mActivityIcons.put(2, R.drawable.new_chart_icon_activity_high);
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

      // With an exact or at-most spec this is the given size; an unspecified spec would yield
      // Integer.MAX_VALUE.
      final int width = getDefaultSize(Integer.MAX_VALUE, widthMeasureSpec);
      final int height = getDefaultSize(Integer.MAX_VALUE, heightMeasureSpec);
      setMeasuredDimension(width, height);

      // the image views are laid out at fixed sizes, so they are not measured here

      for (WeightView weightView : mWeightViews) {
         // WeightView ignores the specs and measures itself at a fixed 48 by 58 density units.
         measureChild(weightView, widthMeasureSpec, heightMeasureSpec);
      }

      measureChild(mEnterFeelingsTextView, widthMeasureSpec, heightMeasureSpec);
      measureChild(mEnterWeightTextView, widthMeasureSpec, heightMeasureSpec);
      measureChild(mEnterActivityLevelTextView, widthMeasureSpec, heightMeasureSpec);
      measureChild(mInactiveView, widthMeasureSpec, heightMeasureSpec);
   }

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) {

      int w = getWidth();
      int h = getHeight();

      // Integer division; any leftover pixels stay empty at the right edge.
      int columnWidth = w / TOTAL_NUMBER_OF_DAYS;
      int xOffset = 0;

      for (ImageView iv : mFeelingViews) {
         iv.layout(xOffset, (int) (FEELING_ACTIVITY_MARGIN * mScreenScale), xOffset + columnWidth, (int) ((FEELING_ACTIVITY_MARGIN + FEELING_HEIGHT) * mScreenScale));
         xOffset += columnWidth;
      }

      xOffset = 0;

      for (ImageView iv : mActivityViews) {
         iv.layout(xOffset, h - (int) ((FEELING_ACTIVITY_MARGIN + ACTIVITY_HEIGHT) * mScreenScale), xOffset + columnWidth, h - (int) (FEELING_ACTIVITY_MARGIN * mScreenScale));
         xOffset += columnWidth;
      }

      // chartTop is 48 density units (icon height plus two margins), and chartBottom sits 38 units
      // above the bottom edge. onDraw draws its dividers at the same values.
      int chartTop = (int) ((FEELING_HEIGHT + (FEELING_ACTIVITY_MARGIN * 2)) * mScreenScale);
      int chartBottom = h - (int) ((ACTIVITY_HEIGHT + FEELING_ACTIVITY_MARGIN * 2) * mScreenScale);

      mChartRect.left = 0;
      mChartRect.top = chartTop;
      mChartRect.right = w;
      mChartRect.bottom = chartBottom;

      // make the graph a little smaller
      final int graphOffset = (int) (GRAPH_OFFSET * mScreenScale);
      final int graphTop = chartTop + graphOffset;
      final int graphBottom = chartBottom - graphOffset;

      final int chartHeight = graphBottom - graphTop;

      xOffset = (int) (columnWidth / 2.0);

      // xOffset starts at the centre of column 0 and advances one column per day.
      for (WeightView wv : mWeightViews) {
         final int weight = wv.getWeight();
         if (weight > 0) {
            // A heavier weight sits higher. For example, weights 180 and 190 give a range of 175
            // to 195, and 180 scales to 1 - 5/20 = 0.75, three quarters of the way down the graph.
            final float scale = 1.0f - ((weight - mMinValue) / ((float) (mMaxValue - mMinValue)));
            final int yOffset = graphTop + (int) (scale * chartHeight);
            // The view is shifted so its circle, 23 units in from the left, sits on the column
            // centre. The circle's centre ends up 3 units below yOffset because of the bubble
            // padding.
            final int wvl = xOffset - (int) (WeightView.DEFAULT_X_OFFSET * mScreenScale);
            final int wvt = yOffset - (int) (WeightView.DEFAULT_Y_OFFSET * mScreenScale);

            wv.layout(wvl, wvt, wvl + (int) (WeightView.DEFAULT_WIDTH * mScreenScale), wvt + (int) (WeightView.DEFAULT_HEIGHT * mScreenScale));
         } else {
            // A day without a weight gets a view spanning the whole column of the graph band, so a
            // tap anywhere there still reaches weightClicked.
            final int wvl = xOffset - (int) (columnWidth / 2.0);
            wv.layout(wvl, graphTop, wvl + columnWidth, graphBottom);
         }
         xOffset += columnWidth;
      }

      mTouchView.layout(0, 0, w, h);

      if (mShowWatermarks) {
         mEnterFeelingsTextView.setVisibility(View.VISIBLE);
         mEnterWeightTextView.setVisibility(View.VISIBLE);
         mEnterActivityLevelTextView.setVisibility(View.VISIBLE);

         // Each label is centred horizontally. Vertically, the first is centred in the feeling
         // strip, the second in the full height and the third in the strip below chartBottom.
         int left = (int) ((w - mEnterFeelingsTextView.getMeasuredWidth()) / 2.0);
         int top = (int) ((chartTop - mEnterFeelingsTextView.getMeasuredHeight()) / 2.0);
         mEnterFeelingsTextView.layout(left, top, left + mEnterFeelingsTextView.getMeasuredWidth(), top + mEnterFeelingsTextView.getMeasuredHeight());

         left = (int) ((w - mEnterWeightTextView.getMeasuredWidth()) / 2.0);
         top = (int) ((h - mEnterWeightTextView.getMeasuredHeight()) / 2.0);
         mEnterWeightTextView.layout(left, top, left + mEnterWeightTextView.getMeasuredWidth(), top + mEnterWeightTextView.getMeasuredHeight());

         left = (int) ((w - mEnterActivityLevelTextView.getMeasuredWidth()) / 2.0);
         top = chartBottom + (int) ((h - chartBottom - mEnterActivityLevelTextView.getMeasuredHeight()) / 2.0);
         mEnterActivityLevelTextView.layout(left, top, left + mEnterActivityLevelTextView.getMeasuredWidth(), top + mEnterActivityLevelTextView.getMeasuredHeight());
      } else {
         mEnterFeelingsTextView.setVisibility(View.INVISIBLE);
         mEnterWeightTextView.setVisibility(View.INVISIBLE);
         mEnterActivityLevelTextView.setVisibility(View.INVISIBLE);
      }

      if (-1 != mInactiveOffset) {
         mInactiveView.setVisibility(View.VISIBLE);
         // Dims from the left edge of column mInactiveOffset to the right edge; an offset of 3
         // with 100-pixel columns starts the overlay at x = 300.
         mInactiveView.layout(columnWidth * mInactiveOffset, 0, w, h);
      } else {
         mInactiveView.setVisibility(View.GONE);
      }
   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);

      final int w = getWidth();
      final int h = getHeight();

      final int columnWidth = w / TOTAL_NUMBER_OF_DAYS;

      // ViewGroup draws children after this, so the connecting line ends up beneath the weight
      // bubbles and circles.
      canvas.drawRect(mChartRect, mChartBackgroundPaint);

      int y = (int) ((FEELING_HEIGHT + (FEELING_ACTIVITY_MARGIN * 2)) * mScreenScale);
      canvas.drawLine(0, y, w, y, mDividerPaint);

      y = h - (int) ((ACTIVITY_HEIGHT + FEELING_ACTIVITY_MARGIN * 2) * mScreenScale);
      canvas.drawLine(0, y, w, y, mDividerPaint);

      // Six vertical dividers separate the seven columns, each running the full height.
      for (int i = 1; i < TOTAL_NUMBER_OF_DAYS; i++) {
         int x = i * columnWidth;
         canvas.drawLine(x, 0, x, h, mDividerPaint);
      }

      // Days without a weight are skipped, so the line joins the nearest weighed days across any
      // gap.
      mLastPoint = null;

      for (WeightView weightView : mWeightViews) {

         final int weight = weightView.getWeight();

         if (weight > 0) {

            // Already in this view's coordinates, because WeightView.onLayout adds its own left
            // and top.
            Point point = weightView.getCirclePoint();

            if (mLastPoint != null) {
               canvas.drawLine(mLastPoint.x, mLastPoint.y, point.x, point.y, mLinePaint);
            }

            mLastPoint = point;
         }
      }
   }

   /**
    * One weight marker: a circle on the line plus a bubble bitmap with the weight text above it.
    * An mWeight of -1 or any non-positive value means no entry and draws nothing.
    */
   private class WeightView extends ViewGroup {

      public static final int DEFAULT_WIDTH = 48;
      public static final int DEFAULT_HEIGHT = 58;
      public static final int DEFAULT_X_OFFSET = 23;
      public static final int DEFAULT_Y_OFFSET = 43;

      private static final int BUBBLE_PADDING = 3;
      private static final int OUTER_CIRCLE_RADIUS = 10;
      private static final int INNER_CIRCLE_RADIUS = 7;

      private Point mCirclePoint;
      private int mWeight = -1;

      public WeightView (Context context) {
         super(context);
         init();
      }

      public WeightView(Context context, AttributeSet attrs) {
         super(context, attrs);
      }

      public WeightView(Context context, AttributeSet attrs, int defStyle) {
         super(context, attrs, defStyle);
      }

      private void init() {
         setBackgroundColor(Color.TRANSPARENT);
         mCirclePoint = new Point();
      }

      @Override
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
         setMeasuredDimension((int) (DEFAULT_WIDTH * mScreenScale), (int) (DEFAULT_HEIGHT * mScreenScale));
      }

      @Override
      protected void onLayout(boolean changed, int l, int t, int r, int b) {
         // l and t are positions in the parent, so mCirclePoint is stored in parent coordinates.
         // This is what the outer onDraw needs, and onDraw below subtracts getLeft and getTop to
         // return to local coordinates.
         mCirclePoint.x = l + (int) (DEFAULT_X_OFFSET * mScreenScale);
         mCirclePoint.y = t + (int) (DEFAULT_Y_OFFSET * mScreenScale) + ((int) (BUBBLE_PADDING * mScreenScale));
      }

      @Override
      protected void onDraw(Canvas canvas) {
         super.onDraw(canvas);

         if (mWeight > 0) {

            int x = mCirclePoint.x - getLeft();
            int y = mCirclePoint.y - getTop();

            canvas.drawCircle(x, y, OUTER_CIRCLE_RADIUS * mScreenScale, mLinePaint);
            canvas.drawCircle(x, y, INNER_CIRCLE_RADIUS * mScreenScale, mDotPaint);

            // The bubble is drawn at the view's top-left, with the text at x 2 and a baseline 15
            // units down placed inside it.
            canvas.drawBitmap(mBubbleBitmap, 0, 0, mLinePaint);

            canvas.drawText(String.format(SKDYPApplication.getAppContext().getResources().getString(R.string.myprogress_lbs), mWeight), 2, (int) (15 * mScreenScale), mTextPaint);
         }
      }

      /**
       * invalidate only repaints; the position changes when the outer updateViews requests layout.
       */
      public void setWeight(int weight) {
         mWeight = weight;
         invalidate();
      }

      public int getWeight() {
         return mWeight;
      }

      public Point getCirclePoint() {
         return mCirclePoint;
      }
   }

   private Date getDate(int index) {
      // Cloned so that adding days leaves the stored start calendar unchanged.
      final Calendar cal = (Calendar) mStartCal.clone();
      cal.add(Calendar.DAY_OF_MONTH, index);
      return cal.getTime();
   }

   public void setProgressChartViewClickListener(ProgressChartViewTouchListener listener) {
      mTouchListener = listener;
   }

   /**
    * The calendar is kept by reference, and its time of day becomes part of every key. Data
    * entries are found only when their Date equals the start time plus whole days, to the
    * millisecond.
    */
   public void setData(Calendar cal, HashMap<Date, DailyProgress> data, Calendar today) {
      mStartCal = cal;
      mData = data;

      // Must come after mStartCal is set, since getOffset measures from it.
      mInactiveOffset = getOffset(today);

      mShowWatermarks = (mData.size() == 0);

      updateViews();
   }

   private int getOffset(Calendar today) {

      int offset = -1;

      // The offset counts columns through today. If today is day index 2, diff is 3 and the
      // overlay begins at the fourth column. Seven or more means the whole week is past, so there
      // is no overlay.
      final int diff = (int) ConverterHelper.daysBetween(mStartCal, today) + 1;

      if (diff < TOTAL_NUMBER_OF_DAYS) {

         // This is a column count; onLayout turns it into pixels with the width of that layout.
         offset = diff;
      }

      return offset;
   }

   private void updateViews() {

      // Starts inverted so the first real weight sets both bounds. If no day has a weight, the
      // bounds stay unusable, but onLayout never scales any view in that case.
      mMinValue = Integer.MAX_VALUE;
      mMaxValue = Integer.MIN_VALUE;

      final Calendar cal = (Calendar) mStartCal.clone();

      for (int i = 0; i < TOTAL_NUMBER_OF_DAYS; i++) {

         DailyProgress value = mData.get(cal.getTime());
         WeightView weightView = mWeightViews.get(i);

         // A day missing from the map clears its icons and weight. A present day with a
         // non-positive weight still shows its feeling and activity.
         if (null != value) {

            final int weight = value.getWeight();

            if (weight > 0) {
               mMinValue = Math.min(mMinValue, weight);
               mMaxValue = Math.max(mMaxValue, weight);
               weightView.setWeight(weight);
            } else {
               weightView.setWeight(-1);
            }

            updateFeelingAndActivityViews(i, value);

         } else {
            weightView.setWeight(-1);
            clearFeelingAndActivityViews(i);
         }
         cal.add(Calendar.DAY_OF_MONTH, 1);
      }

      mMinValue -= 5;
      mMaxValue += 5;

      // Marker positions depend on the new min and max, so a relayout rather than just a redraw is
      // needed.
      requestLayout();
   }

   private void updateFeelingAndActivityViews(int position, DailyProgress progress) {

      final  ImageView feelingView = mFeelingViews.get(position);

      final int feeling = progress.getFeeling();

      // Feelings start at 1, and 0 or below means none, which clears the column's icon.
      if (feeling > 0) {
         feelingView.setImageResource(mFeelingIcons.get(feeling - 1));
      } else {
         feelingView.setImageBitmap(null);
      }

      final ImageView activityView = mActivityViews.get(position);

      final int activity = progress.getActivity();

      // Activity values 1 to 3 pick the low, medium or high icon; 0 or below clears it.
      if (activity > 0) {
         activityView.setImageResource(mActivityIcons.get(activity - 1));
      } else {
         activityView.setImageBitmap(null);
      }
   }

   private void clearFeelingAndActivityViews(int position) {

      final ImageView feelingView = mFeelingViews.get(position);
      feelingView.setImageBitmap(null);
      final ImageView activityView = mActivityViews.get(position);
      activityView.setImageBitmap(null);
   }

   /**
    * Tests children in child order against their layout bounds, ignoring visibility, and clicks
    * only the first match. Feeling, activity and weight views come first, so they win over the
    * overlay and touch view that cover them.
    */
   private void handleTap(MotionEvent event) {

      final int x = (int) event.getX();
      final int y = (int) event.getY();

      final int childCount = getChildCount();

      for (int i = 0; i < childCount; i++) {

         View child = getChildAt(i);
         Rect rect = new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());

         if (rect.contains(x, y)) {
            child.performClick();
            break;
         }
      }

   }

   private class SwipeGestureDetector extends SimpleOnGestureListener {

      /**
       * Called only after onDown returned true, which keeps the touch view receiving the rest of
       * the gesture.
       */
      public boolean onSingleTapUp(MotionEvent e) {

         handleTap(e);
         return true;
      }

      @Override
      public boolean onDown(MotionEvent e) {
         return true;
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {

         boolean result = false;

         // Rejects flings that drift more than 250 pixels vertically before checking direction.
         if(Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
            return result;
         }

         // right to left swipe
         if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            if (mTouchListener != null) {
               mTouchListener.swipeLeft();
            }
            // The fling counts as handled even when no listener is set.
            result = true;
         } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            if (mTouchListener != null) {
               mTouchListener.swipeRight();
            }
            result = true;
         }

         return result;
      }
   }
}
