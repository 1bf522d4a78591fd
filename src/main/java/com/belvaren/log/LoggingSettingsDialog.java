/*
 * Dialog that lets the user turn file logging and log upload on or off. File logging depends on a
 * marker file named "enabled" in AppConstants.LOG_DIR_PATH, which AppLogger.isLoggingEnabled
 * checks on every write; the activation switch creates or deletes it through EnableLogListener.
 * The upload switch writes LogUploadPreferences through UploadToggleListener and shows a warning
 * while upload is on. When the view is created, the switches are set from the current state before
 * their listeners are attached, and a warning appears if the log directory holds too many entries.
 */
package com.belvaren.log;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.belvaren.AppConstants;
import com.belvaren.preferences.LogUploadPreferences;
import com.belvaren_marlin.R;

import java.io.File;
import java.io.IOException;

public class LoggingSettingsDialog extends DialogFragment {

	/**
	 * Threshold for the too-many-files warning. countLogFiles counts every entry in the directory,
	 * the marker file included, so six daily logs plus the marker reach 7.
	 */
	private final static int MAX_LOG_FILES = 7;

	private static final String TAG = "LoggingSettingsDialog";
	public static final String DIALOG_TAG = "LOGGING_SETTINGS_DIALOG";

	private TextView uploadWarningView;

	public LoggingSettingsDialog() {

	}

	/**
	 * Works only after onViewCreated has run, because uploadWarningView is assigned there.
	 */
	final void setUploadWarningVisible(boolean visible) {
		uploadWarningView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public static LoggingSettingsDialog newInstance() {
		return new LoggingSettingsDialog();
	}

	@SuppressWarnings("WeakerAccess")
	final void enableLogging() {
		final File enabledFile = new File(AppConstants.LOG_DIR_PATH, "enabled");
		// The log directory is otherwise made only by a logger that is already on.
		enabledFile.getParentFile().mkdirs();
		try {
            // createNewFile returns false without error when the marker already exists, so
            // enabling twice leaves the state unchanged.
            enabledFile.createNewFile();
        } catch (IOException e) {
            AppLogger.errorWithStackTrace(TAG, "Cannot activate logging", e);
        }
	}

	@SuppressWarnings("WeakerAccess")
	final void disableLogging() {
		final File enabledFile = new File(AppConstants.LOG_DIR_PATH, "enabled");
		enabledFile.delete();
	}

	private int countLogFiles() {
		final File logDirectory = new File(AppConstants.LOG_DIR_PATH);
		final File[] list = logDirectory.listFiles();
		// listFiles returns null when the directory is missing or cannot be read, and that case
		// counts as zero files.
		return list != null ? list.length : 0;
	}

	private void applyDialogStyle() {
		final int style;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			style = android.R.style.Theme_Material_Light_Dialog;
		} else {
			style = android.R.style.Theme_Holo_Light_Dialog;
		}

		setStyle(STYLE_NORMAL, style);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyDialogStyle();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_logging_setting_dialog, container);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		getDialog().setTitle(R.string.admin_app_logs);

		LogUploadPreferences settings = LogUploadPreferences.getInstance(getActivity());
		boolean loggingEnabled = AppLogger.isLoggingEnabled();

		final Switch activateSwitch = (Switch) view.findViewById(R.id.switch_log_settings_dialog_activate);
		final Switch uploadToggle = (Switch) view.findViewById(R.id.switch_log_settings_dialog_upload);
		uploadWarningView = (TextView) view.findViewById(R.id.text_log_settings_dialog_upload_warning);

		// The checked state is set before the listener is attached, so the initial value does not
		// fire EnableLogListener and rewrite the preference.
		activateSwitch.setChecked(loggingEnabled);
		activateSwitch.setOnCheckedChangeListener(new EnableLogListener(this));

		boolean uploadEnabled = settings.isUploadEnabled();
		uploadToggle.setChecked(uploadEnabled);
		setUploadWarningVisible(uploadEnabled);
		uploadToggle.setOnCheckedChangeListener(new UploadToggleListener(this, settings));

		int logFiles = countLogFiles();
		if (logFiles >= MAX_LOG_FILES) {
			TextView textView = (TextView) view.findViewById(R.id.text_log_settings_dialog_warning);
			textView.setVisibility(View.VISIBLE);
			textView.setText(getString(R.string.log_settings_too_many_files_warning, logFiles));
		}
	}
}
