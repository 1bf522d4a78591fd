/*
 * Copies bundled asset files into Collect.FORMS_PATH on a background thread while a button stays
 * disabled. onPreExecute disables the button, doInBackground does the copying, and onPostExecute
 * or onCancelled enables it again; only a run that completes then starts a DiskSyncTask. With
 * formsOnly set, files from two asset folders are copied only when they are missing on storage or
 * not older than the stored copy. Otherwise every form is copied through FormFileUtils, along with
 * the config properties files. The static copyAssetFile overwrites one destination file and can be
 * called on its own.
 */
package com.belvaren.util;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Button;

import com.belvaren.log.AppLogger;
import com.belvaren.ui.widget.StyleableButton;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.tasks.DiskSyncTask;

/**
 * Class for copying forms.
 */

public class AssetCopyTask extends AsyncTask<Void, Void, Void> {
    /**
     * Application context taken from the button, so the copying keeps a context to work with even
     * after the button is gone.
     */
    private Context context;
    /**
     * Soft reference, so the button can be reclaimed while the task runs; every use below checks
     * for null first.
     */
    private SoftReference<StyleableButton> buttonRef;
    /**
     * Chooses between the version-checked update and the full copy in doInBackground.
     */
    private boolean formsOnly;
    private final static String TAG = "AssetCopyTask";

    public AssetCopyTask(StyleableButton button, boolean formsOnly){
        buttonRef = new SoftReference<>(button);
        context = button.getContext().getApplicationContext();
        this.formsOnly = formsOnly;
    }

    @Override
    protected void onCancelled(Void v) {
        Button button = buttonRef.get();
        if (button != null) {
            button.setEnabled(true);
        }

        AppLogger.debug(TAG, "cancelled");
    }

    @Override
    protected void onPostExecute(Void value) {
        // Runs only after doInBackground returns normally, so the sync sees the copied files; a
        // cancelled run skips it.
        new DiskSyncTask(context).execute();

        Button button = buttonRef.get();
        if (button != null) {
            button.setEnabled(true);
        }

        AppLogger.debug(TAG, "post execute");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        StyleableButton button = buttonRef.get();
        if (button != null) {
            button.setEnabled(false);
        }
    }

    @Override
    protected Void doInBackground(Void... stuff) {
        // Both asset folders are version-checked; in the full branch, files are copied with no
        // version check.
        if (formsOnly) {
            copyUpdatedForms("clsaforms");
            copyUpdatedForms("Config");
        } else {
            FormFileUtils.copyAssetForms(context);

            copyAssetFile(context, "Config", "tcpipconfig.properties");

            // In demo mode, formconfig.properties is not copied, but onPostExecute still runs and
            // starts the sync.
            if (DemoMode.isDemoModeEnabled(context)) {
                return null;
            }

            copyAssetFile(context, "FormsConfig", "formconfig.properties");
        }

        return null;
    }

    /**
     * Copy the files in the app assets subdirectory if they're newer
     * than the files in the odk collect directory
     *
     * @param directory the relevant directory in the Android assets
     *
     */
    private void copyUpdatedForms(String directory) {
        try {
            String forms[];
            // list can return an empty array for a folder with no entries, which the check below
            // treats as nothing to copy.
            forms = context.getResources().getAssets().list(directory);

            if (forms != null && forms.length > 0) {
                for (String filename : forms) {
                    //existing file on the sdcard
                    File existingFile = new File(Collect.FORMS_PATH, filename);

                    if (existingFile.exists()) {
                        String existingText = DialogUtils.readVersionFromFile(existingFile);

                        //this file with the update
                        InputStream inputStream = context.getResources().getAssets().open(directory + File.separator + filename);
                        String assetText = DialogUtils.readVersionFromStream(inputStream, filename);

                        //checking versions
                        AppLogger.debug(TAG, "Checking versions " + filename + ": " + assetText + ", " + existingText);
                        // Copies unless compareVersions returns -1, so equal versions and any
                        // other result overwrite the stored file.
                        if (DialogUtils.compareVersions(assetText, existingText) != -1) {
                            AppLogger.debug(TAG, "file to update " + filename);
                            copyAssetFile(context, directory, filename);
                        } else {
                            AppLogger.debug(TAG, "App file is newer than update! Ignoring file named " + filename);
                        }
                    } else {
                        // A file that is not on storage yet is copied without a version check.
                        AppLogger.debug(TAG, "New form, " + filename);
                        copyAssetFile(context, directory, filename);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // The try wraps the whole loop, so one read failure stops the remaining files; errors
            // are only logged.
            AppLogger.errorWithStackTrace(TAG, "error with file in app upgrade", e);
        } catch (IOException e) {
            AppLogger.errorWithStackTrace(TAG, "error with file in app upgrade", e);
        }
    }

    /**
     * @param directory android app asset directory to get the file
     * @param filename asset filename
     */
    public static void copyAssetFile(Context context, String directory, String filename) {
        //copy from assets folder to / storage folder
        //delete destination file if it exists
        File outputFile = new File(Collect.FORMS_PATH + File.separator + filename);
        // The old file is removed before the asset is opened, so if opening or copying fails the
        // destination stays absent.
        if (outputFile.exists()) {
            outputFile.delete();
        }
        //When we read file from assets, we read it as a stream
        //we need to copy the file to the file system
        //! create buffered outputstream to improve performance
        try {
            AppLogger.info(TAG, "copy " + directory + File.separator + filename);
            // try-with-resources closes both streams even when copyStream throws, which also
            // flushes the buffered output.
            try (BufferedInputStream inputStream = new BufferedInputStream(context.getResources().getAssets().open(directory + File.separator + filename));
                 BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile))) {
                DialogUtils.copyStream(inputStream, outputStream);
            }
        } catch (FileNotFoundException e) {
            // Failures are logged and not rethrown, so callers cannot tell whether the file was
            // written.
            AppLogger.errorWithStackTrace(TAG, "Error copying config file", e);
        } catch (IOException e) {
            AppLogger.errorWithStackTrace(TAG, "Error copying config file", e);
        }
    }
}
