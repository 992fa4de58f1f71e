/*
 * Shows a single wheel for choosing a target weight loss amount. It inflates a layout and adds it,
 * centred, to the supplied container rather than to this view. The range starts at 2..17. When the
 * current weight and height steps are both answered and pass validation, the range becomes 1 up to
 * a limit from ConverterHelper, and the default becomes half of that limit, rounded up. Each value
 * change refreshes intValue and turns off the arrow at whichever end of the range is reached.
 */
package com.velvenex.seltetra.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velvenex.seltetra.models.enums.Step;
import com.velvenex.seltetra.utils.ConverterHelper;
import com.velvenex.seltetra.views.picker.ValuePicker;
import com.seltetra.R;

public class TargetWeightLossPicker extends LinearLayout implements ValuePicker.OnChangedListener {
    /**
     * Static, so every instance and any other reader share it. configureWeightPicker overwrites it
     * whenever it derives a range from the user's weight and height.
     */
    public static int DEFAULT_VALUE = 8;
    private int MIN_VALUE = 2;
    private int MAX_VALUE = 17;
    private ValuePicker picker;
    private int intValue;

    /**
     * defStyle is not used. The inflated layout goes into container, not into this LinearLayout.
     */
    public TargetWeightLossPicker(Context context, AttributeSet attrs, int defStyle, ViewGroup container) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.target_loss_picker, null);
        picker = (ValuePicker) layout.findViewById(R.id.loss);
        configureWeightPicker(picker);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        container.addView(layout, lp);
    }

    public TargetWeightLossPicker(Context context, ViewGroup viewGroup) {
        this(context, null, viewGroup);
    }

    public TargetWeightLossPicker(Context context, AttributeSet attrs, ViewGroup viewGroup) {
        this(context, attrs, 0, viewGroup);
    }

    private void configureWeightPicker(ValuePicker picker) {
        // The range changes only if both answers exist and pass validation; otherwise the 2..17
        // field values stay.
        if (Step.CURRENT_WEIGHT.isAnswered() && Step.HEIGHT.isAnswered()) {
            int currentWeight = (Integer) Step.CURRENT_WEIGHT.getActualAnswer();
            int height = (Integer) Step.HEIGHT.getActualAnswer();
            if (ConverterHelper.areValidWeightAndHeight(currentWeight, height)) {
                MIN_VALUE = 1;
                MAX_VALUE = (int) ConverterHelper.validRangeForWeightLoss(currentWeight, height);
                // For example, a limit of 9 gives a range of 1..9 and a default of ceil(4.5) = 5.
                DEFAULT_VALUE = (int) Math.ceil(MAX_VALUE * 0.5);
                // A limit of 0 would leave the empty range 1..0, so the wheel is narrowed to the
                // single value 1.
                if (MAX_VALUE == 0) {
                    MAX_VALUE = 1;
                    DEFAULT_VALUE = 1;
                }
            }
        }

        // setRange is applied only to a non-empty range; otherwise both arrows are switched off.
        if (MAX_VALUE >= MIN_VALUE) {
            picker.setRange(MIN_VALUE, MAX_VALUE);
        } else {
            picker.setIncrementEnabled(false);
            picker.setDecrementEnabled(false);
        }

        // The derived default is pushed into the wheel only when the TARGET_WEIGHT_LOSS step has
        // an answer.
        if (Step.TARGET_WEIGHT_LOSS.getAnswer() != null) {
            picker.setCurrent(DEFAULT_VALUE);
        }
        picker.setOnChangeListener(this);
        picker.refreshView();
        assignValue();
    }

    private void assignValue() {
        intValue = picker.getCurrent();
        updateLimits();
    }

    /**
     * Both arrows are re-enabled first, then each one is disabled if the value sits on that end.
     * When MIN_VALUE equals MAX_VALUE, both end up disabled.
     */
    private void updateLimits() {
        picker.setDecrementEnabled(true);
        picker.setIncrementEnabled(true);
        if (MIN_VALUE == intValue) {
            picker.setDecrementEnabled(false);
        }
        if (MAX_VALUE == intValue) {
            picker.setIncrementEnabled(false);
        }
    }

    @Override
    public void onChanged(ValuePicker picker, int oldVal, int newVal) {
        intValue = picker.getCurrent();
        updateLimits();
        assignValue();
    }

    public int getIntValue() {
        return intValue;
    }

    /**
     * The value is read back from the picker through assignValue, so intValue holds whatever the
     * picker kept after setCurrent.
     */
    public void setValue(int value) {
        picker.setCurrent(value);
        assignValue();
    }

    public int getValue() {
        return intValue;
    }
}
