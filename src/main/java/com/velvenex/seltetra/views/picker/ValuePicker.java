package com.velvenex.seltetra.views.picker;

import android.content.Context;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.seltetra.R;

import java.util.Arrays;

/**
 * A number picker: an increment button, the value and a decrement button. The buttons step the
 * value by one and wrap around at the ends of the range; a typed value is taken when the text
 * loses focus. Shown values come from the displayed values, else the formatter, else the number.
 */
public class ValuePicker extends LinearLayout implements View.OnClickListener, View.OnFocusChangeListener {

	public interface OnChangedListener {
		void onChanged(ValuePicker picker, int oldVal, int newVal);
	}

	public interface Formatter {
		String toString(int value);
	}

	public static final Formatter TWO_DIGIT_FORMATTER = new Formatter() {
		public String toString(int value) {
			return String.format("%02d", value);
		}
	};

	public static final Formatter HEIGHT_FT_FORMATTER = new Formatter() {
		public String toString(int value) {
			return value + "'";
		}
	};

	public static final Formatter HEIGHT_IN_FORMATTER = new Formatter() {
		public String toString(int value) {
			return value + "\"";
		}
	};

	private final Button incrementButton;
	private final Button decrementButton;
	private final EditText text;

	/**
	 * The key listener reads this field on every key, so extendCharset works without installing a
	 * new listener.
	 */
	private char[] acceptedChars = "0123456789".toCharArray();
	private int start;
	private int end;
	private int current;
	private String[] displayedValues;
	private Formatter formatter;
	private OnChangedListener listener;

	public ValuePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.value_picker, this, true);
		incrementButton = (Button) findViewById(R.id.vp_increment);
		decrementButton = (Button) findViewById(R.id.vp_decrement);
		text = (EditText) findViewById(R.id.vp_value);
		incrementButton.setOnClickListener(this);
		decrementButton.setOnClickListener(this);
		text.setOnFocusChangeListener(this);
		text.setKeyListener(new NumberKeyListener() {
			@Override
			protected char[] getAcceptedChars() {
				return acceptedChars;
			}

			public int getInputType() {
				return InputType.TYPE_CLASS_NUMBER;
			}
		});
		// start, end and current all begin at 0, so "0" is shown until a range is set.
		refreshView();
	}

	public void onClick(View v) {
		// Takes a typed value first so the step starts from what is shown.
		validateInput();
		// With range 1–12, incrementing from 12 gives 1.
		changeCurrent(v == incrementButton ? current + 1 : current - 1);
	}

	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			validateInput();
		}
	}

	public void setOnChangeListener(OnChangedListener listener) {
		this.listener = listener;
	}

	public void setFormatter(Formatter formatter) {
		this.formatter = formatter;
		refreshView();
	}

	public void setRange(int start, int end) {
		setRange(start, end, null);
	}

	/**
	 * displayedValues[i] is shown for the value start + i.
	 */
	public void setRange(int start, int end, String[] displayedValues) {
		this.displayedValues = displayedValues;
		setRange(start, end, true, true);
	}

	/**
	 * Sets the range; resetCurrent moves the value to start, refresh redraws it.
	 */
	public void setRange(int start, int end, boolean resetCurrent, boolean refresh) {
		this.start = start;
		this.end = end;
		if (resetCurrent) {
			// Without a reset, current may lie outside the new range. refreshView then falls back
			// to the formatter.
			current = start;
		}
		if (refresh) {
			refreshView();
		}
	}

	/**
	 * Sets the value as given, without range check or listener call.
	 */
	public void setCurrent(int current) {
		this.current = current;
		refreshView();
	}

	public int getCurrent() {
		return current;
	}

	public void changeCurrent(int current) {
		changeCurrent(current, true);
	}

	/**
	 * Sets the value, wrapping past either end to the other one, and tells the listener when
	 * notify is true.
	 */
	public void changeCurrent(int current, boolean notify) {
		// Only one wrap is done, with no modulo. With range 1–12, 15 becomes 1 and -3 becomes 12.
		if (current > end) {
			current = start;
		} else if (current < start) {
			current = end;
		}
		int previous = this.current;
		this.current = current;
		refreshView();
		if (notify && listener != null) {
			// The listener is called even when the value has not changed, for example when start
			// equals end.
			listener.onChanged(this, previous, current);
		}
	}

	public void setIncrementEnabled(boolean enabled) {
		incrementButton.setEnabled(enabled);
	}

	public void setDecrementEnabled(boolean enabled) {
		decrementButton.setEnabled(enabled);
	}

	public void refreshView() {
		int index = current - start;
		// The index is checked so that a current outside the range, or a short array, falls back
		// to the formatter.
		if (displayedValues != null && index >= 0 && index < displayedValues.length) {
			text.setText(displayedValues[index]);
		} else {
			text.setText(formatter != null ? formatter.toString(current) : String.valueOf(current));
		}
	}

	/**
	 * Lets these characters be typed besides the digits.
	 */
	public void extendCharset(char[] chars) {
		// Characters are appended without removing duplicates.
		char[] extended = Arrays.copyOf(acceptedChars, acceptedChars.length + chars.length);
		System.arraycopy(chars, 0, extended, acceptedChars.length, chars.length);
		acceptedChars = extended;
	}

	/**
	 * The input type of the value text; InputType.TYPE_NULL (0) shows no keyboard.
	 */
	public void setInputType(int inputType) {
		text.setInputType(inputType);
	}

	/**
	 * Takes the typed text as the value when it names a displayed value or holds a number in
	 * range; anything else is replaced by the current value.
	 */
	private void validateInput() {
		String str = text.getText().toString().trim();
		int value = Integer.MIN_VALUE;
		// The loop does not stop at a match, so the last displayed value that matches wins.
		for (int i = 0; displayedValues != null && i < displayedValues.length; i++) {
			if (displayedValues[i].equalsIgnoreCase(str)) {
				value = start + i;
			}
		}
		// All non-digits are dropped. HEIGHT_FT_FORMATTER's "5'" reads as 5, and "-3" reads as 3.
		String digits = str.replaceAll("\\D", "");
		// Nine digits at most (999,999,999) always fit in an int, so parseInt cannot overflow.
		if (value == Integer.MIN_VALUE && digits.length() > 0 && digits.length() < 10) {
			value = Integer.parseInt(digits);
		}
		// Integer.MIN_VALUE marks no value and fails the range test unless start is MIN_VALUE. A
		// value equal to current only redraws, which restores the formatted text.
		if (value != current && value >= start && value <= end) {
			changeCurrent(value);
		} else {
			refreshView();
		}
	}
}
