package com.belvaren.alert.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.belvaren.AppConstants;
import com.belvaren.db.contract.ContactContract.ContactEntry;
import com.belvaren.contact.model.Contact;
import com.belvaren.data.util.exception.ContactDbUtilException;
import com.belvaren.log.AppLogger;
import com.belvaren.util.DialogUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class ContactDbUtil {
	private static final String TAG = "ContactDbUtil";

    /**
     * Inserts a single contact into the contact table
     */
    public static Uri insertContact(Context context, Contact contact) {
       // QUICK_ALERT_CONTACT is not set here, so the new row gets whatever the table assigns.
       ContentValues values = new ContentValues();
       values.put("NAME", contact.getName());
       values.put("EMAIL", contact.getEmailText());
       values.put("PHONE_NUMBER", contact.getPhone());
       values.put("EMERGENCY_CONTACT", contact.getContactType());

        return  context.getContentResolver().insert(ContactEntry.CONTENT_URI, values);
    }

    /**
     * Delete a single contact based on its name
     */
    public static void deleteContact(Context context, Contact contact) throws ContactDbUtilException {

        int rowsDeleted = context.getContentResolver().delete(ContactEntry.CONTENT_URI,
                "NAME = ?", new String[] {contact.getName()});

        // The delete has already run when this check fails, so zero rows or several rows sharing
        // the name are gone by the time the exception is thrown.
        if(rowsDeleted != 1) {
            throw new ContactDbUtilException("Only row is supposed to be deleted, "
                    + rowsDeleted + " were deleted instead");
        }
    }

    /**
     * Enable quick alert for one contact, identified by its row ID
     */
    private static void enableQuickAlert(Context context, long contactId) throws ContactDbUtilException {
        ContentValues values = new ContentValues();
        values.put("QUICK_ALERT_CONTACT", 1);

        int updated = context.getContentResolver().update(ContactEntry.CONTENT_URI, values,
                "_id = ?", new String[] {String.valueOf(contactId)});

        if(updated != 1)
            throw new ContactDbUtilException("Only one row is supposed to be updated, "
                    + updated + " were updated instead");
    }

    /**
     * Disable quick alert for one contact, identified by its row ID
     */
    private static void disableQuickAlert(Context context, long contactId) throws ContactDbUtilException {
        ContentValues values = new ContentValues();
        values.put("QUICK_ALERT_CONTACT", 0);

        int updated = context.getContentResolver().update(ContactEntry.CONTENT_URI, values,
                "_id = ?", new String[] {String.valueOf(contactId)});

        if(updated != 1)
            throw new ContactDbUtilException("Only one row is supposed to be updated, "
                    + updated + " were updated instead");
    }

    /**
     * Retrieves all contacts from the contacts table in the Addressbook
     * and returns them in a List of Contact
     */
    public static List<Contact> getAllContacts(Context context) {
        List<Contact> contacts = new ArrayList<>();

        // Closed in finally so the cursor is released even if reading a row throws. Returns an
        // empty list, never null, when the table is empty or the query returns no cursor.
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(ContactEntry.CONTENT_URI, null, null, null, null);

            if(cursor != null && cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    Contact c = cursorToContact(cursor);

                    if(c != null) {
                        contacts.add(c);
                    }

                    cursor.moveToNext();
                }
            }
        } finally {
            if(cursor != null)
                cursor.close();
        }

        return contacts;
    }

    /**
     * Retrieves all names from the contacts table in the Addressbook
     * and returns them in a List of String
     */
    public static List<String> getContactNames(Context context) {
        List<String> names = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(ContactEntry.CONTENT_URI,
                    new String[] { "NAME" }, null, null, null);

            if(cursor != null && cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    String adr = cursor.getString(cursor.getColumnIndex("NAME"));

                    // Null and empty names are left out of the list.
                    if (!TextUtils.isEmpty(adr))
                        names.add(adr);

                    cursor.moveToNext();
                }
            }
        } finally {
            if(cursor != null)
                cursor.close();
        }

        return names;
    }

    /**
     * Deletes all entries in the contact table
     */
    public static void clearContacts(Context context) {
        // Removes the support entry too, so callers re-insert it with insertSupportContact if it
        // is needed.
        context.getContentResolver().delete(ContactEntry.CONTENT_URI, null, null);
    }

    /**
     * Returns true if a given keyword is found in the emails of any contact
     * else false
     */
    public static boolean containsListItem(Context context, String keyword) {
        List<Contact> contacts = getAllContacts(context);

        for(Contact c : contacts) {
            ArrayList<String> emails = c.getEmails();

            // Matches only a whole list entry with the same case, not a substring of the email
            // text.
            if(emails != null && emails.contains(keyword))
                return true;
        }

        return false;
    }

    /**
     * Inserts a support entry into the contact table
     */
    public static void insertSupportContact(Context context) {
        context.getContentResolver().insert(ContactEntry.CONTENT_URI, buildSupportContactValues());
    }

    /**
     * Rewrites the contacts file from scratch and returns false if writing or closing throws an
     * IOException.
     */
    public static boolean exportContactsToCsv(Context context) {
        File file = new File(AppConstants.ADDRESS_BOOK_CONTACTS_PATH);

        if(file.exists()) {
            file.delete();
        }

        // Creates the parent directories so the writer can open the file on a first export.
        file.getParentFile().mkdirs();
        // Fields are separated by ';' instead of the default comma.
        CSVFormat c = CSVFormat.DEFAULT.withDelimiter(";".charAt(0));
        FileWriter fwriter = null;
        CSVPrinter printer = null;

        try {
            fwriter = new FileWriter(file);
            printer = new CSVPrinter(new FileWriter(file), c);
            List<Contact> contacts = ContactDbUtil.getAllContacts(context);

            // One record per contact in the order name, email text, phone (empty when not set),
            // contact type, priority.
            for(Contact contact : contacts) {
                List<String> cols = new ArrayList<>();
                cols.add(contact.getName());
                cols.add(contact.getEmailText());

                if(!TextUtils.isEmpty(contact.getPhone()))
                    cols.add(contact.getPhone());
                else
                    cols.add("");

                cols.add(String.valueOf(contact.getContactType()));
                cols.add(String.valueOf(contact.getPriority()));

                printer.printRecord(cols);
            }
        } catch (IOException e) {
            AppLogger.errorWithStackTrace(TAG, e.getMessage(), e);
            return false;
        } finally {
            try {
                if(fwriter != null)  {
                    fwriter.flush();
                    fwriter.close();
                }

                if(printer != null)
                    printer.close();
            } catch (IOException e) {
                AppLogger.errorWithStackTrace(TAG, e.getMessage(), e);
                return false;
            }
        }

        return true;
    }

    /**
     * Inserts a support entry into the contact table
     * using SQLiteDatabase as argument instead of an Application Context's {@link ContentResolver}
     *
     * @param db SQLiteDatabase
     */
    public static void insertSupportContact(SQLiteDatabase db)
    {
        // Writes straight to the CONTACT table for callers that hold a database rather than a
        // Context.
        db.insert("CONTACT", null, buildSupportContactValues());
    }

    /**
     * Returns a ContentValues object with a support contact email address
     */
    public static ContentValues buildSupportContactValues()
    {
        ContentValues values = new ContentValues();
        values.put("NAME", "Support");
        values.put("EMAIL", DialogUtils.isThoriumBuild() ? "support@us-helpdesk.example" : "technicalsupport@eu-helpdesk.example");
        // Non-matching builds store an empty string rather than leaving the column unset.
        values.put("PHONE_NUMBER", DialogUtils.isThoriumBuild() ? "+1 (555) 010 0100" : "");

        return values;
    }

    /**
     * Updates a single contact in the database, looked up by its current name
     *
     * @throws ContactDbUtilException
     */
    public static void updateContact(Context context, String contactId, Contact contact) throws ContactDbUtilException {
        // contactId holds the contact's current name, not a row ID, and is used both for the
        // lookup and as the update selection.
        if(TextUtils.isEmpty(contactId)) {
            throw new ContactDbUtilException("The name of the contact to update is empty or null");
        } else {
            Contact c = getContactByName(context, contactId);

            if(c == null) {
                throw new ContactDbUtilException("The contact to update does not exist in the database");
            }

            ContentValues values = new ContentValues();
            values.put("NAME", contact.getName());
            values.put("EMAIL", contact.getEmailText());
            values.put("PHONE_NUMBER", contact.getPhone());
            values.put("EMERGENCY_CONTACT", contact.getContactType());

            // QUICK_ALERT_CONTACT is not in the values, so the quick-alert flag is kept across
            // updates. Every row with this name is changed before the count is checked.
            int affectedRows = context.getContentResolver().update(ContactEntry.CONTENT_URI, values,
                    "NAME = ?", new String[]{String.valueOf(contactId)});

            if (affectedRows != 1)
                throw new ContactDbUtilException("Only row is supposed to be updated, " + affectedRows
                        + " were updated instead");
        }
    }

    /**
     * Returns a {@link Contact} object matching the one whose name matches
     * the parameter with the same name.
     */
    public static Contact getContactByName(Context context, String contactName) {
        Contact contact = null;
        Cursor cursor = null;

        // A null or empty name returns null without querying. With duplicate names only the first
        // row is returned.
        if(!TextUtils.isEmpty(contactName)) {
            try {
                cursor = context.getContentResolver().query(ContactEntry.CONTENT_URI, null,
                        "NAME= ? ", new String[]{contactName}, null);

                if (cursor != null && cursor.moveToFirst())
                    contact = cursorToContact(cursor);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        return contact;
    }

    /**
     * Returns an instance of a {@link Contact} matching
     * the column values pointed by the passed cursor
     */
    private static Contact cursorToContact(Cursor cursor) {
        // Reads only the row the cursor is on and does not move it. The cursor must expose every
        // column read below, which callers get by passing a null projection.
        Contact contact = null;

        if(cursor != null) {
            contact = new Contact(
                    cursor.getString(cursor.getColumnIndex("NAME")),
                    cursor.getString(cursor.getColumnIndex("EMAIL")),
                    cursor.getString(cursor.getColumnIndex("PHONE_NUMBER")),
                    cursor.getInt(cursor.getColumnIndex("EMERGENCY_CONTACT")));

            contact.setDbId(cursor.getInt(cursor.getColumnIndex("_id")));
            // The quick-alert flag is what the export and callers see as the contact's priority.
            contact.setPriority(cursor.getInt(cursor.getColumnIndex("QUICK_ALERT_CONTACT")));
        }

        return contact;
    }

    /**
     * Returns the {@link Contact} stored under the given row ID,
     * or null if there is none
     */
    public static Contact getContactById(Context context, long contactId) {
        Contact contact = null;
        Cursor cursor = null;

        try {
            // The row ID is carried in the URI, so no selection is passed.
            cursor = context.getContentResolver().query(ContactEntry.buildUriForId(contactId),
                    null, null, null, null, null);

            if (cursor != null && cursor.moveToFirst())
                contact = cursorToContact(cursor);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return contact;
    }

    /**
     * Returns a ContentValues object including the passed parameters
     * with the values written to it
     *
     * @param name contact name
     * @param email contact email text (can be multiple accounts)
     * @param phone contact phone
     */
    public static ContentValues buildContactValues(String name, String email, String phone) {
        ContentValues values = new ContentValues();

        // Null arguments are left out so an update with these values keeps those columns, while
        // empty strings are still written.
        if(name != null)
            values.put("NAME", name);

        if(email != null)
            values.put("EMAIL", email);

        if(phone != null)
            values.put("PHONE_NUMBER", phone);

        return values;
    }
}
