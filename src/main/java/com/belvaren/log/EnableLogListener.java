/*
 * Reacts to the logging switch in LoggingSettingsDialog. It stores the new state in preferences,
 * then creates or deletes the marker file through the dialog's enableLogging or disableLogging.
 */
package com.belvaren.log;

import android.widget.CompoundButton;

import com.belvaren.prefs.PreferenceUtils;

class EnableLogListener implements CompoundButton.OnCheckedChangeListener {

	final LoggingSettingsDialog fragment;

	EnableLogListener(LoggingSettingsDialog fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		PreferenceUtils.put(fragment.getActivity(), "SHARED_PREF_KEY_LOG_FILE_ISENABLED", isChecked);

		if (isChecked) {
			fragment.enableLogging();
		} else {
			fragment.disableLogging();
		}
	}
}
