package com.belvaren.ui.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.belvaren.db.contract.ContactContract;
import com.belvaren_marlin.R;

/**
 * Address book: the contacts sorted by name, with the emergency mark. Tapping a row opens that
 * contact for editing; the menu creates a contact, exports the book or shows the whitelist.
 */
public class ContactListFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * The actions this fragment asks its host for.
     */
    public interface OnUserActionListener {
        void showContactDetail(String id);
        void createContact();
        void exportContacts();
        void whitelistContacts();
    }

    private OnUserActionListener listener;
    private SimpleCursorAdapter adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnUserActionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ContactListFragment.OnUserActionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_list, container, false);
        ListView listView = (ListView) view.findViewById(R.id.listview_contacts);
        // NAME goes to the text view by default; the binder draws the EMERGENCY_CONTACT mark.
        adapter = new SimpleCursorAdapter(getActivity(), R.layout.item_list_contact, null,
                new String[]{"NAME", "EMERGENCY_CONTACT"},
                new int[]{R.id.txt_item_list_contact_name, R.id.img_item_list_contact_emergency}, 0);
        adapter.setViewBinder(new EmergencyContactViewBinder(this));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        ((TextView) view.findViewById(R.id.emptyText)).setText(R.string.contact_list_empty);
        listView.setEmptyView(view.findViewById(R.id.emptyViewRoot));
        LoaderManager.getInstance(this).initLoader(0, null, this);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_contact_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuItem_create_contact:
                listener.createContact();
                return true;
            case R.id.menuItem_export_contacts:
                listener.exportContacts();
                return true;
            case R.id.menuItem_whitelist:
                listener.whitelistContacts();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The edit screen looks the contact up by name, so the row's NAME is passed on.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = (Cursor) adapter.getItem(position);
        listener.showContactDetail(cursor.getString(cursor.getColumnIndex("NAME")));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), ContactContract.ContactEntry.CONTENT_URI, null,
                null, null, "NAME COLLATE NOCASE");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }
}
