/*
 * Takes a weight as three digit wheels for hundreds, tens and ones, inflated from a layout and
 * added, centred, to the supplied container. The value is rebuilt each time as hundreds*100 +
 * tens*10 + ones. When the ones or tens wheel wraps, onChanged carries or borrows into the next
 * wheel up. After each change, updateLimits disables any wheel arrow whose step of 100, 10 or 1
 * would reach or pass the 90..350 bounds.
 */
package com.velvenex.seltetra.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velvenex.seltetra.views.picker.ValuePicker;
import com.seltetra.R;

public class WeightPicker extends LinearLayout implements ValuePicker.OnChangedListener {
    /**
     * Split into the digits 1, 6 and 5 when each picker is built.
     */
    public static int DEFAULT_VALUE = 165;

    private int MIN_VALUE = 90;
    private int MAX_VALUE = 350;

    private ValuePicker picker100;
    private ValuePicker picker10;
    private ValuePicker picker1;
    private int intValue;

    public WeightPicker(Context context, AttributeSet attrs, int defStyle, ViewGroup container) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.weight_picker, null);
        picker100 = (ValuePicker) layout.findViewById(R.id.weight_1);
        picker10 = (ValuePicker) layout.findViewById(R.id.weight_2);
        picker1 = (ValuePicker) layout.findViewById(R.id.weight_3);
        configureWeightPicker(picker100, picker10, picker1);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        container.addView(layout, lp);
    }

    public WeightPicker(Context context, ViewGroup viewGroup) {
        this(context, null, viewGroup);
    }

    public WeightPicker(Context context, AttributeSet attrs, ViewGroup viewGroup) {
        this(context, attrs, 0, viewGroup);
    }

    private void configureWeightPicker(ValuePicker picker100, ValuePicker picker10, ValuePicker picker1) {
        // Hundreds run 0..3 and the other two wheels 0..9. The starting digits set here are
        // replaced a few lines below by the digits of DEFAULT_VALUE.
        picker100.setRange(0, 3);
        picker100.setCurrent(1);
        picker100.setOnChangeListener(this);
        picker100.refreshView();

        picker10.setRange(0, 9);
        picker10.setCurrent(4);
        picker10.setOnChangeListener(this);
        picker10.refreshView();

        picker1.setRange(0, 9);
        picker1.setCurrent(0);
        picker1.setOnChangeListener(this);
        picker1.refreshView();

        picker100.setCurrent(DEFAULT_VALUE / 100);
        picker10.setCurrent(DEFAULT_VALUE % 100 / 10);
        // The ones digit is what remains after taking off hundreds and tens. For example, 165 -
        // 100 - 60 = 5.
        picker1.setCurrent(DEFAULT_VALUE - picker100.getCurrent() * 100 - picker10.getCurrent() * 10);

        assignValue();
    }

    private void assignValue() {
        intValue = picker100.getCurrent() * 100 + picker10.getCurrent() * 10 + picker1.getCurrent();
        updateLimits();
    }

    private void updateLimits() {
        picker100.setIncrementEnabled(true);
        picker100.setDecrementEnabled(true);
        picker10.setIncrementEnabled(true);
        picker10.setDecrementEnabled(true);
        picker1.setIncrementEnabled(true);
        picker1.setDecrementEnabled(true);

        // The low-side checks run only when the high side did not match. The two sides cannot
        // overlap anyway, since the high side needs 250 or more and the low side 190 or less. For
        // example, at 250, 350 >= 350 disables the hundreds up arrow. At 345, the tens up arrow
        // goes off as well. The ones up arrow goes off only at exactly 350.
        if (intValue + 100 >= MAX_VALUE) {
            picker100.setIncrementEnabled(false);
            if (intValue + 10 >= MAX_VALUE) {
                picker10.setIncrementEnabled(false);
                if (MAX_VALUE == intValue) {
                    picker1.setIncrementEnabled(false);
                }
            }
        } else if (intValue - 100 <= MIN_VALUE) {
            picker100.setDecrementEnabled(false);
            if (intValue - 10 <= MIN_VALUE) {
                picker10.setDecrementEnabled(false);
                if (MIN_VALUE == intValue) {
                    picker1.setDecrementEnabled(false);
                }
            }
        }
    }

    @Override
    public void onChanged(ValuePicker picker, int oldVal, int newVal) {
        // This sum is taken before any carry. assignValue at the end recomputes it once the carry
        // has moved the higher wheel.
        intValue = picker100.getCurrent() * 100 + picker10.getCurrent() * 10 + picker1.getCurrent();

        // Carry into the next digit when a digit wraps around
        if (picker == picker1) {
            // A move to 0 from anything but 1 is treated as a forward wrap from 9, so the next
            // wheel goes up by one; 159 becomes 160. A move away from 0 to anything but 1 is
            // treated as a backward wrap to 9, so the next wheel goes down by one.
            if (newVal == 0 && oldVal != 1) {
                picker10.changeCurrent(picker10.getCurrent() + 1);
            } else if (oldVal == 0 && newVal != 1) {
                picker10.changeCurrent(picker10.getCurrent() - 1);
            }
        } else if (picker == picker10) {
            if (newVal == 0 && oldVal != 1) {
                picker100.changeCurrent(picker100.getCurrent() + 1);
            } else if (oldVal == 0 && newVal != 1) {
                picker100.changeCurrent(picker100.getCurrent() - 1);
            }
        }

        updateLimits();
        assignValue();
    }

    public int getIntValue() {
        return intValue;
    }

    /**
     * The value is split into digits. For example, 172 gives 1, then 72 gives 7 and 2. assignValue
     * then rebuilds intValue and the arrow limits.
     */
    public void setValue(int v) {
        picker100.setCurrent(v / 100);
        int r = v % 100;
        picker10.setCurrent(r / 10);
        picker1.setCurrent(r % 10);
        assignValue();
    }

    /**
     * Returns the same number as getIntValue, boxed as an Integer.
     */
    public Integer getValue() {
        return intValue;
    }
}
