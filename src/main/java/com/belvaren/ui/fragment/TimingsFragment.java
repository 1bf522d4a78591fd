/*
 * Edits five integer timings kept in the timing_shared_pref preferences. onCreateView fills each
 * field from its key, falling back to a built-in default. onPause writes every field back as the
 * page leaves. Load and save must use the same five key strings, so a key renamed in one place
 * must change in the other.
 */
package com.belvaren.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belvaren.AppConstants;
import com.belvaren_marlin.R;

public class TimingsFragment extends BaseFragment {

	/**
	 * Kept as fields so onPause can read back what the user typed.
	 */
	private EditText cmServiceEdit, btInitEdit, btStatusEdit, tstOpenSessionEdit, tstOnEventEdit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView;
		rootView = inflater.inflate(R.layout.fragment_timings, container, false);

		SharedPreferences timingPreferences = getActivity().getSharedPreferences("timing_shared_pref", AppConstants.MULTI_PROCESS_MODE);

		cmServiceEdit = (EditText) rootView.findViewById(R.id.edttxt_timings_cmservice);
		// The default of 500 is only displayed when the key is absent; it is not stored until
		// onPause saves the field.
		int cmServiceDefaultValue = timingPreferences.getInt("timing_cmservice_key", 500);
		cmServiceEdit.setText(String.valueOf(cmServiceDefaultValue));

		btInitEdit = (EditText) rootView.findViewById(R.id.edttxt_timings_bt_init);
		int btInitDefaultValue = timingPreferences.getInt("timing_bt_init_key", 500);
		btInitEdit.setText(String.valueOf(btInitDefaultValue));

		btStatusEdit = (EditText) rootView.findViewById(R.id.edttxt_timings_bt_status);
		int btStatusDefaultValue = timingPreferences.getInt("timing_bt_status_key", 500);
		btStatusEdit.setText(String.valueOf(btStatusDefaultValue));

		tstOpenSessionEdit = (EditText) rootView.findViewById(R.id.edttxt_timings_tst_open_session);
		// This key defaults to 200, unlike the other four, which default to 500.
		int tstOpenSessionDefaultValue = timingPreferences.getInt("timing_thorium_open_session_key", 200);
		tstOpenSessionEdit.setText(String.valueOf(tstOpenSessionDefaultValue));

		tstOnEventEdit = (EditText) rootView.findViewById(R.id.edttxt_timings_tst_on_event);
		int tstOnEventDefaultValue = timingPreferences.getInt("timing_thorium_on_event_key", 500);
		tstOnEventEdit.setText(String.valueOf(tstOnEventDefaultValue));

		return rootView;
	}

	@Override
	public void onPause() {
		// Reads the fields set in onCreateView, so this relies on the view having been created.
		SharedPreferences timingPreferences = getActivity().getSharedPreferences("timing_shared_pref", AppConstants.MULTI_PROCESS_MODE);
		SharedPreferences.Editor editor = timingPreferences.edit();
		String value = cmServiceEdit.getText().toString();
		// An empty field, or one that does not hold an int (a lone sign, a number too large),
		// removes the key instead of storing a value, so the next load shows that key's default
		// again.
		if (value.length() > 0) {
			try {
				// Integer.parseInt accepts a leading sign, so for example "-50" is stored as -50;
				// no range is enforced here.
				editor.putInt("timing_cmservice_key", Integer.parseInt(value));
			} catch (NumberFormatException e) {
				editor.remove("timing_cmservice_key");
			}
		}
		else {
			editor.remove("timing_cmservice_key");
		}
		// The same put-or-remove rule repeats for each remaining key.
		value = btInitEdit.getText().toString();
		if (value.length() > 0) {
			try {
				editor.putInt("timing_bt_init_key", Integer.parseInt(value));
			} catch (NumberFormatException e) {
				editor.remove("timing_bt_init_key");
			}
		}
		else {
			editor.remove("timing_bt_init_key");
		}
		value = btStatusEdit.getText().toString();
		if (value.length() > 0) {
			try {
				editor.putInt("timing_bt_status_key", Integer.parseInt(value));
			} catch (NumberFormatException e) {
				editor.remove("timing_bt_status_key");
			}
		}
		else {
			editor.remove("timing_bt_status_key");
		}
		value = tstOpenSessionEdit.getText().toString();
		if (value.length() > 0) {
			try {
				editor.putInt("timing_thorium_open_session_key", Integer.parseInt(value));
			} catch (NumberFormatException e) {
				editor.remove("timing_thorium_open_session_key");
			}
		}
		else {
			editor.remove("timing_thorium_open_session_key");
		}
		value = tstOnEventEdit.getText().toString();
		if (value.length() > 0) {
			try {
				editor.putInt("timing_thorium_on_event_key", Integer.parseInt(value));
			} catch (NumberFormatException e) {
				editor.remove("timing_thorium_on_event_key");
			}
		}
		else {
			editor.remove("timing_thorium_on_event_key");
		}
		// apply commits all five puts and removals as one batch, writing to disk in the
		// background.
		editor.apply();
		super.onPause();
	}

}
