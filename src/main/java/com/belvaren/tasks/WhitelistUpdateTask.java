/*
 * Applies an update file of whitelist entries on a background thread. doInBackground reads the
 * file line by line, collecting entries accepted by EmailWhitelist.isValidEmail and acting on
 * command lines, then merges the collected entries into the stored whitelist. onPostExecute then
 * deletes the file on the main thread, so each file is consumed once whether or not it was read
 * successfully. Errors are only logged, and the result is always 0.
 */
package com.belvaren.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.belvaren.AppConstants;
import com.belvaren.log.AppLogger;
import com.belvaren.util.EmailWhitelist;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * The update whitelist task.
 *
 */
public class WhitelistUpdateTask extends AsyncTask<Void, Void, Integer> {

    private static final String TAG = WhitelistUpdateTask.class.getSimpleName();

    private final Context context;

    public WhitelistUpdateTask(Context c) {
        context = c;
    }

    @Override
    protected Integer doInBackground(Void... arg0) {

        // Must stay identical to the path deleted in onPostExecute.
        String filePath = AppConstants.ODK_UPDATE_DIR_PATH + File.separator + "whitelist_update.contacts";

        BufferedReader bufferedReader = null;

        try {

            // Entries reach storage only after the loop. If reading fails partway, commands
            // already applied stay in effect, but the entries collected so far are never saved.
            Set<String> set = new HashSet<>();
            bufferedReader = new BufferedReader(new FileReader(filePath));

            String line = bufferedReader.readLine();

            while (line != null) {
                // Trimming keeps surrounding whitespace from affecting validation. Command lines
                // must still match exactly, including case.
                String msisdn = line.trim();
                // The number check runs first, so a line that passes isValidEmail is never
                // treated as a command. A repeated number is skipped.
                if (EmailWhitelist.isValidEmail(msisdn) && !set.contains(msisdn)) {
                    set.add(msisdn);
                } else if (msisdn.equals("command=delete_all_data")) {
                    EmailWhitelist.saveWhitelist(context, new HashSet<String>());
                    // Clearing the set discards entries read before this line. For valid entries A
                    // and B around a delete_all_data line, only B is left here when the loop ends.
                    set.clear();
                } else if (msisdn.equals("command=enable_whitelist")) {
                    EmailWhitelist.setWhitelistEnabled(context, true);
                } else if (msisdn.equals("command=disable_whitelist")) {
                    EmailWhitelist.setWhitelistEnabled(context, false);
                }
                line = bufferedReader.readLine();
            }

            Set<String> old_set = EmailWhitelist.getWhitelistEmails(context);
            // The file's entries are added to the set read back from storage and the union is
            // saved, so this merge step never removes anything.
            old_set.addAll(set);
            EmailWhitelist.saveWhitelist(context, old_set);

        } catch (FileNotFoundException e) {
            AppLogger.errorWithStackTrace(TAG, "The whitelist update file does not exist", e);
        } catch (IOException e) {
            AppLogger.errorWithStackTrace(TAG, "Error reading whitelist file", e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    AppLogger.errorWithStackTrace(TAG, "Error while closing the buffered reader", e);
                }
            }
            // Returning here also swallows any unexpected exception
            return new Integer(0);
        }
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
        AppLogger.info(TAG, "Start processing of file  whitelist_update.contacts");
    }

    @Override
    protected void onPostExecute(Integer result) {

        String filePath = AppConstants.ODK_UPDATE_DIR_PATH + File.separator + "whitelist_update.contacts";
        File file = new File(filePath);
        // Runs for every result, including a failed or missing read. The return value of delete is
        // ignored, so a missing file is not an error here.
        file.delete();
        AppLogger.info(TAG, "End of processing of file  whitelist_update.contacts");
    }
}
