/*
 * List screen for finished weather reports, backed by two cursor loaders over the weather content
 * URI. One loader feeds the list adapter; the other only counts recent waiting requests, so the
 * fragment can cap how many new ones may start. Tapping a row opens its detail screen, marks the
 * report read and refreshes the weather notification. Long-pressing a row stores its id and shows
 * a delete confirmation, whose positive button this fragment handles. The options menu offers up
 * navigation and a new-request action, and a tutorial tip appears on resume while its preference
 * allows it.
 */
package com.belvaren.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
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
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.belvaren.db.contract.WeatherContract.WeatherEntry;
import com.belvaren.alert.db.WeatherDb;
import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.settings.FormSetting;
import com.belvaren.log.AppLogger;
import com.belvaren.tutorial.Tip;
import com.belvaren.tutorial.TipsDialog;
import com.belvaren.tutorial.TutorialPrefs;
import com.belvaren.tutorial.TutorialTargets;
import com.belvaren.ui.WeatherNewRequestActivity;
import com.belvaren.ui.WeatherReportDetailActivity;
import com.belvaren.ui.adapter.WeatherReportsAdapter;
import com.belvaren.util.NotificationHelper;
import com.belvaren_marlin.R;

public class WeatherReportsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener {

    /**
     * The ids tell the two queries apart in onCreateLoader and in both loader callbacks. Any id
     * other than REPORTS_LOADER_ID is treated as the waiting-requests loader.
     */
    private static final int REPORTS_LOADER_ID = 301;
    private static final int REQUESTS_LOADER_ID = 303;
    private static final String TAG = "WeatherReportsFragment";
    private Context context;
    private WeatherReportsAdapter adapter;
    /**
     * Row id from the last long press, used by the delete confirmation. It stays null until a row
     * is long-pressed.
     */
    private Long selectedId;
    private ConfirmDeleteDialogFragment deleteDialog;
    private TooManyRequestsDialogFragment tooManyDialog;
    /**
     * Row count of the waiting-requests cursor, reset to 0 when that cursor is null or reset.
     * onOptionsItemSelected compares it with 4.
     */
    private int waitingRequestCount = 0;

    public WeatherReportsFragment() {
    }

    /**
     * Builds a single tip anchored to the new-report menu item, with a green overlay, and shows it
     * over the activity.
     */
    private void showTutorial(){
        new TipsDialog.TipsDialogBuilder(WeatherReportsFragment.this)
                .addTip(new Tip.TipBuilder()
                        .setOffsetX(R.id.menuItem_weatherReports_newReport)
                        .setTargetId(R.layout.tips_new_report)
                        .setBackgroundColor(TutorialTargets.GREEN_OVERLAY_COLOR))
                .build().showFromActivity();
    }

    /**
     * Keeps the weather notification in step with the number of type-one tasks. A count of 0
     * cancels the notification. A positive count shows it with that number, but only when the
     * weather form is enabled. A positive count with the form disabled leaves the notification as
     * it is.
     */
    private void maybeShowWeatherPrompt() {
        // Returns without doing anything when the fragment is detached, because the helpers below
        // need a context.
        if (getActivity() == null)
            return;
        FragmentActivity ctx = getActivity();
        int numberOfTaskTypeOne = CmdbUtils.countTasksTypeOne(ctx);
        NotificationHelper helper = new NotificationHelper(ctx);
        if (numberOfTaskTypeOne == 0) {
            helper.cancelWeatherNotification();
            return;
        }

        boolean enabled = FormSetting.WEATHER.isEnabled();
        if (enabled) {
            helper.showWeatherNotification(numberOfTaskTypeOne);
        }
    }

    /**
     * Receives the delete confirmation's button clicks. Only the positive button deletes, and only
     * after a row has been long-pressed.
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
        // The activity is cached here because onCreateView and the delete handler both use this
        // field.
        context = getActivity();
        setHasOptionsMenu(true);

        // The confirm dialog is built once per fragment instance, with this fragment as its click
        // listener, and reused for every long press.
        deleteDialog = new ConfirmDeleteDialogFragment(getString(R.string.dialog_deleteWeatherReport_confirm),
                getString(R.string.delete), this);
        tooManyDialog = new TooManyRequestsDialogFragment();
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        Loader<Cursor> loader = null;

        // Reports query: rows whose status is 103 or 104, with the newest report date first.
        if (id == REPORTS_LOADER_ID) {
            loader = new CursorLoader(getActivity(), WeatherEntry.CONTENT_URI, null,
                    "WEATHER_STATUS = ? or WEATHER_STATUS = ?", new String[]{String.valueOf(103), String.valueOf(104)},
                    "WEATHER_REPORT_DATE DESC");
        } else {
            // Waiting-requests query: status 101 or 102 with a request date within the last 24
            // hours. Since 1000 * 60 * 60 * 24 = 86,400,000 ms, a current time of T gives a cutoff
            // of T - 86,400,000, computed once when the loader is created. No sort order is given
            // because only the count is used.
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
        // Adds the new-report item that onOptionsItemSelected handles.
        getActivity().getMenuInflater().inflate(R.menu.fragment_weather_reports, menu);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_weather_reports, container, false);

        //empty view
        TextView emptyText = (TextView) rootView.findViewById(R.id.emptyText);
        emptyText.setText(R.string.weatherReports_empty);

        final ListView listview = (ListView) rootView.findViewById(R.id.listview_weatherReports);
        // The adapter starts without a cursor; onLoadFinished supplies one later.
        adapter = new WeatherReportsAdapter(context, null, 0);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(this);
        listview.setOnItemLongClickListener(this);
        // Whenever the adapter has no rows, the list shows the empty view holding the text set
        // above.
        listview.setEmptyView(rootView.findViewById(R.id.emptyViewRoot));
        // Both loaders start on the activity's LoaderManager. There, initLoader reuses an existing
        // loader with the same id instead of creating a new one.
        LoaderManager.getInstance(getActivity()).initLoader(REPORTS_LOADER_ID, null, this);
        LoaderManager.getInstance(getActivity()).initLoader(REQUESTS_LOADER_ID, null, this);

        return rootView;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        AppLogger.debug(TAG, "Clicked on pos: " + position + " id: " + id);

        // Start the detail activity
        Uri contentUri = WeatherEntry.buildUriForId(id);
        // The custom action and the row's content URI identify which report the detail activity
        // should open.
        Intent intent = new Intent("INTENT_ACTION_WEATHER_REPORT_VIEW", contentUri, getActivity(), WeatherReportDetailActivity.class);
        getActivity().startActivity(intent);
        // The report is marked read after the detail screen starts, and then the notification is
        // re-evaluated.
        WeatherDb.markReportRead(getActivity(), id);
        maybeShowWeatherPrompt();
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The id is stored before the dialog is shown, because the dialog's click callback does
        // not carry it.
        selectedId = id;
        deleteDialog.show(getActivity().getSupportFragmentManager(), ConfirmDeleteDialogFragment.TAG);
        // Returning true consumes the long press, so no item click follows it.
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
            case R.id.menuItem_weatherReports_newReport: {
                // At most 4 requests may wait at once. For example, 3 opens the form and 4 shows
                // the too-many dialog.
                if (waitingRequestCount < 4) {
                    Intent intent = new Intent(context, WeatherNewRequestActivity.class);
                    startActivity(intent);
                } else {
                    tooManyDialog.show(getFragmentManager(), "toomany");
                }
                break;
            }
            default: {
                // Unhandled items go to the superclass and its result is returned unchanged.
                // Handled items fall through to return true below.
                return super.onOptionsItemSelected(menuItem);
            }
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getActivity();
        TutorialPrefs tutorialPrefs = new TutorialPrefs(context);
        // The flag is cleared right after the tip is shown, so later resumes skip it.
        boolean shouldShowTutorial = tutorialPrefs.shouldShowWeatherReportsTutorial();
        if (shouldShowTutorial) {
            showTutorial();
            tutorialPrefs.dismissWeatherReportsTutorial();
        }
    }


    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        // The reports cursor goes to the adapter for display; the other loader's cursor is only
        // counted.
        if (loader.getId() == REPORTS_LOADER_ID) {
            AppLogger.debug(TAG, "REPORTS_LOADER_ID count is " + data.getCount());
            adapter.swapCursor(data);
        } else {
            //waiting requests
            if (data != null) {
                AppLogger.debug(TAG, "Waiting requests: " + data.getCount());
                // For example, 4 matching rows set the count to 4, which makes the new-report
                // action show the too-many dialog.
                waitingRequestCount = data.getCount();
            } else {
                AppLogger.debug(TAG, "Waiting requests: 0 (null)");
                waitingRequestCount = 0;
            }
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // On reset the adapter drops its cursor so it stops reading one the loader is releasing.
        // The count returns to 0, which lets the new-report action open the form again.
        if (loader.getId() == REPORTS_LOADER_ID) {
            adapter.swapCursor(null);
        } else {
            waitingRequestCount = 0;
        }
    }
}
