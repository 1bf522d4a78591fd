/*
 * Adapts a list of contacts for filtering. It keeps a full copy and a current list, shows the
 * current list, and renders each row's name and emails with the last filter query shown in grey.
 * ContactFilter rebuilds the current list and query from the full copy and then notifies the view.
 */
package com.belvaren.fes.contacts;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.belvaren.alert.db.ContactDbUtil;
import com.belvaren.contact.model.Contact;
import com.belvaren_marlin.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filterable contact adapter that shows each contact's name and emails with the query highlighted.
 */
public class ContactAdapter extends BaseAdapter implements Filterable {

    private final LayoutInflater inflater;
    /**
     * contacts is what is shown, allContacts is the full list that every filter pass starts from,
     * and query is the last published filter text. They are package-visible so that ContactFilter
     * can assign them.
     */
    List<Contact> contacts;
    List<Contact> allContacts;
    String query;

    public ContactAdapter(Context context) {
        this(context, ContactDbUtil.getAllContacts(context));
    }

    public ContactAdapter(Context context, List<Contact> contacts) {

        inflater = LayoutInflater.from(context);
        // Each list is its own copy, so narrowing contacts never shrinks allContacts.
        this.contacts = new ArrayList<>(contacts);
        this.allContacts = new ArrayList<>(contacts);
        this.query = null;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the contact's name rather than the Contact object.
        return contacts.get(position).getName();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = inflater.inflate(R.layout.item_contact_adapter, parent, false);

        Contact contact = contacts.get(position);

        TextView name = view.findViewById(R.id.txt_contact_adapter_name);
        TextView emails = view.findViewById(R.id.txt_contact_adapter_emails);
        // Html.fromHtml turns the font tags added by highlightMatch into styled text.
        name.setText(Html.fromHtml(highlightMatch(contact.getName(), query)));
        emails.setText(Html.fromHtml(highlightMatch(contact.getEmailText(), query)));

        return view;
    }

    /**
     * Wraps each case-insensitive occurrence of query in grey font tags while keeping the original
     * casing, working left to right and moving each finished prefix into keep. Example: text
     * banana and query an give index 1; keep becomes b plus a tagged an, and text becomes ana. The
     * next pass tags the second an and leaves a.
     */
    private String highlightMatch(String text, String query) {

        final String NOTE_OPEN = "<font color=\"grey\">";
        final String NOTE_CLOSE = "</font>";

        final String lowerCaseQuery = query.toLowerCase();
        int index = text.toLowerCase().indexOf(lowerCaseQuery);

        String keep = "";
        while (index != -1) {


            String match = text.substring(index, query.length() + index);
            // Pattern.quote and Matcher.quoteReplacement keep regex characters literal. The first
            // exact occurrence is the one at index, because index is the first case-insensitive
            // hit.
            String highlight = text.replaceFirst(Pattern.quote(match),
                    Matcher.quoteReplacement(NOTE_OPEN + match + NOTE_CLOSE));
            // The cut point skips the match plus both tags, 19 and 7 characters, so the next
            // search starts after this highlight.
            keep += highlight.substring(0, index + query.length() + NOTE_OPEN.length() + NOTE_CLOSE.length());
            text = highlight.substring(index + query.length() + NOTE_OPEN.length() + NOTE_CLOSE.length());
            index = text.toLowerCase().indexOf(lowerCaseQuery);
        }

        return keep + text;
    }

    @Override
    public Filter getFilter() {
        return new ContactFilter(this);
    }
}
