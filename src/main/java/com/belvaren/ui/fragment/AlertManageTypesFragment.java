/*
 * Lists alert types from the alert-type content provider, with a floating button to add a type and
 * a row click that opens options for that type. onCreateView assigns the instruction label and
 * then calls setupList, which builds the adapter and starts loader 0 on this fragment. The loader
 * callbacks then hand each finished cursor to that adapter and show or hide the label. The host
 * activity must implement AlertFragmentListener; onAttach checks this, and onResume uses it to
 * call setPdrEnabled(false).
 */
package com.belvaren.ui.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belvaren.alert.AlertContract;
import com.belvaren_marlin.R;
import com.github.clans.fab.FloatingActionButton;

public class AlertManageTypesFragment extends BaseFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {

    private androidx.cursoradapter.widget.SimpleCursorAdapter adapter;
    private AlertMainFragment.AlertFragmentListener mListener;
    private TextView instructionText;

    private void setupList(View rootView) {
        ListView listView = (ListView) rootView.findViewById(R.id.alert_manage_types_listView);
        // Both the _id and TYPE columns map to the same text view, and AlertTypeViewBinder3
        // decides what each row finally shows. The cursor starts as null and arrives later through
        // onLoadFinished.
        adapter = new androidx.cursoradapter.widget.SimpleCursorAdapter(getActivity(),
                R.layout.item_list_alert_manage_types,
                null,
                new String[]{ "_id", "TYPE" },
                new int[]{ R.id.alert_manage_types_textView, R.id.alert_manage_types_textView },
                0);
        adapter.setViewBinder(new AlertTypeViewBinder3(this));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AlertTypeClickListener2(this));
        // The no_alert_type view takes the list's place whenever the adapter has no rows.
        listView.setEmptyView(rootView.findViewById(R.id.no_alert_type_to_display));

        androidx.loader.app.LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (AlertMainFragment.AlertFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement AlertMainFragment.AlertFragmentListener");
        }
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The CASE yields 0 for CATEGORY 1 and NULL for every other category, so the two groups
        // sort apart, with SQLite putting NULL first in ascending order. Within each group, rows
        // sort by TYPE ignoring case.
        return new androidx.loader.content.CursorLoader(getActivity(),
                AlertContract.AlertTypeColumns.CONTENT_URI, null, null, null,
                " CASE CATEGORY WHEN 1 THEN 0  END, TYPE COLLATE NOCASE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_alert_manage_types, container, false);
        // This is assigned before setupList starts the loader, because onLoadFinished changes this
        // label's visibility.
        instructionText = (TextView) rootView.findViewById(R.id.choose_alert_type_to_edit_or_delete);

        setupList(rootView);
        setupFab(rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mListener.setPdrEnabled(false);
    }

    private void setupFab(View rootView) {
        FloatingActionButton fabBtnAddAlert = (FloatingActionButton) rootView.findViewById(R.id.fab_alert_add_type);
        fabBtnAddAlert.setOnClickListener(new AddAlertTypeClickListener(this));
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor c) {
        adapter.swapCursor(c);
        // The instruction is hidden on an empty result, so that only the empty view shows.
        if (c.getCount() == 0) {
            instructionText.setVisibility(View.GONE);
        } else {
            instructionText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        // Dropping the old cursor leaves the adapter holding no reference to data the loader is
        // releasing.
        adapter.swapCursor(null);
    }
}
