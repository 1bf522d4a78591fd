/*
 * List screen for weather requests, backed by two cursor loaders over the weather content URI. One
 * loader fills the list with rows in five request statuses. The other counts rows in status 101 or
 * 102 requested within the last 24 hours, and the new-request menu action opens the request form
 * only while that count is below 4. Long-pressing a row stores its id and shows a delete
 * confirmation, whose positive button this fragment handles.
 */
package com.belvaren.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.TextView;

import androidx.core.app.NavUtils;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.belvaren.db.contract.WeatherContract.WeatherEntry;
import com.belvaren.alert.db.WeatherDb;
import com.belvaren.log.AppLogger;
import com.belvaren.ui.WeatherNewRequestActivity;
import com.belvaren.ui.adapter.WeatherRequestAdapter;
import com.belvaren_marlin.R;

public class WeatherRequestsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener {

    /**
     * REPORTS_LOADER_ID drives the requests list here; any other id goes to the waiting-count
     * query.
     */
    private static final int REPORTS_LOADER_ID = 302;
    private static final int REQUESTS_LOADER_ID = 303;
    private static final String TAG = "WeatherRequestsFragment";
    private Context context;
    private WeatherRequestAdapter adapter;
    /**
     * Row id of the last long press. It stays null until one happens, and while it is null the
     * positive button deletes nothing.
     */
    private Long selectedId;
    private ConfirmDeleteDialogFragment deleteDialog;
    private TooManyRequestsDialogFragment tooManyDialog;
    /**
     * Updated from the counting loader and checked against 4 before a new request is allowed.
     */
    private int waitingRequestCount = 0;

    public WeatherRequestsFragment() {
    }

    /**
     * Only the positive button of the confirm dialog acts; other buttons match no case in the
     * switch.
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
                if (selectedId != null) {
                    WeatherDb.deleteWeather(context, selectedId);
                }
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is cached here for the adapter, the delete call and the new-request intent.
        context = getActivity();
        setHasOptionsMenu(true);

        // Built once and reused on every long press, with this fragment receiving its button
        // clicks.
        deleteDialog = new ConfirmDeleteDialogFragment(getString(R.string.dialog_deleteWeatherReport_confirm),
                getString(R.string.delete), this);
        tooManyDialog = new TooManyRequestsDialogFragment();
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        Loader<Cursor> loader = null;

        // List query: statuses 101, 102, 105, 106 and 107, with the newest request date first.
        // Argument order does not matter for IN.
        if (id == REPORTS_LOADER_ID) {
            loader = new CursorLoader(getActivity(), WeatherEntry.CONTENT_URI, null,
                    "WEATHER_STATUS IN (?, ?, ?, ?, ?)",
                    new String[]{String.valueOf(101), String.valueOf(102),
                            String.valueOf(106), String.valueOf(107), String.valueOf(105)},
                    "WEATHER_REQUEST_DATE DESC");
        } else {
            // Count query: status 101 or 102 within the last day. At time T ms the cutoff is T -
            // 86,400,000, fixed when the loader is created.
            loader = new CursorLoader(getActivity(), WeatherEntry.CONTENT_URI, null,
                    "(WEATHER_STATUS = ? or WEATHER_STATUS = ?) and WEATHER_REQUEST_DATE > ?",
                    new String[]{String.valueOf(101),
                            String.valueOf(102),
                            String.valueOf(System.currentTimeMillis() - (1000 * 60 * 60 * 24))
                    }, null);
        }
        return loader;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.fragment_weather_requests, menu);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_weather_requests, container, false);

        //empty view
        TextView emptyText = (TextView) rootView.findViewById(R.id.emptyText);
        emptyText.setText(R.string.weatherRequests_empty);

        final ListView listview = (ListView) rootView.findViewById(R.id.listview_weatherRequests);
        // The adapter starts without a cursor; onLoadFinished supplies one later.
        adapter = new WeatherRequestAdapter(context, null, 0);
        listview.setAdapter(adapter);
        // Only long presses are handled; tapping a row does nothing.
        listview.setOnItemLongClickListener(this);
        listview.setEmptyView(rootView.findViewById(R.id.emptyViewRoot));
        // Both loaders start on the activity's LoaderManager, where initLoader reuses an existing
        // loader with the same id.
        LoaderManager.getInstance(getActivity()).initLoader(REPORTS_LOADER_ID, null, this);
        LoaderManager.getInstance(getActivity()).initLoader(REQUESTS_LOADER_ID, null, this);

        return rootView;
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The id is stored before the dialog is shown, because the dialog's click callback does
        // not carry it.
        selectedId = id;
        deleteDialog.show(getActivity().getSupportFragmentManager(), ConfirmDeleteDialogFragment.TAG);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        int id = menuItem.getItemId();

        switch (id) {
            case android.R.id.home: {
                NavUtils.navigateUpFromSameTask(getActivity());
                break;
            }
            case R.id.menuItem_weatherRequests_newReport: {
                // With a count of 3 the form opens; at 4 or more the too-many dialog is shown
                // under the tag toomany.
                if (waitingRequestCount < 4) {
                    Intent intent = new Intent(context, WeatherNewRequestActivity.class);
                    startActivity(intent);
                } else {
                    tooManyDialog.show(getFragmentManager(), "toomany");
                }
                break;
            }
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
        }
        return true;
    }


    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        if (loader.getId() == REPORTS_LOADER_ID) {
            // The adapter takes over displaying the list cursor; the other cursor is only counted.
            adapter.swapCursor(data);
        } else {
            //waiting requests
            if (data != null) {
                AppLogger.debug(TAG, "Waiting requests: " + data.getCount());
                waitingRequestCount = data.getCount();
            } else {
                AppLogger.debug(TAG, "Waiting requests: 0 (null)");
                waitingRequestCount = 0;
            }
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // The adapter drops its cursor on reset. The count returns to 0, which lets the
        // new-request action open the form again.
        if (loader.getId() == REPORTS_LOADER_ID) {
            adapter.swapCursor(null);
        } else {
            waitingRequestCount = 0;
        }
    }
}
