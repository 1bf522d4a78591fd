/*
 * Keeps an outgoing-email whitelist in app preferences as two values: an on/off flag stored as a
 * boolean, and the address set stored as a JSON array of strings. saveWhitelist serializes a set
 * with Gson, and getWhitelistEmails parses it back into a HashSet. writeWhitelistCsv reads that
 * same stored set and exports it to a semicolon-delimited CSV file at a fixed path. isValidEmail
 * checks candidate entries and lets any string containing an asterisk through as a wildcard.
 */
package com.belvaren.util;

import android.content.Context;
import android.text.TextUtils;

import com.belvaren.AppConstants;
import com.belvaren.log.AppLogger;
import com.belvaren.prefs.PreferenceUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.validator.routines.EmailValidator;

public class EmailWhitelist {
    private static final String TAG = "EmailWhitelist";

    /**
     * Logs the new state and returns whatever PreferenceUtils.put reports for storing the flag
     * under the same key that isWhitelistEnabled reads.
     */
    public static boolean setWhitelistEnabled(Context context, boolean active) {
        AppLogger.info(TAG, "The outgoing email WhiteList is " + (active ? "enabled" : "disabled"));
        return PreferenceUtils.put(
                context,
                "SHARED_PREF_KEY_IS_OUTGOING_EMAIL_WHITELIST_ACTIVATED",
                Boolean.valueOf(active));
    }

    public static Set<String> getWhitelistEmails(Context context) {
        Gson gson = new Gson();
        HashSet<String> mails = new HashSet<>();
        // When no list has been saved, the default is the JSON of the empty set, "[]", which
        // parses to an empty array, so the method returns an empty set.
        String[] emails = gson.fromJson(PreferenceUtils.getString(context,
                        "SHARED_PREF_KEY_WHITELIST_EMAILS",
                        gson.toJson(mails)),
                String[].class);
        // Copying into a HashSet drops duplicate addresses and does not keep the order of the
        // stored array.
        mails.addAll(Arrays.asList(emails));

        return mails;
    }

    /**
     * Defaults to false, so the whitelist stays off until setWhitelistEnabled has stored true.
     */
    public static boolean isWhitelistEnabled(Context context) {
        return PreferenceUtils.getBoolean(
                context,
                "SHARED_PREF_KEY_IS_OUTGOING_EMAIL_WHITELIST_ACTIVATED",
                false);
    }

    /**
     * Deletes any earlier export and creates the parent directories before writing, and returns
     * false if opening, writing or closing fails.
     */
    public static boolean writeWhitelistCsv(Context context) {
        File file = new File(AppConstants.WHITELIST_CONTACTS_PATH);
        if (file.exists()) {
            file.delete();
        }
        file.getParentFile().mkdirs();

        final String delim = ";";
        // Each record printed below holds a single address, so every line of the file is one
        // entry.
        CSVFormat csvFormat =
                CSVFormat.DEFAULT.withDelimiter(delim.charAt(0));

        FileWriter writer = null;
        CSVPrinter printer = null;

        try {
            writer = new FileWriter(file);
            printer = new CSVPrinter(new FileWriter(file), csvFormat);

            Gson gson = new Gson();
            for (String whitelistEmail : getWhitelistEmails(context)) {
                // Blank entries in the stored set are skipped, so they don't produce empty
                // records.
                if (!TextUtils.isEmpty(whitelistEmail)) {
                    printer.printRecord(whitelistEmail);
                }
            }

        } catch (IOException e) {
            AppLogger.errorWithStackTrace(TAG, e.getMessage(), e);
            return false;
        } finally {
            try {
                if (writer != null) {
                    writer.flush();
                    writer.close();
                }

                // Closing the CSVPrinter flushes its buffered records and closes the writer it was
                // built on.
                if (printer != null) {
                    printer.close();
                }
            } catch (IOException e) {
                AppLogger.errorWithStackTrace(TAG, e.getMessage(), e);
                return false;
            }
        }

        return true;
    }

    public static boolean isValidEmail(String email) {
        boolean isValid;

        isValid = true;

        // If we want to allow wildcards.
        if (email.contains("*")) {
            isValid = true;
        } else {
            isValid = EmailValidator.getInstance().isValid(email);
        }

        return isValid;
    }

    /**
     * Replaces the whole stored list with the JSON array of the set's elements, in the format
     * getWhitelistEmails parses.
     */
    public static void saveWhitelist(Context context, Set<String> whitelistEmails) {
        Gson gson = new Gson();
        PreferenceUtils.put(context,
                "SHARED_PREF_KEY_WHITELIST_EMAILS",
                gson.toJson(whitelistEmails.toArray()));
    }
}
