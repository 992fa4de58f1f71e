/*
 * Shows a height as two ValuePickers, feet and inches, and exchanges it as a total number of
 * inches. The constructor inflates the picker layout and adds it to the given viewGroup, not to
 * this LinearLayout. Every change to either picker comes back through onChanged. There an inch
 * step that wraps across 0 moves the feet by one, and updateLimits turns the arrows off at 3 ft 0
 * in and 6 ft 7 in.
 */
package com.velvenex.seltetra.views;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velvenex.seltetra.views.picker.ValuePicker;
import com.seltetra.R;

public class HeightPicker extends LinearLayout implements ValuePicker.OnChangedListener {

	private static int DEFAULT_FEET = 5;
	private static int DEFAULT_INCHES = 3;

	/**
	 * The inch bounds only count together with the matching foot bound: 0 in at 3 ft and 7 in at 6
	 * ft.
	 */
	private int MIN_HEIGHT_FEET = 3;
	private int MIN_HEIGHT_INCHES = 0;
	private int MAX_HEIGHT_FEET = 6;
	private int MAX_HEIGHT_INCHES = 7;

	private ValuePicker ftPicker;
	private ValuePicker inPicker;

	public HeightPicker(Context context, ViewGroup viewGroup) {
		this(context, null, viewGroup);
	}

	public HeightPicker(Context context, AttributeSet attrs, ViewGroup viewGroup) {
		this(context, attrs, 0, viewGroup);
	}

	public HeightPicker(Context context, AttributeSet attrs, int defStyle, ViewGroup viewGroup) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent and then added to viewGroup below, so callers must pass a real
		// container.
		RelativeLayout theView = (RelativeLayout) inflater.inflate(R.layout.height_picker, null);

		ftPicker = ((ValuePicker) theView.findViewById(R.id.height_1));
		inPicker = ((ValuePicker) theView.findViewById(R.id.height_2));

		configureHeightPicker(ftPicker, inPicker);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		viewGroup.addView(theView, layoutParams);
	}

	private void configureHeightPicker(ValuePicker ftPicker, ValuePicker inPicker) {

		ftPicker.setRange(MIN_HEIGHT_FEET, MAX_HEIGHT_FEET);
		ftPicker.extendCharset(new char[] {});
		ftPicker.setInputType(InputType.TYPE_NULL);
		ftPicker.setFormatter(ValuePicker.HEIGHT_FT_FORMATTER);
		ftPicker.setOnChangeListener(this);

		// Inches run 0 to 11, so feet * 12 + inches is a different number for each height.
		inPicker.setRange(0, 11);
		inPicker.extendCharset(new char[] {});
		inPicker.setInputType(InputType.TYPE_NULL);
		inPicker.setFormatter(ValuePicker.HEIGHT_IN_FORMATTER);
		inPicker.setOnChangeListener(this);

		ftPicker.setCurrent(DEFAULT_FEET);
		inPicker.setCurrent(DEFAULT_INCHES);

		assignValue();
	}

	private void assignValue() {
		int currentFeet = ftPicker.getCurrent();
		int currentInches = inPicker.getCurrent();

		// Resets to 3 ft 0 in only when both parts exceed their maximums, such as 7 ft 8 in; 7 ft
		// 2 in is left as it is.
		if (currentFeet > MAX_HEIGHT_FEET) {
			if (currentInches > MAX_HEIGHT_INCHES) {
				ftPicker.setCurrent(MIN_HEIGHT_FEET);
				inPicker.setCurrent(MIN_HEIGHT_INCHES);
			}
		}

		updateLimits();
	}

	public void updateLimits() {

		// Height picker
		ftPicker.setDecrementEnabled(true);
		ftPicker.setIncrementEnabled(true);

		// The foot bounds differ, so at most one foot arrow is turned off.
		if (ftPicker.getCurrent() == MAX_HEIGHT_FEET) {
			ftPicker.setIncrementEnabled(false);
		} else if (ftPicker.getCurrent() == MIN_HEIGHT_FEET) {
			ftPicker.setDecrementEnabled(false);
		}

		inPicker.setDecrementEnabled(true);
		inPicker.setIncrementEnabled(true);

		if (ftPicker.getCurrent() == MAX_HEIGHT_FEET && inPicker.getCurrent() == MAX_HEIGHT_INCHES) {
			inPicker.setIncrementEnabled(false);
		} else if (ftPicker.getCurrent() == MIN_HEIGHT_FEET && inPicker.getCurrent() == MIN_HEIGHT_INCHES) {
			inPicker.setDecrementEnabled(false);
		}

	}

	@Override
	public void onChanged(ValuePicker picker, int oldVal, int newVal) {
		if (picker == inPicker) {
			// A step from 11 to 0 gives newVal 0 with oldVal 11, so feet go up by one; 0 to 11
			// takes one foot away. A step between 0 and 1 leaves feet alone.
			if (newVal == 0 && oldVal != 1) {
				ftPicker.changeCurrent(ftPicker.getCurrent() + 1, false);
			} else if (oldVal == 0 && newVal != 1) {
				ftPicker.changeCurrent(ftPicker.getCurrent() - 1, false);
			}
		}

		updateLimits();
		assignValue();
	}

	public void setValue(int inches) {
		// For example, 75 inches gives right 3 and left (75 - 3) / 12 = 6, which is 6 ft 3 in.
		int right = inches % 12;
		int left = (inches - right) / 12;

		ftPicker.setCurrent(left);
		inPicker.setCurrent(right);

		assignValue();
	}

	public int getValue() {
		// The reverse of setValue: 6 ft 3 in gives 72 + 3 = 75.
		int left = ftPicker.getCurrent() * 12;
		int right = inPicker.getCurrent();

		return left + right;
	}

}
