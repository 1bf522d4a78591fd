/*
 * Shows the app's error log in a text view and lets the user delete it from the options menu.
 * onViewCreated binds the three views and starts ErrorLogLoadTask on the path from
 * AppLogger.getLogFile(). When the task finishes, it shows either the log text or the empty view
 * and hides the progress bar. The delete item opens a confirmation dialog with this fragment as
 * its click listener, so onClick handles the answer: the positive button resets the log file and
 * finishes the host activity.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.belvaren.log.AppLogger;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

public class AdminErrorLogFragment extends BaseFragment implements DialogInterface.OnClickListener {

	private static final String TAG = AdminErrorLogFragment.class.getSimpleName();

	/**
	 * After loading, exactly one of logView and emptyView is VISIBLE and the other is GONE.
	 */
	private StyleableTextView logView;
	private StyleableTextView emptyView;
	private ProgressBar progressBar;

	@Override
	public void onClick(DialogInterface di, int which) {

		switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			// The negative button falls through to nothing, so the dialog just closes and the log
			// stays.
			case DialogInterface.BUTTON_POSITIVE:
				Toast.makeText(
                        getActivity(),
                        "Logs Deleted",
                        Toast.LENGTH_LONG).show();
				AppLogger.resetLogFile();
				// The activity is finished before the "DELETED" entry is logged, so that entry
				// comes after the reset.
				getActivity().finish();
				AppLogger.error(TAG, "DELETED");
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.fragment_admin_errorlog_deletelog, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_admin_errorlog, container, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem selected) {

		switch (selected.getItemId()) {
			case R.id.menuItem_admin_errorLog_deleteLog: {
				// logView is only VISIBLE once a non-empty log was loaded, so with an empty or
				// missing log the item is consumed without opening a dialog.
				if(logView.getVisibility() == View.VISIBLE) {
					// Passing this as the listener routes the dialog's buttons to onClick above.
					ConfirmDeleteDialogFragment dialog = new ConfirmDeleteDialogFragment(getString(R.string.dialog_admin_errorLog_deleteLog_confirm), getString(R.string.delete), this);
					DialogUtils.showDialog(
							getActivity().getSupportFragmentManager(),
							dialog,
							ConfirmDeleteDialogFragment.TAG);
					return true;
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

		logView = view.findViewById(R.id.txt_adminConsole_errorLog_log);
		emptyView = view.findViewById(R.id.txt_adminConsole_errorLog_empty);
		progressBar = view.findViewById(R.id.progressBar_adminConsole_errorLog_parsing);

		// Load the file content on a background thread so we don't block the UI
		new ErrorLogLoadTask().execute(AppLogger.getLogFile());
	}

	private class ErrorLogLoadTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... path) {

			// A null or empty path returns null, which onPostExecute treats the same as an empty
			// file.
			if(path[0] != null && path[0].length() != 0)
				return DialogUtils.readFileToString(path[0]);
			else
				return null;
		}

		@Override
		protected void onPostExecute(String result) {

			if(result != null && result.length() != 0) {
				logView.setText(result);
				emptyView.setVisibility(View.GONE);
				logView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.VISIBLE);
				logView.setVisibility(View.GONE);
			}

			// The progress bar is hidden in both branches, so loading always ends visibly.
			progressBar.setVisibility(View.GONE);
		}
	}
}
