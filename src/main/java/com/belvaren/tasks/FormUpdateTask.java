/*
 * Installs form definition files dropped into the update directory into the forms directory on a
 * background thread, clearing related instance data on the way. doInBackground first flattens the
 * update directory's sub-folders. Then, for each regular file, it reads the form id, looks up the
 * existing form in the forms provider and either sets its soft-delete flag or deletes its
 * instances and submissions. It then moves the file over the installed form. onPostExecute moves
 * any sub-folders still left into quarantine and notifies the listener. Cancellation is checked
 * after listing and after each file.
 */
package com.belvaren.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.belvaren.AppConstants;
import com.belvaren.cm.CmServiceClient;
import com.belvaren.alert.db.SubmissionDao;
import com.belvaren.contact.model.Submission;
import com.belvaren.log.AppLogger;
import com.belvaren.util.ZipFileUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.provider.FormsProviderAPI;
import org.raltalor.collect.android.provider.InstanceProviderAPI;

public class FormUpdateTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = FormUpdateTask.class.getSimpleName();

    /**
     * Where onPostExecute moves sub-folders left in the update directory; restoreQuarantined scans
     * the update directory's own sub-folders, not this one.
     */
    private static final String QUARANTINE_DIR = Collect.ODK_ROOT + File.separator + "quarantine";

    private Context context;
    private FormUpdateCallback listener;
    /**
     * Optional; when null, pending submissions are deleted without sending cancel requests.
     */
    private CmServiceClient instanceCallback;

    public FormUpdateTask(Context context, CmServiceClient instanceCallback, FormUpdateCallback listener) {
        this.context = context;
        this.instanceCallback = instanceCallback;
        this.listener = listener;
    }

    @NonNull
    private File getRootDir() {
        return new File(AppConstants.ODK_UPDATE_DIR_PATH);
    }

    /**
     * Moves every entry of each update-dir sub-folder into the update dir itself, then removes the
     * folder; File.delete only succeeds on an empty folder, so a folder whose moves failed stays
     * behind.
     */
    private void restoreQuarantined() {
        File[] foldersInError = listQuarantineDirs();

        if (foldersInError != null && foldersInError.length > 0) {
            for (File folder : foldersInError) {
                File[] forms = folder.listFiles();

                if (forms != null) {
                    for (File form : forms) {
                        ZipFileUtils.moveFile(form, AppConstants.ODK_UPDATE_DIR_PATH);
                    }
                }

                // Delete folder
                folder.delete();
            }
        }
    }

    /**
     * Each sub-directory is moved under QUARANTINE_DIR and then deleted from the update dir, so
     * the next run's restoreQuarantined no longer finds it.
     */
    private void moveFoldersToQuarantine() {
        if (getRootDir().listFiles() != null) {
            for (File folder : getRootDir().listFiles()) {
                if (folder.isDirectory()) {
                    // Move this folder to quarantine and remove it from the update dir.
                    AppLogger.error(TAG, "Folder moved to quarantine: " + folder.getName());
                    ZipFileUtils.moveFile(folder, QUARANTINE_DIR);
                    ZipFileUtils.deleteFileOrDirectory(folder);
                }
            }
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        File root = getRootDir();
        File formsDir = new File(Collect.FORMS_PATH);

        // Move files out of sub-folders back into the update dir.
        restoreQuarantined();

        String fileNames[] = root.list();
        ArrayList<File> files = new ArrayList<File>(fileNames.length);
        for (String name : fileNames) {

            // Weather files should not be processed!!
            if (name.equals("Weather_NOAA_ForecastZones.csv")
                    || name.equals("Weather_NDBC_NWS.csv")
                    || name.equals("Weather_Canada_ForecastZones.csv")) {
                continue;
            } else { // adding the rest of files!
                files.add(new File(root, name));
            }
        }

        if (isCancelled()) {
            return null;
        }
        for (File updateFile : files) {
            // Sub-directories and files ending in .zone or zonelist are also left in place.
            if (!updateFile.isFile() || updateFile.getName().endsWith(".zone")
                    || updateFile.getName().endsWith("zonelist")) {
                continue;
            }
            File formFile = new File(formsDir, updateFile.getName());
            String updateFormId = null;
            // Retrieve form's jrformid
            FileInputStream fstream = null;
            try {
                fstream = new FileInputStream(updateFile);
                DataInputStream in = new DataInputStream(fstream);

                boolean bodyFound = false;
                String strLine;
                // The id is taken from the first line after the <instance> line that holds a
                // complete id attribute; lines before that tag are not searched.
                while ((strLine = in.readLine()) != null) {
                    if (bodyFound) {
                        int i = strLine.indexOf("id=\"");
                        int end = i > 0 ? strLine.indexOf("\"", i + "id=\"".length()) : -1;
                        if (end > 0) {
                            // For the line `  <data id="survey_v2">`, i is 8 and end is 21;
                            // substring(12) gives `survey_v2">`, and cutting to 21 - 8 - 4 = 9
                            // characters leaves survey_v2.
                            updateFormId = strLine
                                    .substring(i + "id=\"".length());

                            updateFormId = updateFormId.substring(0,
                                    end - i - "id=\"".length());
                            AppLogger.debug(TAG, "updateFormId 1 " + updateFormId);

                            break;
                        }
                    } else {
                        if (strLine.indexOf("<instance>") > 0) {
                            bodyFound = true;
                        }
                    }
                }

                in.close();
                fstream.close();
            } catch (IOException e) {
                AppLogger.errorWithStackTrace(TAG, "Exception parsing update form", e);
                if (fstream != null) {
                    try {
                        fstream.close();
                    } catch (IOException ignored) {
                    }
                }
                // A file that cannot be read is left in the update dir and the next file is tried.
                continue;
            }

            Cursor cursor = null;
            // Without an id the form is matched by its target path in the forms dir; with one it
            // is matched by jrFormId, which also fetches the stored file path.
            if (updateFormId == null) {
                cursor = context.getContentResolver().query(
                        FormsProviderAPI.FormsColumns.CONTENT_URI, new String[]{
                                "jrFormId",},
                        "formFilePath = ?",
                        new String[]{formFile.getAbsolutePath()}, null);
                AppLogger.debug(TAG, "cursor1, updated form ID null");
            } else {
                cursor = context.getContentResolver().query(
                        FormsProviderAPI.FormsColumns.CONTENT_URI,
                        new String[]{"jrFormId",
                                "formFilePath"},
                        "jrFormId = ?",
                        new String[]{updateFormId}, null);

                AppLogger.debug(TAG, "cursor2, updated form ID not null ");
            }

            String oldFilePath = null;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String jrformid = cursor.getString(0);
                    // Only the id branch yields oldFilePath; the path branch instead clears
                    // everything recorded for the matched form.
                    if (updateFormId != null) {
                        oldFilePath = cursor
                                .getString(cursor
                                        .getColumnIndex("formFilePath"));
                        AppLogger.debug(TAG, "oldFilePath " + oldFilePath);
                    } else {
                        AppLogger.debug(TAG, "NO oldFilePath ");
                        Cursor instanceCursor = context
                                .getContentResolver()
                                .query(InstanceProviderAPI.InstanceColumns.CONTENT_URI,
                                        new String[]{"_id"},
                                        "jrFormId = ?",
                                        new String[]{jrformid}, null);
                        if (instanceCursor != null) {
                            while (instanceCursor.moveToNext()) {
                                long formId = instanceCursor.getLong(0);

                                // Cancel pending submissions of this instance
                                if (instanceCallback != null) {
                                    ArrayList<Submission> submissions = SubmissionDao.getSubmissionsByFormId(context, formId);
                                    if (submissions != null && !submissions.isEmpty()) {
                                        for (Submission submission : submissions) {
                                            // Only submissions with status 0 that carry a CM
                                            // request id get a cancel request; all submissions of
                                            // the instance are deleted just below regardless.
                                            if (submission.getStatus() == 0 && submission.getCmRequestId() != null) {
                                                instanceCallback.sendCancelRequest(submission.getCmRequestId().longValue());
                                            }
                                        }
                                    }
                                }

                                SubmissionDao.deleteSubmissionsByFormId(context, formId);

                            }
                            instanceCursor.close();
                        }

                        // Removes the form's instances from the instance provider once their
                        // submissions are gone.
                        context.getContentResolver()
                                .delete(InstanceProviderAPI.InstanceColumns.CONTENT_URI,
                                        "jrFormId = ?",
                                        new String[]{jrformid});
                    }

                } else {
                    AppLogger.debug(TAG, "cursor empty " + cursor.getCount());
                }
                cursor.close();
            } else {
                AppLogger.debug(TAG, "cursor null ");
            }

            if (oldFilePath != null) {
                // Keeps the part from the last slash, slash included: "/odk/forms/a.xml" gives
                // "/a.xml"; the value is only logged.
                String newFormId = oldFilePath.substring(oldFilePath
                        .lastIndexOf("/"));

                AppLogger.debug(TAG, "newFormId " + newFormId);

                {
                    ContentValues values = new ContentValues();

                    AppLogger.debug(TAG, "oldFilePath " + oldFilePath + " updateFilePath " + formFile.getAbsolutePath());

                    // soft_delete is 1 when the registered path differs from where the update will
                    // land, and 0 when the same file is being replaced; every row with that
                    // jrFormId is updated.
                    if (!oldFilePath.equals(formFile.getAbsolutePath())) {
                        values.put("soft_delete",
                                1);// change for soft deletion
                    } else {
                        values.put("soft_delete", 0);

                    }
                    context.getContentResolver().update(FormsProviderAPI.FormsColumns.CONTENT_URI, values,
                            "jrFormId = ?",
                            new String[]{updateFormId});

                }

            }

            // Replace the form file with the update file
            formFile.delete();
            // The installed form file is deleted first so the rename into the forms dir can take
            // its name.
            updateFile.renameTo(formFile);

            // Runs after each installed file, not once at the end.
            SubmissionDao.hideDuplicateForms(context);

            if (isCancelled()) {
                return null;
            }
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onUpdateStarted();
        }
    }

    @Override
    protected void onPostExecute(Void params) {

        // If entries remain, such as the skipped CSV or zone files, only the sub-directories among
        // them are quarantined; loose files stay for the next run.
        if (getRootDir().list() != null && getRootDir().list().length > 0) {
            // Items are left in the update dir, sanitize it
            moveFoldersToQuarantine();
        }

        // AsyncTask skips onPostExecute after a cancel, so a cancelled update neither quarantines
        // nor calls onFinish.
        if (listener != null) {
            listener.onFinish();
        }
    }

    private File[] listQuarantineDirs() {
        // Lists the sub-directories of the update dir
        return getRootDir().listFiles(new DirectoryFilter(this));
    }

    /**
     * Listener for the task.
     */
    public interface FormUpdateCallback {
        void onUpdateStarted();

        void onFinish();
    }
}
