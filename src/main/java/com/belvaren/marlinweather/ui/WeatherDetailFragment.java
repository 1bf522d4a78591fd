/*
 * Fragment base that shows GPS date, time, speed, course and position in six text views and saves
 * them through AppPreferences. onAttach creates both preference wrappers, showStoredValues copies
 * stored values into the views, and saveValues writes the views' current text back.
 */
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
	/**
	 * The six views are public and never assigned here; a subclass must set all of them before
	 * showValues or saveValues runs.
	 */
	public StyleableTextView dateView;
	public StyleableTextView timeView;
	public StyleableTextView speedView;
	public StyleableTextView courseView;
	public StyleableTextView longView;
	public StyleableTextView latView;

	protected AppPreferences store;
	public WeatherPreferences preferences;

	/**
	 * latitude goes to latView and longitude to longView, and saveValues reads them back the same
	 * way. Change both methods together.
	 */
	protected void showValues(String date, String time, String speed, String course, String latitude, String longitude) {
		dateView.setText(date);
		timeView.setText(time);
		speedView.setText(speed);
		courseView.setText(course);
		latView.setText(latitude);
		longView.setText(longitude);
	}


	protected void showStoredValues() {
		// Each stored value falls back to the same not-available text, so any view whose key is
		// unset shows that text.
		String notAvailable = this.getString(R.string.not_available_long);
		showValues(
				store.getGpsDate(notAvailable),
				store.getGpsTime(notAvailable),
				store.getSpeedOverGround(notAvailable),
				store.getCourseOverGround(notAvailable),
				store.getLatitude(notAvailable),
				store.getLongitude(notAvailable)
		);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// store is created only here, so showStoredValues and saveValues need the fragment to be
		// attached first.
		store = new AppPreferences(context.getApplicationContext());
		preferences = new WeatherPreferences(context.getApplicationContext());
	}

	/**
	 * Saves whatever text the views hold, including the not-available text if that is what is
	 * shown.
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
