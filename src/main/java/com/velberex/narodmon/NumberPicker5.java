/*
 * A dialog preference for choosing a multiple of 5 from 5 to 90. The NumberPicker works in steps 1
 * to 18, its formatter shows each step times 5, and the stored int is the step times 5. Focus on
 * the picker's inner views is blocked, and scroll jumps of more than one step are cut back to one,
 * except for the wrap between the two ends. When the preference is initialised, a stored value is
 * turned back into steps by integer division.
 */
package com.velberex.narodmon;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

public class NumberPicker5 extends DialogPreference {

    private NumberPicker picker;
    private int steps;

    public NumberPicker5(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPicker5(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View onCreateDialogView() {

        // create NumberPicker
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.CENTER;

        picker = new NumberPicker(getContext());
        picker.setLayoutParams(params);

        // show real data = 5 * steps
        NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // For example, step 3 is displayed as "15".
                return "" + value * 5;
            }
        };
        picker.setFormatter(formatter);

        FrameLayout dialogView = new FrameLayout(getContext());
        dialogView.addView(picker);

        picker.clearFocus();
        // block focus of the picker's children
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // allow changing the value by one step at a time
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange (NumberPicker widget, int oldVal, int newVal){
                // A change of exactly max minus min (17) is the wrap from 18 to 1 or back, and it
                // is allowed. Any other jump over one step is reduced to one, so 3 to 6 becomes 4.
                if (Math.abs(newVal - oldVal) > 1
                        && Math.abs(newVal - oldVal) != widget.getMaxValue() - widget.getMinValue()) {
                    if (newVal > oldVal) {
                        widget.setValue(oldVal + 1);
                    } else {
                        widget.setValue(oldVal - 1);
                    }
                }
            }
        });

        return dialogView;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // A range of 1 to 18 displays as 5 to 90, so 0 is never offered.
        picker.setMinValue(1);
        picker.setMaxValue(18);
        picker.setWrapSelectorWheel(true);
        picker.setValue(getSteps());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            picker.clearFocus();
            int newValue = picker.getValue();
            // The listener receives the scaled value (step 6 is offered as 30), while steps keeps
            // the unscaled step.
            if (callChangeListener(newValue * 5)) {
                setSteps(newValue);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // return defaultvalue = 15
        return a.getInt(index, 15);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            // A stored 0 counts as empty and gives step 3, the same as the XML default of 15. A
            // stored 37 gives step 7 and is saved again as 35.
            int stored_value = getPersistedInt(0);
            // 0 means no value is stored yet
            if (stored_value == 0)
                setSteps(3);
            else
                setSteps(stored_value / 5);
        } else {
            // The default is divided the same way, so 15 becomes step 3, and a default of 4 would
            // give step 0.
            setSteps((Integer) defaultValue / 5);
        }
    }

    private void setSteps(int value) {
        steps = value;
        persistInt(this.steps * 5);
    }

    private int getSteps() {
        return steps;
    }
}
