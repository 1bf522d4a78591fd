package com.belvaren.util;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belvaren.alert.db.ContactDbUtil;
import com.belvaren.contact.model.Contact;

import java.util.ArrayList;
import java.util.List;

public class CommaListUtils {

    /**
     * Converts the list of names to a comma-delimited list of emails where names correspond to Contacts
     * @param target comma-delimited list
     * @return comma-delimited list of emails
     */
    @NonNull
    public static String toStorageFormat(Context context, @NonNull String target) {
        // Null or empty input is returned unchanged.
        if(TextUtils.isEmpty(target)) {
            return target;
        }

        //step through comma separated list
        StringBuilder emailList = new StringBuilder();
        List<String> names = ContactDbUtil.getContactNames(context);

        // Each entry is trimmed. A contact name becomes that contact's email text; anything else
        // is copied as typed.
        for(String tar:target.split(",")) {
            tar = tar.trim();

            //if in contact list, get email
            if(names.contains(tar)) {
                Contact c = ContactDbUtil.getContactByName(context, tar);
                // A contact whose email text is empty is dropped from the result rather than kept
                // by name.
                if(!TextUtils.isEmpty(c.getEmailText())) {
                    if(emailList.length() > 0) {
                        emailList.append(",");
                    }
                    emailList.append(c.getEmailText());
                }
            } else { //else address must already be in email
                if(emailList.length() > 0) {
                    emailList.append(",");
                }
                emailList.append(tar);
            }
        }
        return emailList.toString();
    }

    /**
     * Sorts the list such that the first instances are of contact names, and the rest are from emails not
     * associated with the contact names
     * Assumes emails are valid
     */
    public static String sortNames(Context context, String emails) {
        if(TextUtils.isEmpty(emails)) {
            return emails;
        }

        ArrayList<String> emailList = new ArrayList<>();
        // Entries are not trimmed here, so " x" and "x" count as different.
        for(String email:emails.split(",")) {
            emailList.add(email);
        }
        List<Contact> foundContacts = new ArrayList<>();
        List<Contact> contacts = ContactDbUtil.getAllContacts(context);

        // This is greedy: each round takes the contact whose emails are all still in the list,
        // preferring the one with the most emails. Ties go to the earlier contact, and the loop
        // stops when no contact matches.
        while(!emailList.isEmpty()) {
            Contact largestMatch = null;
            //find largest match
            for(Contact c:contacts) {
                if(!c.getEmails().isEmpty() && emailList.containsAll(c.getEmails())) {
                    if(largestMatch == null || largestMatch.getEmails().size() < c.getEmails().size()) {
                        largestMatch = c;
                    }
                }
            }
            if(largestMatch!=null) {
                // removeAll drops every copy of those emails, including duplicates.
                emailList.removeAll(largestMatch.getEmails());
                foundContacts.add(largestMatch);
            } else {
                break;
            }
        }

        //condense
        ArrayList<String> foundNames = new ArrayList<>();
        for(Contact c:foundContacts) {
            foundNames.add(c.getName());
        }

        // The result lists matched contact names first, in match order, then the leftover emails
        // in their original order.
        emailList.addAll(0, foundNames);
        StringBuilder builder = new StringBuilder();
        for(String n:emailList) {
            if(builder.length()>0) {
                builder.append(",");
            }
            builder.append(n);
        }
        return builder.toString();
    }
}
