/*
 * Builds a date chooser from month, day and year ValuePicker wheels, inflates them from the
 * date_picker layout and places them in a caller-supplied ViewGroup. The chosen date is held in
 * mYear, mMonth and mDay. init pushes these fields into the wheels; onChanged and setValue move
 * the wheels, and assignValue reads them back into the fields. After each read, updateLimits
 * enables or disables each wheel's step up or down, depending on whether that step would pass the
 * optional minimum or maximum date.
 */
package com.velvenex.seltetra.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velvenex.seltetra.utils.ConverterHelper;
import com.velvenex.seltetra.views.picker.ValuePicker;
import com.seltetra.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

/**
 * The picker listens on all three wheels, so every step of any wheel arrives at onChanged.
 */
public class DatePicker extends LinearLayout implements ValuePicker.OnChangedListener {
	private static final int DEFAULT_START_YEAR = 1900;
	private static final int DEFAULT_END_YEAR = 2100;

	private final ValuePicker monthPicker;
	private final ValuePicker dayPicker;
	private final ValuePicker yearPicker;
	/**
	 * True only when a minimum date was given; together with lowerLimitCalendar it switches on the
	 * decrement checks in updateLimits.
	 */
	private final boolean restrictPastDate;
	private final boolean restrictFutureDate;
	private Calendar upperLimitCalendar;
	private Calendar lowerLimitCalendar;

	/**
	 * mMonth is zero based like Calendar.MONTH while the month wheel shows 1 to 12, hence the plus
	 * or minus one wherever the two meet.
	 */
	private int mDay;
	private int mMonth;
	private int mYear;
	private final int mStartYear;
	private final int mEndYear;

	public DatePicker(Context context, ViewGroup viewGroup, Date minDate, Date maxDate) {
		this(context, null, viewGroup, minDate, maxDate);
	}
	
	/**
	 * The minimum is today passed through setDateToMidnight, so earlier dates are blocked by
	 * default; there is no maximum.
	 */
	public DatePicker(Context context, ViewGroup viewGroup) {
		this(context, null, viewGroup, ConverterHelper.setDateToMidnight(Calendar.getInstance()).getTime(), null);
	}

	/**
	 * false gives no minimum at all; true behaves like the two-argument constructor.
	 */
	public DatePicker(Context context, ViewGroup viewGroup, boolean restrictPastDate) {
		this(context, null, viewGroup, restrictPastDate ? ConverterHelper.setDateToMidnight(Calendar.getInstance()).getTime() : null, null);
	}

	public DatePicker(Context context, ViewGroup viewGroup, boolean restrictPastDate, Date maxDate) {
		this(context, null, viewGroup, restrictPastDate ? ConverterHelper.setDateToMidnight(Calendar.getInstance()).getTime() : null, maxDate);
	}
	
	private DatePicker(Context context, AttributeSet attrs, ViewGroup viewGroup, Date minDate, Date maxDate) {
		this(context, attrs, 0, viewGroup, minDate, maxDate);
	}

	private DatePicker(Context context, AttributeSet attrs, int defStyle, ViewGroup viewGroup, Date minDate, Date maxDate) {
		super(context, attrs);
		final TypedArray attributesArray = context.obtainStyledAttributes(attrs, R.styleable.DatePicker);
		this.restrictPastDate = minDate != null;
		this.restrictFutureDate = maxDate != null;
		
		// Both limits are stored after setDateToMidnight, and updateLimits compares dates against
		// these normalized calendars.
		if (maxDate != null){
			this.upperLimitCalendar = Calendar.getInstance();
			this.upperLimitCalendar.setTime(maxDate);
			this.upperLimitCalendar = ConverterHelper.setDateToMidnight(this.upperLimitCalendar);
		}
		
		if (minDate != null){
			this.lowerLimitCalendar = Calendar.getInstance();
			this.lowerLimitCalendar.setTime(minDate);
			this.lowerLimitCalendar = ConverterHelper.setDateToMidnight(this.lowerLimitCalendar);
		}

		// The styleable's startYear and endYear give the year range, which defaults to 1900 to 2100.
		mStartYear = attributesArray.getInt(R.styleable.DatePicker_startYear, DEFAULT_START_YEAR);
		mEndYear = attributesArray.getInt(R.styleable.DatePicker_endYear, DEFAULT_END_YEAR);
		attributesArray.recycle();

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout theDate = (RelativeLayout) inflater.inflate(R.layout.date_picker, null);
		monthPicker = (ValuePicker) theDate.findViewById(R.id.date_month);
		dayPicker = (ValuePicker) theDate.findViewById(R.id.date_day);
		yearPicker = (ValuePicker) theDate.findViewById(R.id.date_year);
		
		configurePickers(monthPicker, dayPicker, yearPicker);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		// The wheels go into viewGroup, centred, not into this LinearLayout, so viewGroup must be
		// non-null and is what actually shows the picker.
		viewGroup.addView(theDate, rlp);
	}	

	private void configurePickers(ValuePicker monthPicker, ValuePicker dayPicker, ValuePicker yearPicker) {
		monthPicker.setFormatter(ValuePicker.TWO_DIGIT_FORMATTER);
		// The month wheel holds the numbers 1 to 12 and labels them with the locale's short month
		// names.
		monthPicker.setRange(1, 12, new DateFormatSymbols().getShortMonths());
		monthPicker.setOnChangeListener(this);

		dayPicker.setFormatter(ValuePicker.TWO_DIGIT_FORMATTER);
		dayPicker.setOnChangeListener(this);

		yearPicker.setRange(mStartYear, mEndYear);
		yearPicker.setOnChangeListener(this);
		yearPicker.refreshView();

		// Starts on today. assignValue then reads the wheels back and applies the limits once,
		// before any user step.
		Calendar cal = Calendar.getInstance();
		init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		assignValue();
	}

	void init(int year, int monthOfYear, int dayOfMonth) {
		this.mYear = year;
		this.mMonth = monthOfYear;
		this.mDay = dayOfMonth;
		this.updateSpinners();
	}

	private void updateSpinners() {
		this.updateDaySpinner();
		this.yearPicker.setCurrent(mYear);
		this.monthPicker.setCurrent(mMonth + 1);
	}

	/**
	 * The day range is set to the month's length before setCurrent, so February 2024 gives 1 to
	 * 29.
	 */
	private void updateDaySpinner() {
		Calendar cal = Calendar.getInstance();
		cal.set(mYear, mMonth, mDay);
		int max = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		dayPicker.setRange(1, max);
		dayPicker.setCurrent(mDay);
	}

	/**
	 * updateLimits works from the fields, so they are refreshed from the wheels first.
	 */
	private void assignValue() {
		mDay = dayPicker.getCurrent();
		mMonth = monthPicker.getCurrent() - 1;
		mYear = yearPicker.getCurrent();
		this.updateLimits();
	}
	
	void updateLimits(){
		if(restrictPastDate && lowerLimitCalendar != null){
			// previous keeps the present time of day from getInstance. With a minimum of January
			// 10 and the current date January 11, the day before is January 10 after midnight,
			// which is after the limit, so one more step down is allowed; on January 10 the check
			// fails.
			Calendar previous = Calendar.getInstance();
			previous.set(mYear, mMonth, mDay);
			previous.add(Calendar.DATE, -1);
			this.dayPicker.setDecrementEnabled(previous.after(this.lowerLimitCalendar));
			// Each check undoes the previous shift before applying the next one, so the month and
			// year tests start again from the current date.
			previous.add(Calendar.DATE, 1);
			previous.add(Calendar.MONTH, -1);
			this.monthPicker.setDecrementEnabled(previous.after(this.lowerLimitCalendar));
			previous.add(Calendar.MONTH, 1);
			previous.add(Calendar.YEAR, -1);
			this.yearPicker.setDecrementEnabled(previous.after(this.lowerLimitCalendar));
		}
		
		if(restrictFutureDate && upperLimitCalendar != null){
			// next becomes the last second of the current day. With a maximum of January 20
			// normalized to its start, the current date January 19 yields January 19 23:59:59,
			// which is before the limit, so the day can still step up once.
			Calendar next = Calendar.getInstance();
			next.set(mYear, mMonth, mDay);
			next = ConverterHelper.setDateToMidnight(next);
			next.add(Calendar.DATE, 1);
			next.add(Calendar.SECOND, -1);
			this.dayPicker.setIncrementEnabled(next.before(this.upperLimitCalendar));
			// Stepping back one day and forward one month gives the end of the day before the date
			// one month ahead, which tests whether that date is still within the maximum.
			next.add(Calendar.DATE, -1);
			next.add(Calendar.MONTH, 1);
			this.monthPicker.setIncrementEnabled(next.before(this.upperLimitCalendar));
			next.add(Calendar.MONTH, -1);
			next.add(Calendar.YEAR, 1);
			this.yearPicker.setIncrementEnabled(next.before(this.upperLimitCalendar));
		}
	}

	@Override
	public void onChanged(ValuePicker picker, int oldVal, int newVal) {
		Calendar cal = Calendar.getInstance();
		cal.set(mYear, mMonth, mDay);
		Calendar previous = Calendar.getInstance();
		previous.set(mYear, mMonth, mDay);

		// The wheels wrap around, so raw differences can be misleading. Day 31 to 1 becomes +1,
		// making January 31 into February 1, and month 12 to 1 becomes +1, so the year rolls over.
		int delta = newVal - oldVal;

		// Wrap-around: reaching 1 from anything but 2 is a step forward,
		// leaving 1 for anything but 2 is a step back
		if (newVal == 1 && oldVal != 2)
			delta = 1;
		else if (oldVal == 1 && newVal != 2)
			delta = -1;

		// Calendar.add carries over between fields. A month step from January 31 lands on the last
		// day of February, and the code below then moves every wheel to match.
		if (picker == dayPicker) {
			cal.add(Calendar.DAY_OF_MONTH, delta);
			previous.add(Calendar.DAY_OF_MONTH, delta);
		} else if (picker == monthPicker) {
			cal.add(Calendar.MONTH, delta);
			previous.add(Calendar.MONTH, delta);
		} else if (picker == yearPicker) {
			cal.add(Calendar.YEAR, delta);
			previous.add(Calendar.YEAR, delta);
		}

		// The day range is changed to the new month's length before the day is set, so a day such
		// as 29 stays valid.
		dayPicker.setRange(1, cal.getActualMaximum(Calendar.DAY_OF_MONTH), false, false);
		dayPicker.changeCurrent(cal.get(Calendar.DAY_OF_MONTH), false);
		monthPicker.changeCurrent(cal.get(Calendar.MONTH) + 1, false);
		yearPicker.changeCurrent(cal.get(Calendar.YEAR), false);
		assignValue();
	}

	public void setValue(Date date) {
		if (date != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			// The day range is set to the new month's length first, as in onChanged, so the day
			// steps within that month and not within the one shown before.
			dayPicker.setRange(1, cal.getActualMaximum(Calendar.DAY_OF_MONTH), false, false);
			dayPicker.setCurrent(cal.get(Calendar.DAY_OF_MONTH));
			monthPicker.setCurrent(cal.get(Calendar.MONTH) + 1);
			yearPicker.setCurrent(cal.get(Calendar.YEAR));
			assignValue();
		}
	}
	
	/**
	 * Does the same as the Date overload, taking the date from cal; a null cal changes nothing.
	 */
	public void setValue(Calendar cal) {
        if (cal != null) {
            dayPicker.setRange(1, cal.getActualMaximum(Calendar.DAY_OF_MONTH), false, false);
            dayPicker.setCurrent(cal.get(Calendar.DAY_OF_MONTH));
            monthPicker.setCurrent(cal.get(Calendar.MONTH) + 1);
            yearPicker.setCurrent(cal.get(Calendar.YEAR));
            assignValue();
        }
    }

	/**
	 * Only the date parts are set, so the result carries the present time of day, not midnight.
	 */
	public Date getValue() {
		Calendar cal = Calendar.getInstance();
		cal.set(mYear, mMonth, mDay);
		return cal.getTime();
	}
	
	/**
	 * Each call builds a new Calendar, so changing it does not affect the picker.
	 */
	public Calendar getCal() {
		Calendar cal = Calendar.getInstance();
		cal.set(mYear, mMonth, mDay);
		return cal;
	}
}
