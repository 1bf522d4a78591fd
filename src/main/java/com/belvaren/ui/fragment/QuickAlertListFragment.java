/*
 * Lists every row of the contact content URI, sorted by NAME, through a SimpleCursorAdapter whose
 * binding is done by CursorViewBinder, and shows an empty view when there are no rows. A loader
 * started during view setup feeds cursors to the adapter. Row taps go to
 * QuickAlertItemClickListener and the floating button goes to ShowDialogClickListener.
 */
package com.belvaren.ui.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.belvaren.db.contract.ContactContract;
import com.belvaren_marlin.R;
import com.github.clans.fab.FloatingActionButton;

public class QuickAlertListFragment
        extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor>
{
    private SimpleCursorAdapter listAdapter;

    private void setupListView(View contentView)
    {
        ListView listView = (ListView) contentView.findViewById(R.id.alert_manage_types_listView);

        // The adapter starts without a cursor. Both _id and TYPE map to the same text view, so
        // what each column shows is up to the view binder.
        listAdapter = new SimpleCursorAdapter(
                getActivity(),
                R.layout.item_list_alert_manage_types, null,
                new String[]{"_id", "TYPE"},
                new int[]{R.id.alert_manage_types_textView, R.id.alert_manage_types_textView},
                0
        );

        listAdapter.setViewBinder(new CursorViewBinder(this));
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new QuickAlertItemClickListener(this));
        listView.setEmptyView(contentView.findViewById(R.id.no_alert_type_to_display));

        // Runs on each onCreateView; on a recreated view, initLoader reuses the existing loader
        // and delivers its last cursor again.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        return new CursorLoader(
                getActivity(),
                ContactContract.ContactEntry.CONTENT_URI, null,
                null, null,
                "NAME ASC"
        );
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View contentView = inflater.inflate(R.layout.fragment_alert_manage_quick_alert_list, container, false);
        setupListView(contentView);
        setupFab(contentView);
        return contentView;
    }

    private void setupFab(View contentView){
        FloatingActionButton fab = (FloatingActionButton)contentView.findViewById(R.id.fab_alert_add_type);
        fab.setOnClickListener(new ShowDialogClickListener(this));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // swapCursor does not close the previous cursor, which stays the loader's to close.
        listAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Drops the cursor before the loader closes it, so the adapter never reads a closed
        // cursor.
        listAdapter.swapCursor(null);
    }
}
