/*
 * Requests a database report each time the fragment starts and shows the report file's text once
 * it is ready. onStart calls startReport, which hands this fragment to MmRequests as the result
 * callback. onResult starts ReportGenerateTask only when it is given a path; the task reads that
 * file on a background thread. onPostExecute then sets the completion header, fills the progress
 * bar and shows the text, using views bound in onViewCreated.
 */
package com.belvaren.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvaren.diagnostics.AdminResultCallback;
import com.belvaren.diagnostics.MmRequests;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

/**
 * Generates a database report and shows its contents.
 */
public class AdminGenerateDatabaseReportFragment extends BaseFragment implements
		AdminResultCallback {

	/**
	 * The result arrives later through onResult, with 0 as the extra value.
	 */
	private void startReport() {
        MmRequests.runDbReportByEmail(getActivity(), this, 0);
    }

	private class ReportGenerateTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... path) {

			// A null or empty path gives null, and onPostExecute then sets the result view's text
			// to null.
			if(path[0] != null && path[0].length() != 0)
				return DialogUtils.readFileToString(path[0]);
			else
				return null;
		}

		@Override
		protected void onPostExecute(String result) {

			headerView.setText(R.string.subheader_admin_generateDatabaseReport_generatingReportComplete);
			progressBar.setIndeterminate(false);
			// Setting progress to the maximum fills the bar once it stops being indeterminate.
			progressBar.setProgress(progressBar.getMax());
			resultView.setText(result);
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_admin_generatedatabasereport, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();

		// This runs on every onStart, so returning to the screen requests a fresh report.
		startReport();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		headerView = view.findViewById(R.id.txt_generateDatabaseReport_header);
		resultView = view.findViewById(R.id.txt_generateDatabaseReport_result);
		progressBar = view.findViewById(R.id.progressBar_generateDatabaseReport_generatingReport);
	}

	@Override
	public void onResult(int extra, String message, String path) {

		// A null path starts no task, so the header and progress bar keep their layout state.
		if(path != null)
			new ReportGenerateTask().execute(path);
	}

	private StyleableTextView headerView;
	private StyleableTextView resultView;
	private ProgressBar progressBar;
}
