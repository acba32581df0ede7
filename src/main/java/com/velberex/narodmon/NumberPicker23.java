/*
 * A dialog preference for picking an hour from 0 to 23 on a wrapping NumberPicker; the chosen
 * number is stored unchanged as the preference's int. The picker is built in onCreateDialogView
 * and set to the current hour in onBindDialogView. On a positive close the value is saved only if
 * the change listener accepts it.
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

class NumberPicker23 extends DialogPreference {

    private NumberPicker picker;
    private int hour;

    public NumberPicker23(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPicker23(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View onCreateDialogView() {

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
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

        // The range is set on each bind, before setValue, and wrapping lets 23 roll over to 0.
        picker.setMinValue(0);
        picker.setMaxValue(23);
        picker.setWrapSelectorWheel(true);
        picker.setValue(getHour());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Clearing focus first lets a value typed into the picker's text field be committed
            // before getValue reads it.
            picker.clearFocus();
            int newValue = picker.getValue();
            if (callChangeListener(newValue)) {
                setHour(newValue);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // When the XML default is not an int, 7 is used.
        return a.getInt(index, 7);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // A restored preference with no stored int becomes hour 0. Otherwise the XML default is
        // taken and persisted at once.
        setHour(restoreValue ? getPersistedInt(0) : (Integer) defaultValue);
    }

    private void setHour(int value) {
        hour = value;
        persistInt(this.hour);
    }

    private int getHour() {
        return hour;
    }
}
