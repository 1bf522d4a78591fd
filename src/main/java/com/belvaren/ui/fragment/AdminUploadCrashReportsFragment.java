package com.belvaren.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvavik.utils.NetworkUtils;
import com.belvaren.log.AppLogger;
import com.belvaren.diagnostics.AdminResultCallback;
import com.belvaren.diagnostics.MmRequests;
import com.belvaren.fileread.PathReadTask;
import com.belvaren_marlin.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Upload current crash log file.
 */
public class AdminUploadCrashReportsFragment extends BaseFragment implements
		AdminResultCallback, PathReadTask.ReadListener {

	private static final String TAG = AdminUploadCrashReportsFragment.class.getSimpleName();

	private TextView headerView;
	private TextView resultView;
	private ProgressBar progressBar;
	private File latestReport;

	/**
	 * Builds a readable timestamp from the report
	 *
	 * @param report The report to parse
	 * @return A string containing a human-readable timestamp
	 */
	private String getReportTimestamp(File report) {

		// Takes the text between the first '_' and the last '.', turns '_' into a space and '-'
		// into ':'. Example: "r_a-b_c-d.log" gives "a:b c:d". Names lacking any of the three
		// characters give "".
		String fileName = report.getName();
		if(fileName.contains("_") && fileName.contains(".") && fileName.contains("-"))
			return fileName.substring(fileName.indexOf("_") + 1, fileName.lastIndexOf(".")).replace("_", " ").replace("-", ":");
		else
			return "";
	}

	/**
	 * @return True if there is a report to upload or the network is available
	 */
	private boolean hasUploadableReport() {
		// True with no report while the network is up. Upload then sends an empty path list.
		return latestReport != null || NetworkUtils.isNetworkAvailable(getActivity());
	}

	/**
	 * Searches for any crash reports and shows the latest one to the user
	 */
	private void loadLatestReport() {
		showLoading();
		// Called on the UI thread from onStart. Only reading the file's content is handed to
		// PathReadTask.
		latestReport = MmRequests.getLatestFile();
		if(latestReport != null) {
			AppLogger.debug(TAG, "Latest Crash Report: " + latestReport.getPath());
			headerView.setText(getReportTimestamp(latestReport));
			new PathReadTask(this).execute(latestReport.getPath());
		} else {
			headerView.setText(R.string.admin_upload_crash_noReport);
			hideLoading();
		}
	}

	/**
	 * Starts the indeterminate ProgressBar
	 */
	private void showLoading() {
		progressBar.setIndeterminate(true);
	}

	/**
	 * Stops the indeterminate ProgressBar and fills it
	 */
	private void hideLoading() {
		progressBar.setIndeterminate(false);
		progressBar.setProgress(progressBar.getMax());
	}


	@Override
	public void onPathRead(@Nullable String result) {
		hideLoading();
		resultView.setText(result);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.fragment_admin_uploadfile, menu);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		// The options menu is switched on here rather than in onCreate.
		this.setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.fragment_admin_uploadcrash, container, false);
		headerView = view.findViewById(R.id.txt_crashReport_header);
		resultView = view.findViewById(R.id.txt_crashReport_result);
		progressBar = view.findViewById(R.id.progressBar_crash_getReport);
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem selected) {

		switch (selected.getItemId()) {
			case R.id.menuItem_admin_uploadFile_upload: {
				if(hasUploadableReport()) {
					ArrayList<String> paths = new ArrayList<String>();
					// With only the network available, the list stays empty.
					if(latestReport != null)
						paths.add(latestReport.getPath());
					MmRequests.sendCrashReport(getActivity(), paths, this, 0);
					Toast.makeText(
							getActivity(),
							"File will be uploaded as soon as possible",
							Toast.LENGTH_LONG).show();
					// The activity closes right after the request. onResult shows its toast
					// only if an activity is still attached.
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
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Upload option only enabled if there is a report or the network is available
		menu.findItem(R.id.menuItem_admin_uploadFile_upload).setEnabled(hasUploadableReport());
	}

	@Override
	public void onStart() {
		super.onStart();

		loadLatestReport();
	}

	@Override
	public void onResult(int extra, String message, String path) {

		AppLogger.debug(TAG, "commandResult  " + path + " " + extra);

		// 0 means sent and 1 means failed. Any other value shows nothing.
		switch (extra) {
			case 0: {
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "Successfully sent", Toast.LENGTH_LONG).show();
				}
				break;
			}
			case 1: {
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "Sending error", Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	}
}
