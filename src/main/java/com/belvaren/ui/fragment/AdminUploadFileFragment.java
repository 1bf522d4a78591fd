/*
 * Lets the user pick a file and upload it either to the default destination or to a typed URL. The
 * picker dialog is created once in onCreate with this fragment as its listener. Clicking the file
 * button shows it, and onFilePicked writes the chosen path into the button text, which later
 * serves as the upload path. The upload menu item runs validateInput, then calls
 * MmRequests.sendFile with that path and, only when the other-server radio is checked, the typed
 * URL. It then shows a toast and finishes the activity. otherServerRadio is bound in onViewCreated
 * and the other views in onCreateView, so the menu relies on both having run.
 */
package com.belvaren.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.belvaren.diagnostics.MmRequests;
import com.belvaren.ui.widget.StyleableButton;
import com.belvaren.ui.widget.StyleableEditText;
import com.belvaren_marlin.R;

/**
 * Upload a file, optionally to a target url entered by the user.
 */
public class AdminUploadFileFragment extends BaseFragment implements
		View.OnClickListener, FilePickerDialog.FilePickedListener {

	// ****************************************************************
	// Validation Helpers
	// ****************************************************************

	/**
	 * @return True if the current input data is valid
	 */
	private boolean validateInput() {

		// Development builds skip every check, so an empty path or URL can reach sendFile there.
		if (getActivity().getResources().getBoolean(R.bool.isDevelopment))
			return true;

		// The button text is the picked path; empty text means no file has been chosen yet.
		if (uploadButton.getText() == null || uploadButton.getText().length() == 0) {
			Toast.makeText(
					getActivity(),
					R.string.admin_upload_file_toast_empty_file,
					Toast.LENGTH_SHORT).show();
			return false;
		}

		// A URL is only required when the other-server option is selected; otherwise an empty
		// field passes.
		if (otherServerRadio.isChecked() && (targetUrlInput.getText() == null || targetUrlInput.getText().length() == 0)) {
			Toast.makeText(
					getActivity(),
					R.string.admin_upload_file_toast_empty_url,
					Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	// ****************************************************************
	// OnClickListener
	// ****************************************************************

    private static final String dialogTag = "DIALOG_TAG";

	@Override
	public void onClick(View v) {

		switch(v.getId()) {
			case R.id.btn_adminUploadFile_file: {
				// The same dialog instance, shown under dialogTag, is reused for every click.
				filePicker.show(getActivity().getSupportFragmentManager(), dialogTag);
			}
		}
	}

	// ****************************************************************
	// Lifecycle
	// ****************************************************************

	private FilePickerDialog filePicker;
	private RadioButton otherServerRadio;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Created here rather than in onCreateView, so one picker survives view recreation.
		filePicker = new FilePickerDialog(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.fragment_admin_uploadfile, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_admin_uploadfile, container, false);
		uploadButton = view.findViewById(R.id.btn_adminUploadFile_file);
		uploadButton.setOnClickListener(this);
		targetUrlInput = view.findViewById(R.id.edttxt_adminUploadFile_targetUrl);

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem selected) {

		switch (selected.getItemId()) {
			case R.id.menuItem_admin_uploadFile_upload: {
				if (validateInput()) {
					// Null tells sendFile to use the default destination, since no custom URL was
					// chosen.
					String url = otherServerRadio.isChecked() ? targetUrlInput.getText().toString() : null;
					MmRequests.sendFile(getActivity(), uploadButton.getText().toString(), url, null);
					Toast.makeText(
							getActivity(),
							"File will be uploaded as soon as possible",
							Toast.LENGTH_LONG).show();
					getActivity().finish();
				}
				return true;
			}
			default: {
				return super.onOptionsItemSelected(selected);
			}
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		otherServerRadio = view.findViewById(R.id.radio_btn_other_server);

		((RadioGroup)view.findViewById(R.id.radio_group_server_selection)).setOnCheckedChangeListener(
				new ServerSelectionListener(this));
	}

	// ****************************************************************
	// UI References
	// ****************************************************************

	private StyleableButton uploadButton;
	StyleableEditText targetUrlInput;

    @Override
    public void onFilePicked(String path) {
	    // Storing the path in the button shows it to the user and feeds validateInput and the
	    // upload.
	    uploadButton.setText(path);
    }
}
