/*
 * Shows the outgoing email whitelist as a read-only list sorted alphabetically. onCreateView
 * copies the addresses from EmailWhitelist into a new list, sorts it with the default-locale
 * Collator and passes it to an ArrayAdapter. When the list is empty, a placeholder view with a
 * fixed message is shown instead. The fragment instance is retained across configuration changes,
 * but the list is rebuilt each time the view is created.
 */
package com.belvaren.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvaren.util.EmailWhitelist;
import com.belvaren_marlin.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OutgoingEmailWhitelistFragment extends BaseFragment {
    List<String> whitelistEmails;

    private static final String TITLE = "Outgoing Email Whitelist";

    /**
     * Only sets the title, and it is called at the start of onCreateView.
     */
    public void getActionBarCompat() {
        setTitle(TITLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        getActionBarCompat();
        View view = inflater.inflate(R.layout.fragment_read_only_whitelist, container, false);

        // The addresses are copied into an ArrayList so that sorting does not reorder the
        // collection EmailWhitelist returns.
        whitelistEmails = new ArrayList<>(EmailWhitelist.getWhitelistEmails(getActivity().getApplicationContext()));
        // Collator orders by locale rules rather than by raw char codes; for example, "alice"
        // sorts before "Bob" here, but after it with String.compareTo.
        Collections.sort(whitelistEmails, Collator.getInstance());

        ArrayAdapter<String> whitelistAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.item_read_only_whitelist,
                whitelistEmails);

        ListView emailsList = (ListView) view.findViewById(R.id.listview_read_only_whitelist_email);
        emailsList.setAdapter(whitelistAdapter);

        TextView emptyView = (TextView) view.findViewById(R.id.emptyText);
        emptyView.setText(R.string.outgoing_email_whitelist_empty);
        // The empty view is the root container, while the message is set on the TextView inside
        // it.
        emailsList.setEmptyView(view.findViewById(R.id.emptyViewRoot));

        return view;
    }
}
