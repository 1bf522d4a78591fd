/*
 * Empties the collection cache directory on a background thread and reports the outcome to a
 * callback. doInBackground returns whether cleaning worked, and the UI-thread hooks turn that into
 * one onSuccess or onFailure call.
 */
package com.belvaren.tasks;

import android.os.AsyncTask;

import com.belvaren.log.AppLogger;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.raltalor.collect.android.Collect;

public class CacheCleanTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = CacheCleanTask.class.getSimpleName();

    private CleanupCallback callback;

    public CacheCleanTask(CleanupCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... args) {
        // Clean Cache

        File cache = new File(Collect.CACHE_PATH);

        try {
            // Deletes the directory's contents but keeps the directory itself; any IOException
            // gives false.
            FileUtils.cleanDirectory(cache);
        } catch (IOException e) {
            AppLogger.errorWithStackTrace(TAG, "Error cleaning cache folder", e);

            return false;
        }

        return true;
    }

    @Override
    protected void onCancelled() {
        // AsyncTask runs this instead of onPostExecute after a cancel, so a cancelled clean still
        // reports failure.
        callback.onFailure();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            callback.onSuccess();
        } else {
            callback.onFailure();
        }
    }

    public interface CleanupCallback {
        void onSuccess();

        void onFailure();
    }
}
