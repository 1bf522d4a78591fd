/*
 * Filters the contacts for ContactAdapter. It matches the query against each contact's name and
 * emails in the adapter's full list, then writes the matching list and the query back into the
 * adapter.
 */
package com.belvaren.fes.contacts;

import android.widget.Filter;

import com.belvaren.contact.model.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters the contact list and updates the adapter contact list.
 */
class ContactFilter extends Filter {

    private final ContactAdapter adapter;

    ContactFilter(ContactAdapter adapter) {
        super();

        this.adapter = adapter;
    }

    /**
     * Matches the name as a case-insensitive substring, falling back to each email; the else
     * branch and the break ensure a contact is added at most once. The search always starts from
     * allContacts, so an earlier narrowing does not limit a new query.
     */
    private List<Contact> filterContacts(String query) {
        final ArrayList<Contact> results = new ArrayList<>();
        final List<Contact> contacts = adapter.allContacts;

        for (Contact c : contacts) {
            if (c.getName().toLowerCase().contains(query.toLowerCase())) {
                results.add(c);
            } else {
                for (String email : c.getEmails()) {
                    if (email.toLowerCase().contains(query.toLowerCase())) {
                        results.add(c);
                        break;
                    }
                }
            }
        }

        return results;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {

        final FilterResults filterResults = new FilterResults();

        List<Contact> results = new ArrayList<>();
        // A null constraint gives an empty result, not the full list.
        if (constraint != null) {
            results = filterContacts(constraint.toString());
        }

        filterResults.values = results;
        filterResults.count = results.size();

        return filterResults;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // The cast holds because performFiltering always stores an ArrayList. An empty result
        // invalidates the data set; otherwise observers are told the data changed.
        adapter.contacts = (ArrayList<Contact>) results.values;
        adapter.query = (constraint == null) ? null : constraint.toString();
        if (results.count > 0) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyDataSetInvalidated();
        }
    }
}
