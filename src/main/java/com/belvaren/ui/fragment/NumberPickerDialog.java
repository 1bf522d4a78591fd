/*
 * Dialog fragment with a number picker and a Set button that reports the chosen value to an
 * OnValueSetListener and then closes. The range and starting value come from the four-argument
 * constructor and are applied to the picker when the view is built. The no-argument constructor
 * keeps the defaults: a range of 0 to 100, starting at 0.
 */
package com.belvaren.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import com.belvaren.ui.widget.StyleableButton;
import com.belvaren_marlin.R;

public class NumberPickerDialog extends DialogFragment implements View.OnClickListener {

    private NumberPicker picker = null;
    private StyleableButton setButton;
    private OnValueSetListener listener;
    private int minValue = 0;
    private int maxValue = 100;
    private int initialValue = 0;

    public NumberPickerDialog() {}

    public void setListener(OnValueSetListener listener){
        this.listener = listener;
    }

    /**
     * Requires onCreateView to have run first, because picker stays null until then.
     */
    public void setValue(int val){
        picker.setValue(val);
    }

    @Override
    public void onClick(final View view) {
        // Only the Set button is handled. The listener is called before dismiss, so it receives
        // the value while the dialog is still open.
        switch (view.getId()){
            case R.id.btn_numberPickerDialog_set:{
                listener.onValueSet(picker.getValue());
                dismiss();
                break;
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the platform dialog theme for this fragment's window.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Dialog);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_numberpicker, container, false);

        picker = (NumberPicker) rootView.findViewById(R.id.numberPicker);
        // Sets min and max before the value, so the starting value is applied against the final
        // range; NumberPicker clamps values outside min..max.
        picker.setMinValue(minValue);
        picker.setMaxValue(maxValue);
        picker.setValue(initialValue);
        setButton = (StyleableButton) rootView.findViewById(R.id.btn_numberPickerDialog_set);
        setButton.setOnClickListener(this);

        return rootView;
    }

    public NumberPickerDialog(int min_value, int max_value, int initial_value, OnValueSetListener listener){
        minValue = min_value;
        maxValue = max_value;
        initialValue = initial_value;
        this.listener = listener;
    }

    /**
     * Callback that receives the value picked when Set is pressed.
     */
    public static interface OnValueSetListener {
        public void onValueSet(int value);
    }

}
