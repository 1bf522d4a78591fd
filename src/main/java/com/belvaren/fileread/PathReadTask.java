/*
 * Reads a text file off the main thread and passes its contents, possibly null, to the listener on
 * the main thread in onPostExecute.
 */
package com.belvaren.fileread;

import android.os.AsyncTask;

import androidx.annotation.Nullable;

import com.belvaren.log.AppLogger;
import com.belvaren.util.DialogUtils;

public class PathReadTask extends AsyncTask<String, Void, String> {

    private static final String TAG = "PathReadTask";

    private ReadListener listener;

    public interface ReadListener {

        void onPathRead(@Nullable String result);

    }

    public PathReadTask(ReadListener listener) {

        this.listener = listener;

    }

    @Override
    protected String doInBackground(String... paths) {
        // A null or empty first path returns null without reading. At least one argument must be
        // passed to execute, or paths[0] throws.
        if(paths[0] == null || paths[0].length() == 0) {
            return null;
        }
        AppLogger.debug(TAG, "path[0] " + paths[0]);
        return DialogUtils.readFileToString(paths[0]);
    }

    @Override
    protected void onPostExecute(String result) {

        if(listener != null) {
            listener.onPathRead(result);
        }

    }

}
