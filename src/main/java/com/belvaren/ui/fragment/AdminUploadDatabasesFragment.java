/*
 * Packages and sends the database files each time the fragment starts, then reports the outcome.
 * onStart calls startUpload, which spins the progress bar and asks MmRequests to send the files
 * with this fragment as callback and 0 as the extra value. onResult ignores extra and path, and
 * hands the message to DatabasePackagingCompleteRunnable on the UI thread.
 */
package com.belvaren.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.belvaren.diagnostics.AdminResultCallback;
import com.belvaren.diagnostics.MmRequests;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren_marlin.R;

/**
 * Packages the databases and sends them.
 */
public class AdminUploadDatabasesFragment extends BaseFragment implements
		AdminResultCallback {

	// ****************************************************************
	// AdminResultCallback
	// ****************************************************************

	@Override
	public void onResult(int extra, String message, String path) {

		// No runnable is posted once the fragment is detached, so a late result is dropped.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new DatabasePackagingCompleteRunnable(
					this, message));
		}
	}

	// ****************************************************************
	// Lifecycle
	// ****************************************************************

	private void startUpload() {
		// progressBar is bound in onCreateView, which runs before onStart.
		progressBar.setIndeterminate(true);
	    MmRequests.sendDatabaseFiles(getActivity(), this, 0);
    }

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_admin_uploaddatabases, container, false);
		headerView = view.findViewById(R.id.txt_uploadDatabases_header);
		resultView = view.findViewById(R.id.txt_uploadDatabases_result);
		progressBar = view.findViewById(R.id.progressBar_uploadDatabases_packagingDatabases);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		startUpload();
	}

	/**
	 * Set in onCreateView; package-private, not private like the other fragments' fields.
	 */
	StyleableTextView headerView;
	StyleableTextView resultView;
	ProgressBar progressBar;
}
