/*
 * Summary step of registration. When attached to a RegistrationActivity it registers itself as
 * that activity's step fragment. On create it opens both preference stores and writes 0 under
 * SHARED_PREF_VERSION. Its view only looks up the summary text views and Bluetooth rows; the shown
 * code does not fill them.
 */
package com.belvaren.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

import androidx.annotation.NonNull;

import com.belvaren.datacounter.AppPreferences;
import com.belvaren.prefs.MultiProcessPreferences;
import com.belvaren.ui.RegistrationActivity;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren_marlin.R;

public class RegistrationSummaryFragment extends BaseFragment {
	// constants
	public static final int STATE_ONE = 1, STATE_TWO = 2;

	// preferences
	private MultiProcessPreferences preferences;
	AppPreferences settings;

	// ui
	TableRow bluetoothDeviceNameRow, bluetoothMacRow;
	StyleableTextView dateText, timeText, userNameText, unitEmailText, thoriumIdText;
	StyleableTextView bluetoothNameText, bluetoothMacText;

	/**
	 * No-argument constructor, which the framework needs to recreate the fragment.
	 */
	public RegistrationSummaryFragment() {
	}

	/**
	 * Runs {@link StatusUpdateRunnable} on the UI thread while attached to an activity.
	 */
	public void getActionBarCompat() {
		// Posts nothing when detached, since getActivity is then null.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new StatusUpdateRunnable(this));
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// Set reference in Activity
		if (RegistrationActivity.class.isInstance(context)) {
			RegistrationActivity activity = (RegistrationActivity) context;
			activity.setStepFragment(this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getActivity is non-null here because onCreate runs after onAttach.
		preferences = MultiProcessPreferences.getInstance(getActivity());
		settings = new AppPreferences(getActivity().getApplicationContext());
		// Runs on every creation, so any stored value under this key is reset to 0 each time.
		preferences.putInt("SHARED_PREF_VERSION", 0);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// get reference to the view.
		View view = inflater.inflate(R.layout.fragment_registration_summary, container, false);
		// set up reference to UI widgets
		dateText = view.findViewById(R.id.txt_registrationSummary_date);
		timeText = view.findViewById(R.id.txt_registrationSummary_time);
		userNameText = view.findViewById(R.id.txt_registrationSummary_userName);
		thoriumIdText = view.findViewById(R.id.txt_registrationSummary_thoriumId);
		unitEmailText = view.findViewById(R.id.txt_registrationSummary_unit_email);
		bluetoothDeviceNameRow = view.findViewById(R.id.tableRow_registrationSummary_bluetoothDeviceName);
		bluetoothMacRow = view.findViewById(R.id.tableRow_registrationSummary_bluetoothMacAddress);
		bluetoothNameText = view.findViewById(R.id.txt_registrationSummary_bluetoothName);
		bluetoothMacText = view.findViewById(R.id.txt_registrationSummary_bluetoothMacAddress);
		return view;
	}

	public RegistrationSummaryFragment(int i) {
	}

}
