/*
 * Handles the upload switch in LoggingSettingsDialog. It saves the choice in LogUploadPreferences
 * and shows the dialog's upload warning exactly while upload is enabled.
 */
package com.belvaren.log;

import android.widget.CompoundButton;

import com.belvaren.preferences.LogUploadPreferences;

class UploadToggleListener implements CompoundButton.OnCheckedChangeListener {

	final LogUploadPreferences settings;
	final LoggingSettingsDialog fragment;

	UploadToggleListener(LoggingSettingsDialog fragment, LogUploadPreferences settings) {
		this.fragment = fragment;
		this.settings = settings;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		settings.setUploadEnabled(isChecked);
		fragment.setUploadWarningVisible(isChecked);
	}
}
