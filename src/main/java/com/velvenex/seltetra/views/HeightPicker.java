package com.velvenex.seltetra.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velvenex.seltetra.views.picker.ValuePicker;
import com.seltetra.R;

public class HeightPicker extends LinearLayout implements ValuePicker.OnChangedListener {

	private static int DEFAULT_VALUE_1 = 5;
	private static int DEFAULT_VALUE_2 = 3;

	private int MIN_VALUE_1 = 3;
	private int MIN_VALUE_2 = 0;
	private int MAX_VALUE_1 = 6;
	private int MAX_VALUE_2 = 7;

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

		RelativeLayout theView = (RelativeLayout) inflater.inflate(R.layout.height_picker, null);

		ftPicker = ((ValuePicker) theView.findViewById(R.id.height_1));
		inPicker = ((ValuePicker) theView.findViewById(R.id.height_2));

		configureHeightPicker(ftPicker, inPicker);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		viewGroup.addView(theView, layoutParams);
	}

	private void configureHeightPicker(ValuePicker ftPicker, ValuePicker inPicker) {

		ftPicker.setRange(MIN_VALUE_1, MAX_VALUE_1);
		ftPicker.extendCharset(new char[] {});
		ftPicker.setInputType(0);
		ftPicker.setFormatter(ValuePicker.HEIGHT_FT_FORMATTER);
		ftPicker.setOnChangeListener(this);

		inPicker.setRange(0, 11);
		inPicker.extendCharset(new char[] {});
		inPicker.setInputType(0);
		inPicker.setFormatter(ValuePicker.HEIGHT_IN_FORMATTER);
		inPicker.setOnChangeListener(this);

		ftPicker.setCurrent(DEFAULT_VALUE_1);
		inPicker.setCurrent(DEFAULT_VALUE_2);

		assignValue();
	}

	private void assignValue() {
		int current_value_1 = ftPicker.getCurrent();
		int current_value_2 = inPicker.getCurrent();

		if (current_value_1 > MAX_VALUE_1) {
			if (current_value_2 > MAX_VALUE_2) {
				ftPicker.setCurrent(MIN_VALUE_1);
				inPicker.setCurrent(MIN_VALUE_2);
			}
		}

		updateLimits();
	}

	public void updateLimits() {

		// Height picker
		ftPicker.setDecrementEnabled(true);
		ftPicker.setIncrementEnabled(true);

		if (ftPicker.getCurrent() == MAX_VALUE_1) {
			ftPicker.setIncrementEnabled(false);
		} else if (ftPicker.getCurrent() == MIN_VALUE_1) {
			ftPicker.setDecrementEnabled(false);
		}

		inPicker.setDecrementEnabled(true);
		inPicker.setIncrementEnabled(true);

		if (ftPicker.getCurrent() == MAX_VALUE_1 && inPicker.getCurrent() == MAX_VALUE_2) {
			inPicker.setIncrementEnabled(false);
		} else if (ftPicker.getCurrent() == MIN_VALUE_1 && inPicker.getCurrent() == MIN_VALUE_2) {
			inPicker.setDecrementEnabled(false);
		}

	}

	@Override
	public void onChanged(ValuePicker picker, int oldVal, int newVal) {
		if (picker == inPicker) {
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
		int right = inches % 12;
		int left = (inches - right) / 12;

		ftPicker.setCurrent(left);
		inPicker.setCurrent(right);

		assignValue();
	}

	public int getValue() {
		int left = (ftPicker.getCurrent()) * 12;
		int right = inPicker.getCurrent();

		int inches = left + right;

		return inches;
	}

}
