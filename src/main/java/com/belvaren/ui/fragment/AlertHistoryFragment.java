/*
 * Lists alerts from the alert content provider in a ListView, highest _ID first, through a
 * CursorLoader whose cursors feed a SimpleCursorAdapter. Column values are bound by
 * AlertListViewBinder, and updateAlertStatus turns a numeric status into the status text, progress
 * spinner and sub-status line of one row. The host activity must implement
 * AlertMainFragment.AlertFragmentListener; onAttach stores it, and the fragment calls it when its
 * view is created and on every resume. A boolean fragment argument, read when the loader is
 * created, decides whether silent alerts are listed.
 */
package com.belvaren.ui.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.belvaren.alert.AlertContract.AlertStartColumns;
import com.belvaren.alert.db.AlertDb;
import com.belvaren.contact.model.Alert;
import com.belvaren.settings.UserSettings;
import com.belvaren_marlin.R;

public class AlertHistoryFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    static final String TAG = "AlertHistoryFragment";

    private static final String SILENT_ALERT_FILTER = " AND SILENT_ALERT = 0";
    /**
     * Set in onAttach, which throws if the host does not implement the interface; onResume calls
     * it without a null check.
     */
    AlertMainFragment.AlertFragmentListener listener;
    private SimpleCursorAdapter adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (AlertMainFragment.AlertFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement AlertMainFragment.AlertFragmentListener");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selectSilent = "";

        // Silent alerts are left out unless the "silent_alert_history_display" argument is true.
        // With no arguments the selection becomes "MESSAGE_TYPE = ? AND SILENT_ALERT = 0" with the
        // single argument "0".
        if (!(getArguments() != null && getArguments().getBoolean("silent_alert_history_display", false))) {
            selectSilent = SILENT_ALERT_FILTER;
        }

        return new CursorLoader(getActivity(), AlertStartColumns.CONTENT_URI, null, "MESSAGE_TYPE = ?" + selectSilent,
                new String[] { String.valueOf(0) }, BaseColumns._ID + " DESC");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_alert_history, container, false);
        setUpListView(fragmentView);

        if (listener != null)
            listener.onAlertUpdated();

        return fragmentView;
    }


    @Override
    public void onResume() {
        super.onResume();
        listener.setPdrEnabled(false);
    }

    private void setUpListView(View fragmentView) {
        ListView listView = fragmentView.findViewById(R.id.alert_history_listView);

        // Read once and handed to the binder, so a later change of location mode only shows once
        // the list is set up again.
        int locationMode = UserSettings.getInstance(getActivity()).getLocationMode();

        // The from and to arrays pair up by index. _ID and ALERT_TYPE both go to the alert type
        // view, and LATITUDE and LONGITUDE both go to the location view, so the binder is called
        // once per column with the same view.
        String[] from = new String[] { BaseColumns._ID,
                "ALERT_TYPE",
                "LATITUDE",
                "LONGITUDE",
                "DATE_SENT_TO_SATELLITE",
                "ALERT_STATUS" };
        int[] to = new int[] { R.id.alert_history_alert_type, R.id.alert_history_alert_type,
                R.id.alert_history_alert_location, R.id.alert_history_alert_location,
                R.id.alert_history_alert_date_time, R.id.alert_history_alert_status };
        // Created with no cursor; rows appear only when onLoadFinished swaps in the loader's
        // cursor, and the empty view shows until then.
        adapter = new SimpleCursorAdapter(getActivity(), R.layout.item_list_alert_history, null, from, to, 0);
        adapter.setViewBinder(new AlertListViewBinder(this, locationMode));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AlertHistoryItemClickListener(this));
        listView.setEmptyView(fragmentView.findViewById(R.id.no_alert_history_to_display));

        // Started only after the adapter exists, because onLoadFinished calls swapCursor on it.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    /**
     * Codes 0 to 2 are pending, 3 and 4 successful, 5 cancelled, and 6 and 7 failed. Any other
     * value leaves the status text empty and the visibilities as they were. alertStatus is unboxed
     * in the comparisons, so it must not be null.
     */
    final void updateAlertStatus(LinearLayout layout, Long id, Integer alertStatus) {
        View progressBar = layout.findViewById(R.id.alert_history_alert_status_progressBar);
        TextView alertStatusText = layout.findViewById(R.id.alert_history_alert_status);
        TextView subStatus = layout.findViewById(R.id.alert_history_sub_status);
        Alert mAlert;

        String status = "";
        if ((alertStatus == 0) ||
                (alertStatus == 1) ||
                (alertStatus == 2)) {
            status = getString(R.string.alert_text_alert_pending);
        } else if ((alertStatus == 3) ||
                (alertStatus == 4)) {
            status = getString(R.string.alert_text_alert_successful);
            progressBar.setVisibility(View.GONE);
        } else if ((alertStatus == 6) ||
                (alertStatus == 7)) {
            status = getString(R.string.alert_text_alert_failed);
            progressBar.setVisibility(View.GONE);
        } else if (alertStatus == 5) {
            status = getString(R.string.alert_text_alert_cancelled);
            progressBar.setVisibility(View.GONE);
        }

        // FROM_HTML_MODE_LEGACY exists only from API 24; older devices use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            alertStatusText.setText(Html.fromHtml(status, Html.FROM_HTML_MODE_LEGACY));
        } else {
            alertStatusText.setText(Html.fromHtml(status));
        }

        // Looked up by start id for every row; whether an alert is found decides the sub-status
        // for codes 1, 2 and 3.
        mAlert = AlertDb.getAlertByStartRef(getActivity(), id);
        // Runs after the chain above, so its visibility settings win. For example, code 3 with an
        // alert found first hides the progress bar, then shows it again next to the "ending"
        // sub-status.
        switch (alertStatus) {
            case 0:
                progressBar.setVisibility(View.VISIBLE);
                subStatus.setVisibility(View.GONE);
                break;

            case 5:
                progressBar.setVisibility(View.GONE);
                subStatus.setVisibility(View.GONE);
                break;

            case 6:
            case 7:
                progressBar.setVisibility(View.GONE);
                subStatus.setVisibility(View.GONE);
                break;

            case 1:
            case 2:
                if (mAlert == null) {
                    subStatus.setVisibility(View.GONE);
                } else {
                    subStatus.setVisibility(View.VISIBLE);
                    subStatus.setText(getString(R.string.alert_text_alert_canceling));
                    subStatus.append(" - ");
                }
                progressBar.setVisibility(View.VISIBLE);
                break;

            case 3:
                if (mAlert == null) {
                    subStatus.setText(getString(R.string.alert_text_alert_active));
                    subStatus.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                } else {
                    subStatus.setText(getString(R.string.alert_text_alert_ending));
                    subStatus.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                }
                subStatus.append(" - ");
                break;

            case 4:
                progressBar.setVisibility(View.GONE);
                subStatus.setVisibility(View.VISIBLE);
                subStatus.setText(getString(R.string.alert_text_alert_inactive));
                subStatus.append(" - ");
                break;

            default:
                //Do nothing
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the previous cursor; the loader owns the cursors it delivers
        // and closes them itself.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor it last delivered.
        adapter.swapCursor(null);
    }
}
