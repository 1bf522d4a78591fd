/*
 * Shows the text of a file whose path and optional title come from the host activity's intent
 * extras "FILENAME" and "TITLE". onCreateView binds the views and reads those extras into filePath
 * and title. onStart either loads the file with FileLoadTask or, when there is no path, shows the
 * error_bad_file message at once. Both branches show the title or hide the header, and fill the
 * progress bar.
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
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

/**
 * Generically shows a file to the user.
 *
 */
public class AdminShowFileFragment extends BaseFragment {

	private static final String TAG = AdminShowFileFragment.class.getSimpleName();

	private class FileLoadTask extends AsyncTask<String, Void, String> {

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
			if (getActivity() != null){
				if(title != null)
					headerView.setText(title);
				else
					headerView.setVisibility(View.INVISIBLE);

				progressBar.setIndeterminate(false);
				progressBar.setProgress(progressBar.getMax());
				// A null or empty path gives null here, so the result view is set to no text.
				resultView.setText(result);
			}
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_admin_showfile, container, false);
		headerView = view.findViewById(R.id.txt_showFile_header);
		resultView = view.findViewById(R.id.txt_showFile_result);
		progressBar = view.findViewById(R.id.progressBar_showFile_loadingFile);

		Bundle args = getActivity().getIntent().getExtras();
		// An absent key leaves the field as it was, null on first creation.
		if(args.containsKey("FILENAME"))
			filePath = args.getString("FILENAME");
		if(args.containsKey("TITLE"))
			title = args.getString("TITLE");

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		if(filePath != null) {
			// The file is read again on every onStart.
			new FileLoadTask().execute(filePath);
		} else if (getActivity() != null) {
			if(title != null)
				headerView.setText(title);
			else
				headerView.setVisibility(View.INVISIBLE);

				progressBar.setIndeterminate(false);
				progressBar.setProgress(progressBar.getMax());
				resultView.setText(R.string.error_bad_file);
		}
	}

	private String filePath;
	private String title;

	private StyleableTextView headerView;
	private StyleableTextView resultView;
	private ProgressBar progressBar;
}
