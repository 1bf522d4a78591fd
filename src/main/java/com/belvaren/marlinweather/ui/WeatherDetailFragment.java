package com.belvaren.marlinweather.ui;

import android.content.Context;

import com.belvaren.datacounter.AppPreferences;
import com.belvaren.marlinweather.prefs.WeatherPreferences;
import com.belvaren.ui.fragment.BaseFragment;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren_marlin.R;

/**
 * A simple {@link BaseFragment} subclass.
 */
public abstract class WeatherDetailFragment extends BaseFragment {
	public StyleableTextView dateView;
	public StyleableTextView timeView;
	public StyleableTextView speedView;
	public StyleableTextView courseView;
	public StyleableTextView longView;
	public StyleableTextView latView;

	protected AppPreferences store;
	public WeatherPreferences preferences;

	/**
	 * e goes to latView and f to longView, and saveValues reads them back the same
	 * way. Change both methods together.
	 */
	protected void showValues(String a, String b, String c, String d, String e, String f) {
		dateView.setText(a);
		timeView.setText(b);
		speedView.setText(c);
		courseView.setText(d);
		latView.setText(e);
		longView.setText(f);
	}


	/**
	 * Fills the six views from stored values, using the not-available text for any value not yet
	 * stored.
	 */
	protected void getActionBarCompat() {
		String string = this.getString(R.string.not_available_long);
		showValues(
				store.getGpsDate(string),
				store.getGpsTime(string),
				store.getSpeedOverGround(string),
				store.getCourseOverGround(string),
				store.getLatitude(string),
				store.getLongitude(string)
		);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Uses the application context so the stores do not hold the activity. store is null until
		// the fragment is attached.
		store = new AppPreferences(context.getApplicationContext());
		preferences = new WeatherPreferences(context.getApplicationContext());
	}

	/**
	 * Requires onAttach to have run and all six views to have been assigned.
	 */
	public void saveValues() {
		store.setGpsDate(dateView.getText().toString());
		store.setGpsTime(timeView.getText().toString());
		store.setSpeedOverGround(speedView.getText().toString());
		store.setCourseOverGround(courseView.getText().toString());
		store.setLatitude(latView.getText().toString());
		store.setLongitude(longView.getText().toString());
	}
}
