/*
 * Trims the Crashlytics cache under the app's files directory on a background thread and reports
 * whether it now fits under a size cap. Crash files are sorted newest first, and only those
 * sharing the newest file's truncated name prefix survive. The pending answers analytics folder is
 * then emptied, and the remaining folder size is compared with MAX_CACHE_BYTES.
 */
package com.belvaren.tasks;

import android.os.AsyncTask;

import com.belvaren.CLSAApplication;
import com.belvaren.log.AppLogger;
import com.belvaren.util.ZipFileUtils;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class FabricCacheCleaner extends AsyncTask<Void, Void, Boolean> {

    /**
     * Resolved once, when the class loads, from the application context's files directory.
     */
    public static final String CACHE_DIR =
            CLSAApplication.getContext().getFilesDir() + File.separator + ".Fabric";

    /**
     * 3 * 1024 * 1024 = 3,145,728 bytes; the task returns true only when the folder is strictly
     * smaller.
     */
    public static final long MAX_CACHE_BYTES = 3 * 1024 * 1024;

    private static final int MAX_NAME_LENGTH = 35;

    private static final String TAG = FabricCacheCleaner.class.getSimpleName();

    @Override
    protected Boolean doInBackground(Void... voids) {
        AppLogger.debug(TAG, "Start cleaning up Fabric cache folder");

        File cacheFolder = new File(CACHE_DIR);

        AppLogger.debug(TAG, "Fabric cache folder size: "
                + FileUtils.sizeOfDirectory(cacheFolder) + " bytes");

        File crashesFolder = new File(cacheFolder, "com.crashlytics.sdk.android.crashlytics-core");

        if (crashesFolder.isDirectory()) {
            File[] crashes = crashesFolder.listFiles();

            // Sort files from newest to oldest
            if (crashes != null && crashes.length > 0) {
                Arrays.sort(crashes, LastModifiedFileComparator.LASTMODIFIED_REVERSE);

                // A newest name of 40 characters becomes its first 35, so other files starting
                // with those 35 characters are kept; a 20-character name is used whole as the
                // prefix.
                String first = truncateName(crashes[0].getName());

                for (File file : crashes) {
                    if (!file.getName().startsWith(first)) {
                        // Keep only files sharing the newest file's name prefix
                        FileUtils.deleteQuietly(file);
                    }
                }
            }
        }

        File answersFolder = new File(cacheFolder, "com.crashlytics.sdk.android:answers");

        ZipFileUtils.clearDirectory(new File(answersFolder, "session_analytics_to_send"));

        return FileUtils.sizeOfDirectory(cacheFolder) < MAX_CACHE_BYTES;
    }

    private String truncateName(String value) {
        if (value.length() >= MAX_NAME_LENGTH) {
            return value.substring(0, MAX_NAME_LENGTH);
        }

        return value;
    }
}
