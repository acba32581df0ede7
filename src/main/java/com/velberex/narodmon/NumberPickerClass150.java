/*
 * A dialog preference for picking a whole number from 1 to 50 on a wrapping NumberPicker, stored
 * unchanged as the preference's int. The picker is created in onCreateDialogView and set to the
 * current count in onBindDialogView. On a positive close the new number is saved only when the
 * change listener accepts it.
 */
package com.velberex.narodmon;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

public class NumberPickerClass150 extends DialogPreference {

    private NumberPicker picker;
    private int count;

    public NumberPickerClass150(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPickerClass150(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View onCreateDialogView() {

        // create NumberPicker
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        picker = new NumberPicker(getContext());
        picker.setLayoutParams(params);

        FrameLayout dialogView = new FrameLayout(getContext());
        dialogView.addView(picker);

        return dialogView;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // The range is applied on each bind, before setValue reads the current count.
        picker.setMinValue(1);
        picker.setMaxValue(50);
        picker.setWrapSelectorWheel(true);
        picker.setValue(getCount());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Clearing focus lets a number typed into the picker be committed before getValue
            // reads it.
            picker.clearFocus();
            int newValue = picker.getValue();
            if (callChangeListener(newValue)) {
                setCount(newValue);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // return defaultvalue = 1
        return a.getInt(index, 1);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // With no stored value the count is 1, matching the XML fallback, and either value is
        // persisted at once.
        setCount(restoreValue ? getPersistedInt(1) : (Integer) defaultValue);
    }

    private void setCount(int value) {
        count = value;
        persistInt(this.count);
    }

    private int getCount() {
        return count;
    }
}
