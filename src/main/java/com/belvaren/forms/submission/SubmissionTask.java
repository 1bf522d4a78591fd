/*
 * Sends one filled-in form instance through a connection-manager client on a background thread and
 * records the result. The constructor binds a private forms client; doInBackground reads the
 * instance row named by the intent's data URI, runs submission rules, waits for the private client
 * to connect, sends through the caller's client if connected or else the private one, and on
 * success stores a Submission and marks the row submitted. onPostExecute reports completion, or
 * sets a submitted flag when no callback is set, then releases the private client.
 */
package com.belvaren.forms.submission;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvaren.cm.CmServiceClient;
import com.belvaren.alert.db.SubmissionDao;
import com.belvaren.contact.model.Submission;
import com.belvaren.datacounter.AppPreferences;
import com.belvaren.log.AppLogger;
import com.belvaren.util.DialogUtils;

import java.io.File;

import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.Rules;

import app.iridium.model.ConnectionMode;

public class SubmissionTask extends AsyncTask<Intent, Void, Void> {

    private static final String TAG = "SubmissionTask";
    private CmServiceClient formsClient;
    private CmServiceClient externalClient;
    private final Context context;
    private SubmissionFragment.SubmissionCallback callback;
    private boolean submitted;
    private AppPreferences settings;

    public SubmissionTask(@NonNull Context context, @Nullable SubmissionFragment.SubmissionCallback callback, @NonNull CmServiceClient dialogsClient) {

        this.callback = callback;
        this.context = context;
        settings = new AppPreferences(context);
        externalClient = dialogsClient;
        // The private client is bound here and again on the first wait round, and is disconnected
        // and cleaned up in onPostExecute, so it serves only this run.
        formsClient = new CmServiceClient(context, 0);
        formsClient.bindToService();
    }

    /**
     * Replaces the caller-supplied client; the choice between clients happens only at the send
     * step.
     */
    public void setClient(CmServiceClient client) {
        externalClient = client;
    }
    @Override
    protected void onPreExecute() {

        if (null != callback) {
            callback.onSubmissionStarted();
        }
    }

    @Override
    protected Void doInBackground(Intent... params) {

        Intent intent = params[0];
        boolean isClsaForm = false;
        if (intent != null && intent.getData() != null) {

            ConnectionMode strategy;
            AppLogger.debugWithFlag(TAG, "Form submitted: " + intent.getDataString(), true);

            // Retrieve info for this submission
            Cursor cursor = context.getContentResolver().query(intent.getData(),
                    new String[]{
                            "instanceFilePath",
                            "displayName",
                            "_id",
                            "clsaFormType",
                            "communication_strategy",
                            "clsaProcessingFile",
                            "clsaversion"

                    }, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {

                // Indexes follow the projection order: 0 path, 1 display name, 2 row id, 3 form
                // type; only a form type of exactly 1 marks a CLSA form.
                int clsaFormType = cursor.getInt(3);
                if (clsaFormType == 1) {
                    isClsaForm = true;
                }

                File instanceFile = new File(cursor.getString(0));
                int communication_strategy = cursor.getInt(cursor.getColumnIndex("communication_strategy"));
                // Read with getDouble, so a fractional version is kept.
                double clsa_version = cursor.getDouble(cursor.getColumnIndex("clsaversion"));

                AppLogger.debug(TAG, "CLSA Strategy is :: " + " " + cursor.getInt(cursor.getColumnIndex("communication_strategy")));
                // This log reads the version with getInt, so a value such as 2.5 prints as 2; the
                // value sent is the double read above.
                AppLogger.debug(TAG, "CLSA version is :: " + " " + cursor.getInt(cursor.getColumnIndex("clsaversion")));

                AppLogger.debug(TAG, "instance file path" + instanceFile.getAbsolutePath());
                String processingFile = cursor.getString(cursor.getColumnIndex("clsaProcessingFile"));
                File processingFileObj = null;
                AppLogger.debug(TAG, "processingFilePath" + processingFile);
                // A non-empty processing file name is resolved under Collect.FORMS_PATH and
                // replaced by its absolute path; a null or empty name leaves processingFile null,
                // and null is what gets passed on.
                if (processingFile != null && processingFile.length() != 0) {
                    processingFileObj = new File(Collect.FORMS_PATH, processingFile);
                    processingFile = processingFileObj.getAbsolutePath();
                } else
                    processingFile = null;

                // Rules run before either file is checked, so they execute even when the send is
                // skipped below.
                Rules.executeSubmissionRules(processingFile, context);

                // A named but missing processing file stops the send before the instance file is
                // checked, and no request ID is taken in that case.
                if (processingFileObj != null && !processingFileObj.exists()) {

                    AppLogger.error(TAG, "Form processing file missing: " + processingFileObj.getAbsolutePath());
                } else if (instanceFile.exists()) {
                    // Increment client request ID
                    long nextClientRequestId = DialogUtils.incrementClientId(context);
                    // The request ID taken just above is consumed before any connection attempt,
                    // so a failed send still uses it up; thoriumId and userEmail default to empty
                    // strings.
                    String thoriumId = settings.getThoriumId("");
                    String userEmail = settings.getUserEmail("");
                    boolean connectedResult = formsClient.isConnected();
                    int connectedElapsed = 0;

                    // Polls every 500 ms for at most 55 rounds, about 27.5 seconds; binding is
                    // requested only in the first round, and an already connected client skips the
                    // loop.
                    while (!connectedResult && connectedElapsed < 55) {

                        if (connectedElapsed == 0) {
                            (formsClient).bindToService();
                        }

                        SystemClock.sleep(500L);
                        connectedResult = formsClient.isConnected();
                        AppLogger.debug(TAG, "doInBackground: is Connected? " + connectedResult);

                        connectedElapsed++;
                    }

                    //log here in case might not happen through retries
                    AppLogger.debug(TAG, "doInBackground: is Connected? " + connectedResult);
                    // connectedElapsed counts polls, so halving with integer division gives whole
                    // seconds; 7 polls log as 3s.
                    AppLogger.debug(TAG, "doInBackground: connected after ? " + connectedElapsed / 2 + "s");

                    // The caller's client is chosen only when non-null and connected; otherwise
                    // the private client is used even if its wait above timed out.
                    CmServiceClient client = externalClient != null && externalClient.isConnected() ? externalClient : formsClient;
                    if (client == externalClient) {
                        AppLogger.debug(TAG, "doInBackground: Using forms client");
                    }
                    boolean didSucceed = client.sendForm(nextClientRequestId,
                            instanceFile.getAbsolutePath(),
                            processingFile,
                            isClsaForm,
                            communication_strategy,
                            clsa_version,
                            thoriumId,
                            userEmail);
                    if (didSucceed) {

                        // Store the submission
                        Submission submission = new Submission(
                                cursor.getLong(2),
                                cursor.getString(1),
                                nextClientRequestId);
                        strategy = ConnectionMode.fromId(communication_strategy);

                        // The attempt count is set from the same communication strategy number
                        // that selects the session mode.
                        submission.setAttemptCount(communication_strategy);
                        submission.setSession(strategy);
                        SubmissionDao.insertSubmission(context, submission);

                        // Change status in ODK Collect Database
                        ContentValues instanceValues = new ContentValues();
                        // The row is marked submitted only after a successful send and after the
                        // Submission is stored; a failed send leaves the row unchanged.
                        instanceValues.put("status", "submitted");
                        context.getContentResolver().update(intent.getData(), instanceValues, null/*where*/, null/*whereArgs*/);

                    } else {
                        AppLogger.error(TAG, "Error trying to send form!");
                    }
                } else {
                    AppLogger.error(TAG, "ODK instance file missing! " + instanceFile.getAbsolutePath());
                }
            }
            // Closed whether or not a row was found.
            if (cursor != null) {
                cursor.close();
            }
        } else {
            AppLogger.error(TAG, "ODK returned from processing a form with no form data!");
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void nothing) {

        // The callback is non-null unless clearCallback ran; without it the outcome is kept in
        // submitted for a later isSubmitted check.
        if (null != callback) {
            callback.onSubmissionFinished();
        } else {
            AppLogger.debug(TAG, "onPostExecute: No callback");
            submitted = true;
        }
        // The private client is released after every run, whatever the outcome of the send.
        formsClient.disconnect();
        formsClient.cleanup();
    }

    public boolean isSubmitted() {

        return submitted;
    }

    public void resetSubmitted() {

        submitted = false;
    }
    public void clearCallback() {
        callback = null;
    }
}
