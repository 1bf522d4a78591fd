package com.belvaren.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.annotation.NonNull;

import com.belvaren.ui.widget.StyleableButton;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.weather.prefs.WeatherPrefs;
import com.belvaren_marlin.R;

/**
 * Edits the weather auto-clean setting in WeatherPrefs: an on/off switch and a duration in days.
 */
public class AutoCleanFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, NumberPickerDialog.OnValueSetListener {

    Context context;
    private StyleableTextView label;    // label text view
    StyleableButton valueButton;        // button that brings up the number picker
    WeatherPrefs settings;                 // preferences interface

    // number picker dialog params
    private static final String NUMBERPICKER_TAG = "NUMBERPICKER_DIALOG_TAG";
    /**
     * Bounds handed to the duration picker.
     */
    private static final int minDays = 1;
    private static final int maxDays = 30;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        settings = new WeatherPrefs(getActivity());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_autoclean, container, false);

        // manage the main toggle value for autoclean function
        Switch enable = root.findViewById(R.id.switch_autoclean_weather);
        boolean isEnabled = settings.isAutocleanWeatherEnabled();
        enable.setChecked(isEnabled);    // sets the initial state of the switch
        // Attached after setChecked, so restoring the stored state does not write it back to the
        // preferences.
        enable.setOnCheckedChangeListener(this);

        // manage the value button
        valueButton = root.findViewById(R.id.btn_autoclean_weather_value);
        valueButton.setOnClickListener(this);

        // manage the label and set the duration value
        label = root.findViewById(R.id.txt_autoclean_weather_label);
        label.setEnabled(isEnabled);
        valueButton.setEnabled(isEnabled);
        refreshLabel();

        return root;
    }

    /**
     * Called by the picker with the chosen number of days.
     */
    @Override
    public void onValueSet(int value) {

        // set the values on the preferences
        settings.setAutocleanWeatherDuration(value);

        // reset and set  the button text after the value has been selected
        refreshLabel();
    }

    public void showDurationPicker() {

        // start the dialog to get the number of days
        NumberPickerDialog dialog = new NumberPickerDialog(minDays, maxDays, settings.getAutocleanWeatherDuration(), this);
        dialog.show(getActivity().getSupportFragmentManager(), NUMBERPICKER_TAG);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // turn the switch on or off, also handle the disabling of inactive ui elements
        if (buttonView.getId() == R.id.switch_autoclean_weather) {
            settings.setAutocleanWeatherEnabled(isChecked);
            // The label and button follow the switch, so the duration cannot be edited while
            // auto-clean is off.
            label.setEnabled(isChecked);
            valueButton.setEnabled(isChecked);
        }
    }

    @Override
    public void onClick(View v) {

        // handle the value button
        if (v.getId() == R.id.btn_autoclean_weather_value)
            showDurationPicker();
    }

	/**
	 * Posts AutoCleanDaysUpdater to the UI thread. Needs an attached activity.
	 */
	public void refreshLabel() {

	    getActivity().runOnUiThread(new AutoCleanDaysUpdater(this));
	}
}
