/*
 * Shows the contents of Comm.log from the app's files directory. onCreateView inflates the layout
 * and starts LogLoadTask with the file's absolute path. The task reads the file into a string in
 * the background. Back on the main thread it shows either the log text or the empty message, hides
 * the progress bar and posts a scroll to the bottom.
 */
package com.belvaren.ui.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.belvaren.log.AppLogger;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

import java.io.File;

/**
 * Displays the contents of the communication log file.
 */

public class ThoriumLogFragment extends BaseFragment {

    private static final String TAG = "ThoriumLogFragment";

    private StyleableTextView logText;
    private StyleableTextView emptyText;
    private ProgressBar progressBar;
    ScrollView logScroll;


    public ThoriumLogFragment() {
        // Required empty constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_thoriumlog, container, false);

        this.logText = view.findViewById(R.id.txt_thoriumLog_log);
        this.emptyText = view.findViewById(R.id.txt_thoriumLog_empty);
        this.progressBar = view.findViewById(R.id.progressBar_thoriumLog_parsing);

        Activity activity = getActivity();
        // The file sits directly under the app's private files directory, so its absolute path is
        // never empty.
        File logFile = new File(activity.getFilesDir(), "Comm.log");
        AppLogger.debug(ThoriumLogFragment.TAG, "file is " + logFile);
        // The task starts before logScroll is assigned, but onPostExecute is queued on the main
        // thread, which is still running onCreateView, so logScroll is set by the time it runs.
        new ThoriumLogFragment.LogLoadTask().execute(logFile.getAbsolutePath());

        logScroll = (ScrollView) view.findViewById(R.id.scrollView_thoriumLog);

        return view;
    }


    class LogLoadTask extends AsyncTask<String, Void, String> {
        /**
         * Reference to the enclosing fragment.
         */
        final ThoriumLogFragment fragment = ThoriumLogFragment.this;

        private LogLoadTask() {
        }

        @Override
        protected String doInBackground(String... args) {

            // A missing or empty path yields null, which onPostExecute shows as an empty log.
            if (args[0] == null || args[0].length() == 0) {
                return null;
            }

            // Runs off the main thread, so reading a large log does not block the UI.
            return DialogUtils.readFileToString(args[0]);
        }


        @Override
        protected void onPostExecute(String result) {
            // Null and an empty string are both treated as no log, so logText is hidden and the
            // empty message shown.
            if (result == null || result.length() == 0) {
                emptyText.setVisibility(View.VISIBLE);
                logText.setVisibility(View.GONE);
            } else {
                logText.setText(result);
                emptyText.setVisibility(View.GONE);
                logText.setVisibility(View.VISIBLE);
            }

            // The progress bar is hidden in both branches, and the scroll is posted so it runs
            // after the new text has been laid out.
            progressBar.setVisibility(View.GONE);

            // Scroll to the bottom
            logScroll.post(new ScrollToBottomRunnable(this));
        }
    }


}
