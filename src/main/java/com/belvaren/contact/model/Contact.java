/*
 * Holds one contact's name, phone, email text, priority, type and database id. The constructors
 * trim the name and phone, normalize the comma-separated email text, and split it into a list when
 * the whole list is valid; otherwise getEmails splits it on first use. Static checks validate
 * names, single emails, email lists and phones by pattern or by the Commons EmailValidator. Two
 * contacts are equal when name, type, email text and phone match, while priority and dbId do not
 * count.
 */
package com.belvaren.contact.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.commons.validator.routines.EmailValidator;

public class Contact {

    public static final String SEPARATOR = ",";


    public static final int MAX_NAME_LENGTH = 50;
    public static final int MAX_EMAIL_LENGTH = 150;
    public static final int MAX_PHONE_LENGTH = 15;

    /**
     * Defines the contact type
     */

    /**
     * the contact is an ordinary contact
     */
    public static final int CONTACT_TYPE_REGULAR = 0;

    /**
     * the contact is an emergency contact
     */
    public static final int CONTACT_TYPE_EMERGENCY = 1;

    /**
     * Marks a contact with no database id yet; setDbId replaces it.
     */
    private static final int DEFAULT_DB_ID = -1;


    public static final int SORT_ASCENDING = 0;
    public static final int SORT_DESCENDING = 1;

    private String name;

    /**
     * one or more emails
     */
    private String emailText;

    /**
     * an email format parsing of the emailText
     */
    private ArrayList<String> emails;

    /**
     * contact priority
     */
    private int priority;


    /**
     * a phone number, trimmed
     */
    private String phone;

    /**
     * can be 0 for an ordinary contact or 1 for an emergency contact
     */
    private int contactType;

    private int dbId = DEFAULT_DB_ID;


    public Contact(String name) {
        this(name, "");
    }


    public Contact(String name, String emailText) {
        this(name, emailText, "");
    }


    public Contact(String name, String emailText, String phone) {
        this(name, emailText, phone, Contact.CONTACT_TYPE_REGULAR);
    }



    public Contact(String name, String emailText, String phone, int contactType) {

        // name and phone must be non-null; emailText may be null.
        this.name = name.trim();
        this.contactType = contactType;
        this.phone = phone.trim();
        setEmailText(normalizeEmails(emailText));
    }


    public static boolean isValidName(String name) {
        // Accepts letters, digits, whitespace, '_', '-' and '.', with at least one character, so
        // "" fails.
        String p = "^[\\p{L}\\p{N}\\s\\_\\-\\.]+$";
        return Pattern.compile(p).matcher(name).matches();
    }


    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && EmailValidator.getInstance().isValid(email);
    }

    public static boolean isValidEmailList(String emailText) {

        if (TextUtils.isEmpty(emailText)) {
            return false;
        }

        String[] emails = emailText.split(SEPARATOR);

        if ((emails.length == 0) || (emailText.length() > Contact.MAX_EMAIL_LENGTH) || emailText.trim().endsWith(SEPARATOR)) {
            return false;
        }

        // Entries are checked as split, without trimming.
        for (String email : emails) {
            if (!isValidEmail(email)) {
                return false;
            }
        }

        return true;
    }


    public static boolean isValidPhone(String phone) {
        // Allows digits, whitespace and + - ( ) . , # only, with at least one character.
        String p = "^[0-9\\s\\+\\-\\(\\)\\.\\,\\#]+$";
        return Pattern.compile(p).matcher(phone).matches();
    }



    private void setEmailText(String emailText) {
        this.emailText = emailText;

        // An invalid list leaves emails null, and getEmails later splits the text without checking
        // it.
        if (isValidEmailList(emailText)) {
            this.emails = new ArrayList<>();

            for (String email : emailText.split(SEPARATOR)) {
                emails.add(email);
            }
        }
    }


    private String normalizeEmails(String emails) {

        // null and "" both come back as "".
        if (TextUtils.isEmpty(emails)) {
            return emails == null ? "" : emails;
        }

        StringBuilder sb = new StringBuilder();

        for (String email : emails.split(SEPARATOR)) {
            if (sb.length() > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(email.trim());
        }

        return sb.toString();
    }


    public void setDbId(int dbId) {
        this.dbId = dbId;
    }


    public String getEmailText() {
        return emailText;
    }


    public int getDbId() {
        return dbId;
    }


    public void setPriority(int priority) {
        this.priority = priority;
    }


    /**
     * Caches the list on first call. For text that failed validation, such as "bad" or "", it
     * returns ["bad"] or [""].
     */
    public ArrayList<String> getEmails() {

        if (this.emails != null) {
            return emails;
        }

        this.emails = new ArrayList<>();

        for (String email : getEmailText().split(SEPARATOR)) {
            emails.add(email);
        }

        return emails;
    }


    public int getContactType() {
        return contactType;
    }


    public String getName() {
        return name;
    }


    @Override
    public boolean equals(Object o) {

        if ((o == null) || !(o instanceof Contact)) {
            return false;
        }

        if (this == o) {
            return true;
        }

        Contact contact = (Contact) o;

        // Calls equals on name, email text and phone, which the constructor guarantees are
        // non-null.
        return getName().equals(contact.getName()) && (getContactType() == contact.getContactType()) && getEmailText().equals(contact.getEmailText()) && getPhone().equals(contact.getPhone());

    }


    public String getPhone() {
        return phone;
    }


    public int getPriority() {
        return priority;
    }


    @Override
    public String toString() {
        return "Contact name : " + getName() + ", email : " + getEmailText() + ", phone number : " + getPhone() + ", dbId :" + getDbId();
    }


}
