/*
 * Runs diagnostics each time the fragment starts and shows the resulting report. onStart calls
 * startDiagnostics, which spins the progress bar and asks MmRequests to run diagnostics with this
 * fragment as callback. If onResult gets a path, DiagnosticsTask reads that file in the background
 * and onPostExecute shows it with a completion header and a full progress bar. If there is no
 * path, the message is handed to CommandResultRunnable on the UI thread instead. Both onResult and
 * onPostExecute skip all work once getActivity() is null.
 */
package com.belvaren.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.belvaren.log.AppLogger;
import com.belvaren.diagnostics.AdminResultCallback;
import com.belvaren.diagnostics.MmRequests;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

/**
 * Runs diagnostics on the device and shows the resulting report.
 */
public class AdminRunDiagnosticsFragment extends BaseFragment implements
		AdminResultCallback {

	private static final String TAG = AdminRunDiagnosticsFragment.class.getSimpleName();

	private class DiagnosticsTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... path) {

			if(path[0] != null && path[0].length() != 0) {
				AppLogger.debug(TAG, "path[0] " + path[0]);
				return DialogUtils.readFileToString(path[0]);
			} else
				return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The read can finish after the fragment is detached; the views are then left
			// untouched.
			if (getActivity() != null){
				headerView.setText(R.string.subheader_admin_runDiagnostics_diagnosticsComplete);
				progressBar.setIndeterminate(false);
				progressBar.setProgress(progressBar.getMax());
				resultView.setText(result);
			}
		}
	}

	// ****************************************************************
	// Lifecycle
	// ****************************************************************

	private void startDiagnostics() {
		// progressBar is bound in onCreateView, which runs before onStart, so it is set here.
		progressBar.setIndeterminate(true);
        MmRequests.runDiagsByEmail(getActivity(), this, 0);
    }

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_admin_rundiagnostics, container, false);
		headerView = view.findViewById(R.id.txt_runDiagnostics_header);
		resultView = view.findViewById(R.id.txt_runDiagnostics_result);
		progressBar = view.findViewById(R.id.progressBar_runDiagnostics_generatingReport);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		startDiagnostics();
	}

	@Override
	public void onResult(int extra, String message, String path) {

		AppLogger.debug(TAG, "commandResult  " + path);
		if (getActivity() != null) {
			if (path != null) {
				new DiagnosticsTask().execute(path);
			} else {
				// runOnUiThread puts the runnable on the main thread whatever thread delivered
				// onResult.
				getActivity().runOnUiThread(new CommandResultRunnable(this, message));
			}
		}
	}

	/**
	 * Bound in onCreateView and reused by every later diagnostics run.
	 */
	StyleableTextView headerView;
	StyleableTextView resultView;
	ProgressBar progressBar;
}
