package com.belvaren.ui.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.belvaren.db.contract.FormContract.FormEntry;
import com.belvaren_marlin.R;

/**
 * Lists the submitted forms kept by the forms provider, newest first, with their sending status.
 */
public class SubmittedFormsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    Context context;

    private SimpleCursorAdapter adapter;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layoutView = inflater.inflate(R.layout.fragment_submittedforms, container, false);

        TextView emptyText = layoutView.findViewById(R.id.emptyText);
        emptyText.setText(R.string.submittedForms_empty);

        ListView listView = layoutView.findViewById(R.id.list_submittedForms);

        // The date and status columns both bind the whole row, whose child views the binder sets.
        adapter = new SimpleCursorAdapter(getActivity(), R.layout.item_list_formssubmissions, null,
                new String[] {"SUBMISSIONS_NAME", "SUBMISSIONS_SUBMISSION_DATE", "SUBMISSIONS_STATUS",
                        "PROCESSED_STRING", "CHANNEL_STRATEGY_TYPE"},
                new int[] {R.id.txt_item_list_formssubmissions_formName, R.id.container_item_list_formssubmissions,
                        R.id.container_item_list_formssubmissions, R.id.txt_item_list_formssubmissions_processedString,
                        R.id.txt_item_list_formssubmissions_channel},
                0);
        adapter.setViewBinder(new FormSubmissionsViewBinder(this));
        listView.setAdapter(adapter);
        listView.setEmptyView(layoutView.findViewById(R.id.emptyViewRoot));

        LoaderManager.getInstance(this).initLoader(202, null, this);

        return layoutView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        return new CursorLoader(getActivity(), FormEntry.CONTENT_URI, null, null, null,
                "SUBMISSIONS_SUBMISSION_DATE DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        adapter.swapCursor(null);
    }
}
