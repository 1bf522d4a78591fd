/*
 * Imports address-book entries from a semicolon-separated update file into the contact database on
 * a background thread. readContactFile turns each line into a Contact and drops lines that fail
 * validation. doInBackground then inserts each parsed contact whose name is not yet stored. A
 * delete-all command line clears the database during the parse. onPostExecute deletes the update
 * file after the run, so the same file is not imported twice.
 */
package com.belvaren.tasks;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.belvaren.AppConstants;
import com.belvaren.alert.db.ContactDbUtil;
import com.belvaren.contact.model.Contact;
import com.belvaren.log.AppLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This task imports contacts.
 *
 */
public class ContactsImportTask extends AsyncTask<Void, Void, Integer> {

    private static final String TAG = ContactsImportTask.class.getSimpleName();

    private Context context;

    public ContactsImportTask(Context context) {
        this.context = context;
    }


    @Override
    protected Integer doInBackground(Void... voids) {
        String filePath = AppConstants.ODK_UPDATE_DIR_PATH + File.separator + "book_update.contacts";

        // Gets an empty list when the file is missing or unreadable, so the loop below then
        // inserts nothing.
        List<Contact> contacts = readContactFile(filePath);

        for (Contact contact: contacts) {
            // We save contacts only if they don't exist yet.
            if (ContactDbUtil.getContactByName(context, contact.getName()) == null) {
                // Each insert lands before the next lookup, so a later line whose name was already
                // inserted from this same file is also skipped.
                ContactDbUtil.insertContact(context, contact);
            }
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        AppLogger.info(TAG, "Start processing of file  book_update.contacts");
    }

    /**
     * Reads and parses the contacts update file.
     *
     * @param filePath File location.
     */
    private List<Contact> readContactFile(String filePath) {
        List<Contact> contacts = new ArrayList<>();
        BufferedReader bufferedReader = null;

        // Read the update file
        try {
            String currentLine;
            bufferedReader = new BufferedReader(new FileReader(filePath));
            while ((currentLine = bufferedReader.readLine()) != null) {
                // Clears stored contacts at once and discards contacts parsed so far, so only
                // lines after the last such command are imported; surrounding whitespace is
                // ignored in the match.
                if (currentLine.trim().equals("command=delete_all_data")) {
                    ContactDbUtil.clearContacts(context);
                    contacts.clear();
                } else {
                    // String.split drops trailing empty fields: "Ann;;" yields one field, an empty
                    // line yields one empty field, and ";;;" yields none, which is the only case
                    // the length check below skips.
                    String[] plittedLine = currentLine.split(";");
                    if (plittedLine.length == 0) {
                        continue;
                    }
                    AppLogger.debug(TAG, "parseFile: plittedLine length" + plittedLine.length + " " + plittedLine[0]);

                    Contact contact = null;

                    // The field count picks the constructor: one field is a name, two add an email
                    // list, three add a phone, and four or more add an emergency flag.
                    if (plittedLine.length == 1) {
                        String name = plittedLine[0];
                        if (Contact.isValidName(plittedLine[0])) {
                            contact = new Contact(name);
                        } else {
                            AppLogger.error(TAG, "Invalid name: " + name);
                        }
                    } else if (plittedLine.length == 2) {
                        String name = plittedLine[0];
                        String email = plittedLine[1];
                        if (Contact.isValidName(name) && Contact.isValidEmailList(email)) {
                            contact = new Contact(name, email);
                        } else {
                            AppLogger.error(TAG, "Invalid name or email: " + name + " " + email);
                        }

                    } else if (plittedLine.length == 3) {
                        String name = plittedLine[0];
                        String email = plittedLine[1];
                        String phone = plittedLine[2];
                        if (Contact.isValidName(name) && Contact.isValidEmailList(email) && Contact.isValidPhone(phone)) {
                            contact = new Contact(name, email, phone);
                        }

                    } else if (plittedLine.length >= 4) {
                        String name = plittedLine[0];
                        String email = plittedLine[1].trim();
                        String phone = plittedLine[2].trim();
                        // Only a fourth field of exactly "1" marks an emergency contact; "true", "
                        // 1" or anything else gives 0, and fields past the fourth are ignored.
                        int is_emergency = plittedLine[3].equals(String.valueOf(1)) ? 1 : 0;

                        if (Contact.isValidName(name) && Contact.isValidEmailList(email) && isBlankOrValid(phone)) {
                            contact = new Contact(name, email, phone, is_emergency);
                        } else {
                            AppLogger.error(TAG, "Invalid contact. Name: " + name +
                                    " Email:" + email + " Phone:" + phone + " Emergency: " + is_emergency);
                        }
                    }

                    if (contact != null) {
                        contacts.add(contact);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            AppLogger.errorWithStackTrace(TAG, "The address book update file does not exist", e);
        } catch (IOException e) {
            AppLogger.errorWithStackTrace(TAG, "Error reading address book update file", e);
        } finally {
            // Closed in finally so the reader is released even when reading throws.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    AppLogger.errorWithStackTrace(TAG, "Error while closing the buffered reader", e);
                }
            }
        }

        AppLogger.debug(TAG, "Number of contacts found: " + contacts.size());

        return contacts;
    }

    /**
     * True for an empty string or for a phone that Contact.isValidPhone accepts; the caller passes
     * an already trimmed value.
     */
    private boolean isBlankOrValid(@NonNull String phoneNumber) {
        return phoneNumber.isEmpty() || Contact.isValidPhone(phoneNumber);
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Deletes the update file whether or not any line was imported; this hook does not run if
        // the task is cancelled.
        File importFile = new File(AppConstants.ODK_UPDATE_DIR_PATH + File.separator + "book_update.contacts");
        importFile.delete();

        AppLogger.info(TAG, "End processing of file  book_update.contacts");
    }
}
