/*
 * Builds the form for a new marine weather request. A type spinner switches between coordinate
 * entry and cascading area, sub area and zone spinners, whose lists come from loaders that query
 * the forecast zone content provider. When forecast zone files are pending, onCreate parses them
 * on a background task first, and onCreateLoader returns null until dataReady is set. A service
 * client, bound in onStart and disconnected in onStop, reports location, sending status and
 * network state through the listener callbacks. Sending checks the form, picks a connection mode
 * and runs SendRequestTask; onRequestUpdated then stores the outcome and finishes the activity
 * unless an exit prompt is shown.
 */
package com.belvaren.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NavUtils;

import com.obvavik.utils.NetworkUtils;
import com.belvaren.AppConstants;
import com.belvaren.cm.CmServiceClient;
import com.belvaren.cm.ServiceCallbacks;
import com.belvaren.payload.WeatherMessage;
import com.belvaren.db.contract.WeatherContract;
import com.belvaren.alert.db.WeatherDb;
import com.belvaren.contact.model.WeatherRecord;
import com.belvaren.log.AppLogger;
import com.belvaren.tutorial.Tip;
import com.belvaren.tutorial.TipsDialog;
import com.belvaren.tutorial.TutorialPrefs;
import com.belvaren.tutorial.TutorialTargets;
import com.belvaren.ui.BaseActivity;
import com.belvaren.ui.adapter.ZoneCursorAdapter;
import com.belvaren.ui.widget.StyleableEditText;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.ActivationUtils;
import com.belvaren.util.BeaconPreferences;
import com.belvaren.util.DialogUtils;
import com.belvaren.util.ForecastZoneUpdater;
import com.belvaren.weather.prefs.WeatherPrefs;
import com.belvaren_marlin.R;

import app.iridium.model.ConnectionMode;
import app.iridium.model.ModemType;
import app.iridium.model.impl.ChannelCounters;
import app.iridium.model.impl.NetworkStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * One instance is the listener for service callbacks, loader callbacks, spinner selection, view
 * clicks and long clicks, dialog clicks and cancels, and channel choice. Each callback therefore
 * switches on a view ID, loader ID or dialog identity to tell its sources apart, and a new source
 * with a clashing ID would be handled by the wrong branch.
 */
public class WeatherNewRequestFragment extends BaseFragment implements
        ServiceCallbacks.ConnectionListener,
        androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemSelectedListener,
        View.OnClickListener,
        View.OnLongClickListener,
        DialogInterface.OnClickListener,
        DialogInterface.OnCancelListener,
        ChannelPickerDialog.ChannelSelectionListener
{

    /**
     * Tag under which the location settings prompt is added to the activity's support fragment
     * manager in onClick.
     */
    private static final String GPS_DIALOG_TAG = "GPS_DIALOG_TAG";

    /**
     * With ROTATE_TO_DEGREES below, the sun image turns one full turn the negative way, from 0 to
     * -360 degrees, about its own centre.
     */
    private static final float ROTATE_FROM_DEGREES = 0.0f;
    private static final float ROTATE_TO_DEGREES = -360.0f;
    private static final String TAG = "WeatherNewRequestFragment" ;
    /**
     * Each loader ID selects one query in onCreateLoader and one set of adapters in onLoadFinished
     * and onLoaderReset. The LoaderManager is taken from the activity, not the fragment, so these
     * IDs share one namespace with any other loaders that activity runs.
     */
    private static final int AREA_LOADER_ID = 201;
    private static final int SUBAREA_LOADER_ID = 202;
    private static final int ZONE_LOADER_ID = 203;
    private static final int NDBC_NWS_AREA_LOADER_ID = 204;
    private static final int NDBC_NWS_ZONE_LOADER_ID = 205;
    private static final int CANADA_AREA_LOADER_ID = 206;
    private static final int CANADA_ZONE_LOADER_ID = 207;
    /**
     * Keys that carry the selected area and sub area names from onItemSelected into the Bundle
     * that onCreateLoader reads for the dependent loaders.
     */
    private static final String BUNDLE_KEY_AREA = "FORECAST_BUNDLE_KEY_AREA";
    private static final String BUNDLE_KEY_SUBAREA = "FORECAST_BUNDLE_KEY_SUBAREA";
    private static final int LOCATION_TIMEOUT_MS = 5000;

    /**
     * typeSpinner positions are read as MarineSource codes. For latSpinner and longSpinner,
     * position 1 means south and west in buildRequestArea; any other position means north and
     * east.
     */
    Spinner
            typeSpinner,
            latSpinner, longSpinner,
            areaSpinner, subAreaSpinner, zoneSpinner,
            strategySpinner;

    /**
     * Coordinate text typed by the user or filled from a location fix; it is parsed with
     * Location.convert in validateInputs and buildRequestArea.
     */
    StyleableEditText latitudeField, longitudeField;
    /**
     * The area and sub area adapters start with no cursor and get one from onLoadFinished.
     * highSeasAreaAdapter is built from a resource array instead of a cursor.
     */
    androidx.cursoradapter.widget.SimpleCursorAdapter areaAdapter, subAreaAdapter;
    ArrayAdapter<String> highSeasAreaAdapter;
    ZoneCursorAdapter zoneAdapter;
    LinearLayout
    coordinatesContainer, localeContainer;
    /**
     * Set to the literal text "null" before each send and passed to sendWeatherRequest.
     */
    String apid;

    StyleableTextView zoneLabel;
    StyleableTextView subAreaLabel;
    private ImageView sunnyImage;
    private RotateAnimation spinAnimation;

    /**
     * One ProgressDialog, created on first use, is shared by location lookup, zone file parsing
     * and sending. Each user resets its message and cancelable flag before showing it, and only
     * the location lookup makes it cancelable.
     */
    ProgressDialog progressDialog;
    /**
     * Service client created in onCreate with this fragment as its listener. Besides location it
     * requests status and system info, and sends weather requests.
     */
    CmServiceClient locationManager;
    /**
     * Filled from sendingStrategy in SendRequestTask and written to the log.
     */
    private String weatherType;
    /**
     * Resource array of high seas area codes. For the high seas type, the area spinner position is
     * used as an index into it, so its order must follow the area names.
     */
    private String[] areaCodes;
    /**
     * Holds the saved spinner positions and the app version code they were saved under.
     */
    WeatherPrefs preferences;

    /**
     * Application context kept from onCreate so that onRequestUpdated can update the database even
     * after the fragment has no activity.
     */
    private Context appContext;
    /**
     * True from onCreate or onResume until onPause; onRequestUpdated reads it to choose how the
     * activity is finished.
     */
    private boolean resumed;
    private ConfirmDeleteDialogFragment gpsDialog;
    /**
     * Activity reference set in onAttach and cleared in onDestroy; ParseCacheTask checks it before
     * restarting the area loader.
     */
    Context activity;
    /**
     * Gate for onCreateLoader: false while forecast zone files are being parsed, true once parsing
     * is done or when nothing was pending.
     */
    private Boolean dataReady = false;
    /**
     * Client ID of the latest request, taken from DialogUtils.incrementClientId on each
     * SendRequestTask run.
     */
    long requestId = 0;
    /**
     * Position in the strategy spinner. SendRequestTask reads 0 as satellite, 1 as cellular and 2
     * as internet, so both strategy string arrays must list entries in that order.
     */
    int sendingStrategy = 0;
    /**
     * Result of the latest sendWeatherRequest call; SendRequestTask returns it from
     * doInBackground.
     */
    boolean sendResult = false ;
    /**
     * Set once SendRequestTask has handed a request to the service, so that onPostExecute shows
     * the failure toast only after a real send attempt and not after the unavailable-channel
     * prompt.
     */
    boolean requestPending = false;
    /**
     * Set by a successful send; consumed by onRequestUpdated, which shows the queued toast
     * once.
     */
    private boolean queuedRequest = false;
    /**
     * Set by onThoriumStatusReport; SendRequestTask sends on strategy 0 only while it is true.
     */
    private boolean satelliteAvailable = false;

    /**
     * Latest state from onNetworkStateChanged. It stays null until the first report, so a cellular
     * send falls to the unavailable prompt before then.
     */
    private NetworkStatus.NetworkState networkStatus = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so that ParseCacheTask can reach the activity's LoaderManager after the parse
        // finishes, as long as onDestroy has not cleared it.
        activity = getActivity();
    }

    /**
     * Handles user cancellation of ProgressDialog, specifically disconnecting the weather location
     * poller if the user stops the dialog.
     * @param dialog Dialog that was cancelled
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // The settings prompt and other dialogs also use this listener, so only the shared
        // progress dialog stops location updates. Parsing and sending make that dialog
        // non-cancelable, so a cancel here comes from the location lookup.
        if (dialog == progressDialog) {
            if (locationManager != null) {
                locationManager.stopLocationUpdates();
                // Drops any pending run of the poller posted by the GPS click, so it does not run
                // after the user has given up.
                handler.removeCallbacks(locationTimeoutTask);
            }
        }
    }

    /**
     * Responds to gps button presses.
     * @param view View that was clicked
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_weather_newRequest_gps:
                // The return code of startLocating decides the reaction below. Codes 2, 1 and 0
                // all end in the branch that shows the progress dialog and posts the poller, code
                // 3 asks the user to turn on location, and any other code does nothing further.
                int startLocatingReturn = locationManager.startLocating(true);

                switch (startLocatingReturn) {
                    case 2:
                        AppLogger.debug(TAG,
                                "CMCLIENT STARTLOCATIONUPDATING returned = CMCLIENT_LOCATION_NO_THORIUM");
                    case 1:
                        AppLogger.debug(TAG,
                                "CMCLIENT STARTLOCATIONUPDATING returned = CMCLIENT_LOCATION_NO_GPS");
                    case 0:
                        AppLogger.debug(TAG,
                                "CMCLIENT STARTLOCATIONUPDATING returned = CMCLIENT_LOCATION_OK");

                        // The dialog is reused if an earlier step already made it, and its
                        // message, cancel flag and cancel listener are reset here.
                        if (progressDialog == null) {
                            progressDialog = new ProgressDialog(getActivity());
                        }
                        progressDialog.setMessage("Obtaining location, Please Wait...");
                        progressDialog.setCancelable(true);
                        progressDialog.setIndeterminate(true);
                        // Routes a back press or outside tap into onCancel, which stops location
                        // updates and the poller.
                        progressDialog.setOnCancelListener(this);
                        progressDialog.show();

                        // Start the location poller
                        handler.post(locationTimeoutTask);

                        break;
                    case 3:
                        AppLogger.debug(TAG,
                                "CMCLIENT STARTLOCATIONUPDATING returned = CMCLIENT_LOCATION_NO_LOCATION");

                        // The fragment is also the prompt's click listener, so its buttons arrive
                        // in onClick(DialogInterface, int), which matches them against gpsDialog.
                        gpsDialog = new ConfirmDeleteDialogFragment(
                                getString(R.string.dialog_weather_newRequest_gpsDisabled),
                                getString(R.string.dialog_weather_newRequest_button_showSettings),
                                this);
                        gpsDialog.show(getActivity().getSupportFragmentManager(), GPS_DIALOG_TAG);

                        break;
                }

                break;

            default:
                break;

        }
    }

    /**
     * Handles setup of spinner adapters and of loader callbacks for population of spinners.
     * Parses pending forecast zone files first if there are any. Creates the service client used
     * to obtain the location.
     * @param savedInstanceState Bundle with state of fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // A null or empty list means there are no pending forecast zone files to parse.
        ArrayList<String> filesToUpdate = ForecastZoneUpdater.getFilesToUpdate(getActivity());
        // Example: two pending files give a size of 2, so shouldDisplayData is false and the parse
        // task runs; a null or empty list gives true.
        boolean shouldDisplayData = (filesToUpdate != null && filesToUpdate.size() > 0) ? false : true;

        if (!shouldDisplayData)
        {
            dataReady = false;                  // ParseCacheTask sets this in onPostExecute()
            // The task's onPostExecute sets dataReady, restarts the area loader and deletes the
            // zone files, so the initLoader call below is skipped in this case.
            ParseCacheTask task = new ParseCacheTask();
            task.execute(filesToUpdate);
        }
        else
        {
            dataReady = true;
        }

        preferences = new WeatherPrefs(getActivity().getApplicationContext());

        // The fragment is the callback listener; binding waits until onStart and disconnecting
        // happens in onStop.
        locationManager = new CmServiceClient(getActivity(), 0, this);

        // Build adapters for area spinner, subarea spinner, and zone spinner
        String[] areaNames = getActivity().getResources().getStringArray(R.array.array_weather_newRequest_highSeas_areaName);
        // areaCodes is indexed by area spinner position in buildRequestArea, so it must hold as
        // many entries, in the same order, as the area name array.
        areaCodes = getActivity().getResources().getStringArray(R.array.array_weather_newRequest_highSeas_areaCode);
        highSeasAreaAdapter = new ArrayAdapter<>(getActivity(), R.layout.clsa_spinner_item, areaNames);
        highSeasAreaAdapter.setDropDownViewResource(R.layout.clsa_spinner_dropdown_item);

        // Each cursor adapter maps one column to text1 of the item layout. The loaders also
        // project "_id", which CursorAdapter needs for row IDs.
        final String[] COLUMNS = new String[] { "NOAAFORECASTZONE_AREA_NAME" };
        final int[] LABELS = new int[] { android.R.id.text1};

        // Created with a null cursor; onLoadFinished swaps in the query result and onLoaderReset
        // swaps it out again.
        areaAdapter = new androidx.cursoradapter.widget.SimpleCursorAdapter(getActivity(), R.layout.clsa_spinner_item, null, COLUMNS, LABELS, 0);
        areaAdapter.setDropDownViewResource(R.layout.clsa_smaller_dropdown_item);

        final String[] SUBAREA_COLUMNS = new String[] { "NOAAFORECASTZONE_SUBAREA_NAME" };
        final int[] SUBAREA_LABELS = new int[] { android.R.id.text1 };
        subAreaAdapter = new androidx.cursoradapter.widget.SimpleCursorAdapter(getActivity(), R.layout.clsa_spinner_item, null, SUBAREA_COLUMNS, SUBAREA_LABELS, 0);
        subAreaAdapter.setDropDownViewResource(R.layout.clsa_spinner_dropdown_item);

        zoneAdapter = new ZoneCursorAdapter(getActivity(), null, 0);

        // Starts the area query only when no parse is pending; otherwise ParseCacheTask restarts
        // the loader after parsing, because onCreateLoader would return null before that.
        if (shouldDisplayData)
        {
            // Initialize loaders
            androidx.loader.app.LoaderManager.getInstance(getActivity()).initLoader(AREA_LOADER_ID, null, this);
        }

        // Application context outlives the activity and is used for database updates in
        // onRequestUpdated.
        appContext = getActivity().getApplicationContext();
        resumed = true;

    }

    /**
     * Responds to initialization of a loader with the given ID and optional Bundle. The forecast
     * zone content provider is queried for areas, sub areas or zones. For the sub area loader the
     * Bundle holds the name of the selected area. For the zone loaders the Bundle holds the name
     * of the selected area and, for offshore zones, the selected sub area.
     * @param loaderId ID of loader being initialized
     * @param bundle Optional bundle with names required to retrieve zone code and name
     * @return New CursorLoader with appropriate parameters, or null
     */
    @NonNull
    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        // Until the parse has finished, every loader ID gets null, so no query runs against zone
        // data that is still being written.
        if (dataReady) {
            Uri.Builder builder = null;

            switch (loaderId) {
                case AREA_LOADER_ID:
                    // The column name is appended to the distinct URI path to ask for distinct
                    // values of that column.
                    builder = WeatherContract.ForecastZoneEntry.DISTINCT_CONTENT_URI.buildUpon();
                    builder.appendPath("NOAAFORECASTZONE_AREA_NAME");
                    return new androidx.loader.content.CursorLoader(
                            getActivity(),
                            builder.build(),
                            new String[]{"NOAAFORECASTZONE_AREA_NAME", "_id"},
                            "NOAAFORECASTZONE_WEATHER_TYPE IS NULL",
                            new String[]{},
                            "NOAAFORECASTZONE_AREA_NAME ASC");

                case SUBAREA_LOADER_ID:
                    // The sub area spinner is enabled only when an area was passed in the Bundle.
                    subAreaSpinner.setEnabled(bundle != null);
                    String area = (bundle != null) ? bundle.getString(BUNDLE_KEY_AREA) : null;
                    if (area != null && area.length() > 0) {
                        builder = WeatherContract.ForecastZoneEntry.DISTINCT_CONTENT_URI.buildUpon();
                        builder.appendPath("NOAAFORECASTZONE_SUBAREA_NAME");
                        // Sub areas of the chosen area, leaving out rows of weather type 4; null
                        // types must be tested apart because SQL comparisons with NULL are never
                        // true.
                        return new androidx.loader.content.CursorLoader(
                                getActivity(),
                                builder.build(),
                                new String[]{"NOAAFORECASTZONE_SUBAREA_NAME", "_id"},
                                "NOAAFORECASTZONE_AREA_NAME = ? AND (" +
                                        "NOAAFORECASTZONE_WEATHER_TYPE != 4 OR " +
                                        "NOAAFORECASTZONE_WEATHER_TYPE IS NULL)",
                                new String[]{area},
                                "NOAAFORECASTZONE_SUBAREA_NAME ASC");
                    } else return null; // Return to avoid querying all subareas

                case ZONE_LOADER_ID:
                    // The zone spinner is enabled only when an area and sub area were passed; the
                    // zones must match both names.
                    zoneSpinner.setEnabled(bundle != null);
                    {
                        if (bundle != null) {
                            String zoneArea = bundle.getString(BUNDLE_KEY_AREA);
                            String zoneSubarea = bundle.getString(BUNDLE_KEY_SUBAREA);
                            return new androidx.loader.content.CursorLoader(
                                    getActivity(),
                                    WeatherContract.ForecastZoneEntry.CONTENT_URI,
                                    new String[]{
                                            "NOAAFORECASTZONE_ZONE_CODE",
                                            "NOAAFORECASTZONE_ZONE_NAME",
                                            "_id"},
                                    "NOAAFORECASTZONE_AREA_NAME = ? AND " +
                                            "NOAAFORECASTZONE_SUBAREA_NAME = ?",
                                    new String[]{zoneArea, zoneSubarea},
                                    "NOAAFORECASTZONE_ZONE_NAME ASC");
                        }
                        return null;        // Don't return anything if no area/subarea data is available
                    }

                // Same distinct area query as the offshore case, but limited to rows of weather
                // type 4.
                case NDBC_NWS_AREA_LOADER_ID:
                    builder = WeatherContract.ForecastZoneEntry.DISTINCT_CONTENT_URI.buildUpon();
                    builder.appendPath("NOAAFORECASTZONE_AREA_NAME");
                    return new androidx.loader.content.CursorLoader(
                            getActivity(),
                            builder.build(),
                            new String[]{
                                    "NOAAFORECASTZONE_AREA_NAME",
                                    "_id"},
                            "NOAAFORECASTZONE_WEATHER_TYPE = ?",
                            new String[]{String.valueOf(4)},
                            "NOAAFORECASTZONE_AREA_NAME ASC");

                case NDBC_NWS_ZONE_LOADER_ID:
                    // NDBC NWS has no sub area level, so zones are filtered by area name and type
                    // 4 only.
                    zoneSpinner.setEnabled(bundle != null);
                    if (bundle != null) {
                        String zoneArea = bundle.getString(BUNDLE_KEY_AREA);
                        return new androidx.loader.content.CursorLoader(
                                getActivity(),
                                WeatherContract.ForecastZoneEntry.CONTENT_URI,
                                new String[]{
                                        "NOAAFORECASTZONE_ZONE_CODE",
                                        "NOAAFORECASTZONE_ZONE_NAME",
                                        "_id"},
                                "NOAAFORECASTZONE_AREA_NAME = ? AND " +
                                        "NOAAFORECASTZONE_WEATHER_TYPE = ?",
                                new String[]{zoneArea, String.valueOf(4)},
                                "NOAAFORECASTZONE_ZONE_NAME ASC");
                    } else return null;

                // Canada areas are the rows of weather type 5.
                case CANADA_AREA_LOADER_ID:
                    builder = WeatherContract.ForecastZoneEntry.DISTINCT_CONTENT_URI.buildUpon();
                    builder.appendPath("NOAAFORECASTZONE_AREA_NAME");
                    return new androidx.loader.content.CursorLoader(
                            getActivity(),
                            builder.build(),
                            new String[]{
                                    "NOAAFORECASTZONE_AREA_NAME",
                                    "_id"},
                            "NOAAFORECASTZONE_WEATHER_TYPE = ?",
                            new String[]{String.valueOf(5)},
                            "NOAAFORECASTZONE_AREA_NAME ASC");

                case CANADA_ZONE_LOADER_ID:
                    zoneSpinner.setEnabled(bundle != null);
                    // With a null Bundle the labelled block is left, default breaks, and the
                    // method reaches the final return null.
                    value:
                    {
                        if (bundle != null) {
                            String zoneArea = bundle.getString(BUNDLE_KEY_AREA);
                            return new androidx.loader.content.CursorLoader(
                                    getActivity(),
                                    WeatherContract.ForecastZoneEntry.CONTENT_URI,
                                    new String[]{
                                            "NOAAFORECASTZONE_ZONE_CODE",
                                            "NOAAFORECASTZONE_ZONE_NAME",
                                            "_id"},
                                    "NOAAFORECASTZONE_AREA_NAME = ? AND " +
                                            "NOAAFORECASTZONE_WEATHER_TYPE = ?",
                                    new String[]{zoneArea, String.valueOf(5)},
                                    "NOAAFORECASTZONE_ZONE_NAME ASC");
                        }
                        break value;
                    }
                default:
                    break;
            }
        }

        // Reached when dataReady is false, the ID is unknown, or a Canada zone load had no Bundle.
        return null;
    }

    /**
     * Inflates the new weather request options menu.
     * @param menu Menu shown
     * @param menuInflater Provided menu inflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.fragment_weather_newrequest, menu);
    }

    /**
     * Prepares view for spinner selection: specifically populates the type spinner, sets visibility
     * of spinners/labels.
     * @param layoutInflater Given layout inflater
     * @param container Given layout container
     * @param savedInstanceState Bundle of saved instance state
     * @return Inflated view with appropriate elements
     */
    @Override
    public View onCreateView(
            LayoutInflater layoutInflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        // The last two arguments ensure LayoutParams are inflated properly.
        View view = layoutInflater.inflate(R.layout.fragment_weather_newrequest, container, false);

        // Looks up the views and sets their listeners and adapters, then posts
        // WeatherSpinnerRunnable through refreshLoaders to lay out the form for the current type.
        coordinatesContainer = (LinearLayout) view.findViewById(R.id.container_weather_newRequest_coordinates);
        ImageView gps = (ImageView) view.findViewById(R.id.img_weather_newRequest_gps);
        gps.setOnClickListener(this);
        latitudeField = (StyleableEditText) view.findViewById(R.id.edttxt_weather_newRequest_latitude);
        longitudeField = (StyleableEditText) view.findViewById(R.id.edttxt_weather_newRequest_longitude);
        // Pivot values of 0.5 relative to self rotate the image about its centre.
        spinAnimation = new RotateAnimation(ROTATE_FROM_DEGREES, ROTATE_TO_DEGREES,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // Plays once over 4000 ms, that is four seconds; a repeat count of 0 means no repeats.
        spinAnimation.setDuration(4000);
        spinAnimation.setRepeatCount(0);
        sunnyImage = (ImageView) view.findViewById(R.id.img_sunny_weatherRequest);
        sunnyImage.setOnLongClickListener(this);

        localeContainer = (LinearLayout) view.findViewById(R.id.container_weather_newRequest_locale);
        typeSpinner = (Spinner) view.findViewById(R.id.spinner_weather_newRequest_type);
        typeSpinner.setOnItemSelectedListener(this);
        int textLayout = R.layout.clsa_spinner_item;
        ArrayAdapter<String> typeSpinnerAdapter=
                new ArrayAdapter<String>(getActivity(), textLayout,
                        getResources().getStringArray(R.array.array_weather_newRequest_type));
        int dropLayout = R.layout.clsa_spinner_dropdown_item;
        typeSpinnerAdapter.setDropDownViewResource(dropLayout);
        typeSpinner.setAdapter(typeSpinnerAdapter);
        // Position 0 is the coordinate form; passing false selects it without animation.
        typeSpinner.setSelection(0, false);


        strategySpinner = (Spinner) view.findViewById(R.id.spinner_weather_newRequest_strategy);
        strategySpinner.setOnItemSelectedListener(this);

        // show the network selection container only if beacon type is triton.
        if (BeaconPreferences.getBeaconType(getContext()) == ModemType.TRITON)
            view.findViewById(R.id.container_weather_newRequest_network)
                    .setVisibility(View.VISIBLE);

        // GPRS and internet appear in the strategy list only for a TRITON beacon whose activation
        // status is NETWORK_AVAILABLE; otherwise the list holds satellite alone.
        boolean isTriton = BeaconPreferences.getBeaconType(getActivity()) == ModemType.TRITON;
        // isActivated is already false when the beacon is not a TRITON, so showSat equals
        // isActivated.
        boolean isActivated = isTriton && ActivationUtils.getActivationStatus(getActivity()) == NetworkStatus.NetworkState.NETWORK_AVAILABLE;
        boolean showSat = isTriton && isActivated;

        // onOptionsItemSelected picks the ConnectionMode by the entry text, while SendRequestTask
        // picks the availability check by the position, so both must agree for each array.
        String[] array = showSat ?
                getResources().getStringArray(R.array.array_weather_newRequest_strategy_triton) :
                getResources().getStringArray(R.array.array_weather_newRequest_strategy);

        ArrayAdapter<String> strategyAdapter =  new ArrayAdapter<String>(getActivity(), textLayout, array);
        strategyAdapter.setDropDownViewResource(dropLayout);
        strategySpinner.setAdapter(strategyAdapter);


        latSpinner = (Spinner) view.findViewById(R.id.spinner_weather_newRequest_lat);
        longSpinner = (Spinner) view.findViewById(R.id.spinner_weather_newRequest_long);
        areaSpinner = (Spinner) view.findViewById(R.id.spinner_weather_newRequest_area);
        // The area, sub area and zone spinners take the cursor adapters built in onCreate, and
        // their selections drive the loader cascade in onItemSelected.
        areaSpinner.setAdapter(areaAdapter);
        areaSpinner.setOnItemSelectedListener(this);
        subAreaSpinner = (Spinner) view.findViewById(R.id.spinner_weather_newRequest_subArea);
        subAreaSpinner.setAdapter(subAreaAdapter);
        subAreaSpinner.setOnItemSelectedListener(this);
        subAreaLabel = (StyleableTextView) view.findViewById(R.id.label_weather_newRequest_subArea);
        zoneSpinner = (Spinner) view.findViewById(R.id.spinner_weather_newRequest_zone);
        zoneSpinner.setAdapter(zoneAdapter);
        zoneSpinner.setOnItemSelectedListener(this);
        zoneLabel = (StyleableTextView) view.findViewById(R.id.label_weather_newRequest_zone);

        // Runs after the spinners are bound, because the posted runnable works on these views.
        refreshLoaders();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so that a ParseCacheTask finishing after destruction skips its loader restart.
        activity = null;
    }

    /**
     * Responds to selection of a spinner item. High seas selection does not require loading of
     * any data or further spinner calls. Offshore, NDBC NWS and Canada marine selection requires
     * loading of the area spinner, a parent spinner. Area and sub area selections load the
     * dependent spinners; strategy selection stores the sending strategy.
     * @param adapterView Passed view of item selected
     * @param view View of selected item
     * @param i Position of item in spinner
     * @param l Row ID of item in spinner
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
    {
        // The same listener serves the strategy, type, area and sub area spinners, so the
        // spinner's ID decides which branch runs.
        switch (adapterView.getId())
        {
            case R.id.spinner_weather_newRequest_strategy:
                AppLogger.debug(TAG, "position is " + i);
                // Only the position is kept; SendRequestTask turns it into the availability check
                // and weather type text.
                sendingStrategy = i;
                AppLogger.debug(TAG, "mSendingStrategy is " + sendingStrategy);
                break;
            case R.id.spinner_weather_newRequest_type:
                // The form is laid out for the new type first; for types 2, 3 and 4 the matching
                // area loader is then restarted.
                refreshLoaders();

                if (typeSpinner.getSelectedItemPosition() == MarineSource.OFFSHORE_MARINE.getCode()
                        || typeSpinner.getSelectedItemPosition() == MarineSource.NDBC_NWS.getCode()
                        || typeSpinner.getSelectedItemPosition() == MarineSource.CANADA_MARINE.getCode()) {

                    if (typeSpinner.getSelectedItemPosition() == MarineSource.OFFSHORE_MARINE.getCode()) {
                        // restartLoader, not initLoader, is used so that every type change runs a
                        // fresh query, even if a loader with that ID already holds an old result.
                        androidx.loader.app.LoaderManager.getInstance(getActivity()).restartLoader(AREA_LOADER_ID, null, this);
                    } else if (typeSpinner.getSelectedItemPosition() == MarineSource.CANADA_MARINE.getCode()) {
                        androidx.loader.app.LoaderManager.getInstance(getActivity()).restartLoader(CANADA_AREA_LOADER_ID, null, this);
                    } else {
                        androidx.loader.app.LoaderManager.getInstance(getActivity()).restartLoader(NDBC_NWS_AREA_LOADER_ID, null, this);
                    }
                }
                break;

            case R.id.spinner_weather_newRequest_area:
                if (typeSpinner.getSelectedItemPosition() == MarineSource.OFFSHORE_MARINE.getCode()) {
                    // l is the row ID from the area cursor; WeatherDb turns it back into the area
                    // name that the dependent query needs.
                    String area = WeatherDb.getAreaName(getActivity(), l);

                    if (area != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString(BUNDLE_KEY_AREA, area);
                        // A new sub area query replaces the old one, and onLoadFinished clears the
                        // zone list when its result arrives.
                        androidx.loader.app.LoaderManager.getInstance(getActivity()).restartLoader(SUBAREA_LOADER_ID, bundle, this);
                    } else
                        AppLogger.debug(TAG, "onItemSelected: case R.id.spinner_weather_newRequest_area: NULL Area for selected ID = " + l);
                } // OFFSHORE_MARINE
                else if (typeSpinner.getSelectedItemPosition() == MarineSource.NDBC_NWS.getCode()) {
                    String area = WeatherDb.getAreaName(getActivity(), l);

                    if (area != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString(BUNDLE_KEY_AREA, area);
                        // NDBC NWS has no sub areas, so selecting an area goes straight to its
                        // zone loader.
                        androidx.loader.app.LoaderManager.getInstance(getActivity()).restartLoader(NDBC_NWS_ZONE_LOADER_ID, bundle, this);
                    } else
                        AppLogger.debug(TAG, "onItemSelected: case R.id.spinner_weather_newRequest_area: NULL Area for selected ID = " + l);
                }
                else if (typeSpinner.getSelectedItemPosition() == MarineSource.CANADA_MARINE.getCode()) {
                    String area = WeatherDb.getAreaName(getActivity(), l);

                    if (area != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString(BUNDLE_KEY_AREA, area);
                        androidx.loader.app.LoaderManager.getInstance(getActivity()).restartLoader(CANADA_ZONE_LOADER_ID, bundle, this);
                    } else
                        AppLogger.debug(TAG, "onItemSelected: case R.id.spinner_weather_newRequest_area: NULL Area for selected ID = " + l);
                }
                break;

            case R.id.spinner_weather_newRequest_subArea:
                // Both names are looked up from the sub area row ID; if either is null the zone
                // loader is not restarted and the old zone list stays.
                String area = WeatherDb.getAreaName(getActivity(), l);
                String subArea = WeatherDb.getSubareaName(getActivity(), l);

                if (area != null && subArea != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString(BUNDLE_KEY_AREA, area);
                    bundle.putString(BUNDLE_KEY_SUBAREA, subArea);
                    androidx.loader.app.LoaderManager.getInstance(getActivity()).restartLoader(ZONE_LOADER_ID, bundle, this);
                } else
                    AppLogger.debug(TAG, "onItemSelected: case R.id.spinner_weather_newRequest_subArea: NULL Sub Area for selected ID = " + l);
                break;

            default:
                break;
        }

    }

    /**
     * Responds to long clicks of the sunny image and triggers animation of the sun image in the
     * event that the passed view matches the ID.
     * @param view View clicked
     * @return True if accepted, false otherwise
     */
    @Override
    public boolean onLongClick(View view) {
        // If spinAnimation is null, the case runs on into default and the method returns false.
        switch(view.getId())
        {
            case R.id.img_sunny_weatherRequest:
                if(spinAnimation != null)
                {
                    // Playing again restarts the single 4000 ms turn from 0 degrees.
                    sunnyImage.startAnimation(spinAnimation);
                    return true;

                }
            default:
                break;
        }

        return false;
    }

    /**
     * Responds to deselection of the typeSpinner's item by resetting loaders. Does not respond to
     * other spinner deselection.
     * @param adapterView Adapter view passed by method
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView)
    {
        // Only the type spinner needs a reset when nothing is selected; the other spinners keep
        // what they have.
        switch (adapterView.getId())
        {
            case R.id.spinner_weather_newRequest_type:
                refreshLoaders();
                break;
            default:
                break;
        }
    }

    /**
     * Responds to selection of the send Options Menu Item. Displays ProgressDialog and attempts to
     * send currently selected fields to the service through a SendRequestTask. Pressing the home
     * item navigates up to the parent activity.
     * @param menuItem Selected MenuItem
     * @return True if menu item accepted, false otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId())
        {
            case android.R.id.home:

                // Goes up to the parent activity named for this activity.
                NavUtils.navigateUpFromSameTask(getActivity());
                return true;



            case R.id.menuItem_weather_newRequest_send:
                // On failed validation nothing is sent, yet the item still counts as handled.
                if (validateInputs()) {
                    // The entry text is compared, ignoring case, with the satellite, GPRS and
                    // internet strings; text matching none of them sends nothing.
                    final String strategyOptions = (String) strategySpinner.getSelectedItem();
                    if (strategyOptions.equalsIgnoreCase(getString(R.string.rb_sat))){
                        onChannelSelected(ConnectionMode.SATELLITE);
                    } else if (strategyOptions.equalsIgnoreCase(getString(R.string.gprs))){
                        onChannelSelected(ConnectionMode.GPRS);
                    } else if (strategyOptions.equalsIgnoreCase(getString(R.string.internet))){
                        onChannelSelected(ConnectionMode.TCPIP);
                    }
                }
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Responds to pausing of activity and immediate cessation of location updates.
     */
    @Override
    public void onPause()
    {
        // Location updates stop whenever the screen leaves the foreground; the GPS button must be
        // pressed again after resuming.
        if(locationManager != null)
            locationManager.stopLocationUpdates();

        // resumed decides whether onRequestUpdated may offer ExitActivityFragment before the
        // activity is finished.
        resumed = false;
        // Removes a pending poller run so it does not act on a paused screen.
        handler.removeCallbacks(locationTimeoutTask);
        super.onPause();
    }

    /**
     * Responds to resuming of activity and sets status of activity to resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Lets onRequestUpdated offer ExitActivityFragment again instead of finishing at once.
        resumed = true;

        /*
		 * Check if we should display the tutorial
		 */
        TutorialPrefs tutorialPrefs = new TutorialPrefs(getActivity());

        // The tutorial is shown once; it is marked as dismissed right after being shown so later
        // resumes skip it.
        if (tutorialPrefs.shouldShowWeatherRequestsTutorial()) {
            showTutorial();
            tutorialPrefs.dismissWeatherRequestsTutorial();
        }
    }

    /**
     * Responds to starting of activity and commands location manager to bind to service.
     */
    @Override
    public void onStart()
    {
        // The service client binds here and disconnects in onStop, so service callbacks arrive
        // only while the fragment is started.
        super.onStart();

        if (locationManager != null) {
            locationManager.bindToService();
        }
    }

    /**
     * Responds to stopping of activity and disconnects locationManager from service explicitly.
     */
    @Override
    public void onStop() {
        // Disconnect is called only when the client reports a live connection.
        if (locationManager != null && locationManager.isConnected()) {
            locationManager.disconnect();
        }
        super.onStop();
    }

    /**
     * Shows the tips for R.id.spinner_weather_newRequest_type and R.id.menuItem_weather_newRequest_send.
     */
    private void showTutorial() {

        // Two tips in order: one for the type spinner, then one for the send menu item, both on
        // the green overlay colour.
        new TipsDialog.TipsDialogBuilder(this)
                .addTip(new Tip.TipBuilder()
                        .setOffsetY(R.id.spinner_weather_newRequest_type)
                        .setTargetId(R.layout.tips_report_type)
                        .setBackgroundColor(TutorialTargets.GREEN_OVERLAY_COLOR)
                        .setShape(Tip.TipShape.RECTANGLE))

                .addTip(new Tip.TipBuilder()
                        .setOffsetX(R.id.menuItem_weather_newRequest_send)
                        .setTargetId(R.layout.tips_send_request)
                        .setBackgroundColor(TutorialTargets.GREEN_OVERLAY_COLOR))

                .build()
                .showFromActivity();
    }

    /**
     * Updates the request form for the currently selected type on the UI thread.
     */
    private void refreshLoaders()
    {
        // Needs an attached activity; it is called from onCreateView, onItemSelected and
        // onNothingSelected.
        getActivity().runOnUiThread(new WeatherSpinnerRunnable(this));
    }

    /**
     * Helper function which attempts to validate spinner selections: that the latitude is within
     * 0-90 and the longitude within 0-180, and that the required area spinners have a selection.
     * @return True if all inputs valid, false otherwise
     */
    private boolean validateInputs() {
        // Always valid in development builds
        if (getActivity().getResources().getBoolean(R.bool.isDevelopment)) {
            return true;
        }

        // Positions follow MarineSource: 0 needs both coordinates, 1 needs an area, 2 needs area,
        // sub area and zone, 3 and 4 need area and zone; any other position fails.
        switch (typeSpinner.getSelectedItemPosition()) {
            case 0:
                if (latitudeField.getText().toString().length() == 0) {
                    Toast.makeText(getActivity(), R.string.toast_weather_newRequest_validationError_latitudeBlank, Toast.LENGTH_LONG).show();
                    return false;
                } else {
                    // Location.convert reads degrees as "DDD.DDDDD", "DDD:MM.MMMMM" or
                    // "DDD:MM:SS.SSSSS"; for example "45:30" gives 45.5.
                    double latitude = Location.convert(latitudeField.getText().toString());
                    // Negative values are refused because the sign comes from the hemisphere
                    // spinner in buildRequestArea.
                    if (latitude < 0) {
                        Toast.makeText(getActivity(), R.string.toast_weather_newRequest_validationError_latitudeNegative, Toast.LENGTH_LONG).show();
                        return false;
                    } else if (latitude > 90) {
                        Toast.makeText(getActivity(), R.string.toast_weather_newRequest_validationError_latitudeGreaterThan90, Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
                if (longitudeField.getText().toString().length() == 0) {
                    Toast.makeText(getActivity(), R.string.toast_weather_newRequest_validationError_longitudeBlank, Toast.LENGTH_LONG).show();
                    return false;
                } else {
                    double longitude = Location.convert(longitudeField.getText().toString());
                    if (longitude < 0) {
                        Toast.makeText(getActivity(), R.string.toast_weather_newRequest_validationError_longitudeNegative, Toast.LENGTH_LONG).show();
                        return false;
                    } else if (longitude > 180) {
                        Toast.makeText(getActivity(), R.string.toast_weather_newRequest_validationError_longitudeGreaterThan180, Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
                break;

            case 1:
                // INVALID_POSITION means the spinner has no selection, for example when its cursor
                // holds no rows; no toast is shown for these cases.
                if (areaSpinner.getSelectedItemPosition() == Spinner.INVALID_POSITION) {
                    return false;
                }
                break;

            case 3:
            case 4:
                if (areaSpinner.getSelectedItemPosition() == Spinner.INVALID_POSITION) {
                    return false;
                }
                if (zoneSpinner.getSelectedItemPosition() == Spinner.INVALID_POSITION) {
                    return false;
                }
                break;

            case 2:
                if (areaSpinner.getSelectedItemPosition() == Spinner.INVALID_POSITION) {
                    return false;
                }
                if (subAreaSpinner.getSelectedItemPosition() == Spinner.INVALID_POSITION) {
                    return false;
                }
                if (zoneSpinner.getSelectedItemPosition() == Spinner.INVALID_POSITION) {
                    return false;
                }
                break;

            default:
                return false;
        }
        return true;
    }

    /**
     * If the fragment has no activity the call throws, and any exception is printed rather than
     * passed on.
     */
    public void getActionBarCompat()
    {
        try
        {
            getActivity().runOnUiThread(new WeatherSelectionRestorer(this));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Restores the saved spinner selections when the stored version code matches and the data
     * is ready.
     */
    public void refreshIfLoaded()
    {
        // Restores the saved positions only when they were saved under the current app version
        // code and the zone data is ready, since positions from another data set could point at
        // different rows.
        if((DialogUtils.getVersionCode(getActivity()) == preferences.getVersionCode()) && dataReady)
        {
            try
            {
                getActivity().runOnUiThread(new RestoreSpinnerSelectionRunnable(this));
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves currently selected position of High Seas Area spinner into preferences as setHighSeasAreaPosition.
     */
    public void saveAreaSelection()
    {
        try
        {
            // Called from buildRequestArea for the high seas type; the stored value can be
            // INVALID_POSITION, which is -1, when nothing is selected.
            preferences.setHighSeasAreaPosition(areaSpinner.getSelectedItemPosition());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Saves currently selected position of offshore area/subarea/zone spinner into preferences
     * as setOffshoreAreaPosition, setOffshoreSubareaPosition, and setOffshoreZonePosition
     * respectively. Note that by convention all other marine zone spinners are considered to be
     * offshore as well.
     */
    public void saveLocaleSelection()
    {
        try
        {
            // All three positions are stored together, including -1 for any spinner with no
            // selection.
            preferences.setOffshoreAreaPosition(areaSpinner.getSelectedItemPosition());
            preferences.setOffshoreSubareaPosition(subAreaSpinner.getSelectedItemPosition());
            preferences.setOffshoreZonePosition(zoneSpinner.getSelectedItemPosition());
            // The version code goes with the positions, so refreshIfLoaded ignores positions saved
            // under another version.
            preferences.setVersionCode(DialogUtils.getVersionCode(getActivity()));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnected() {
        // Once bound, the client is asked for sending status and system info, and location updates
        // start without a button press.
        locationManager.requestSendingStatus();
        locationManager.requestSystemInfo();
        locationManager.startLocating(true);
    }

    @Override
    public void onChannelSelected(ConnectionMode channel) {
        // Also called by the channel picker. AsyncTask.execute must be called on the main thread.
        new SendRequestTask().execute(channel);
    }

    /**
     * Each code equals a position in the type spinner, so the order of the type string array must
     * follow these codes.
     */
    enum MarineSource
    {
        NDBC_BUOY(0),
        HIGH_SEAS_MARINE(1),
        OFFSHORE_MARINE(2),
        NDBC_NWS(3),
        CANADA_MARINE(4);

        private int code;

        MarineSource(int codeVal){ this.code = codeVal; }

        /**
         * Returns null for any code outside 0 to 4.
         */
        @Nullable
        public static MarineSource fromCode(int codeVal)
        {
            switch (codeVal)
            {
                case 0:
                    return NDBC_BUOY;

                case 1:
                    return HIGH_SEAS_MARINE;

                case 2:
                    return OFFSHORE_MARINE;

                case 3:
                    return NDBC_NWS;

                case 4:
                    return CANADA_MARINE;

                default:
                    return null;
            }
        }

        public int getCode(){return code;}

    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> cursorLoader, Cursor cursor) {
        // The switch compares cursorLoader.getId() with the loader IDs. A new area cursor passes null
        // to the sub area and zone adapters, and a new sub area cursor passes null to the zone
        // adapter, so no list stays from an earlier parent selection.
        switch (cursorLoader.getId()) {
            case AREA_LOADER_ID:
            case NDBC_NWS_AREA_LOADER_ID:
                // NDBC NWS areas share the offshore area adapter, so both IDs are handled alike.
                areaAdapter.swapCursor(cursor);
                subAreaAdapter.swapCursor(null);
                zoneAdapter.swapCursor(null);
                break;
            case SUBAREA_LOADER_ID:
                subAreaAdapter.swapCursor(cursor);
                zoneAdapter.swapCursor(null);
                break;
            case ZONE_LOADER_ID:
            case NDBC_NWS_ZONE_LOADER_ID:
                zoneAdapter.swapCursor(cursor);
                break;
            case CANADA_AREA_LOADER_ID:
                areaAdapter.swapCursor(cursor);
                subAreaAdapter.swapCursor(null);
                zoneAdapter.swapCursor(null);
                break;
            case CANADA_ZONE_LOADER_ID:
                zoneAdapter.swapCursor(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(@NonNull androidx.loader.content.Loader<Cursor> cursorLoader) {
        // The loader is about to close its cursor, so each adapter that may show it, or a list
        // picked from it, drops its cursor.
        switch (cursorLoader.getId()) {
            case AREA_LOADER_ID:
            case NDBC_NWS_AREA_LOADER_ID:
                areaAdapter.swapCursor(null);
                subAreaAdapter.swapCursor(null);
                zoneAdapter.swapCursor(null);
                break;
            case SUBAREA_LOADER_ID:
                subAreaAdapter.swapCursor(null);
                zoneAdapter.swapCursor(null);
                break;
            case ZONE_LOADER_ID:
            case NDBC_NWS_ZONE_LOADER_ID:
                zoneAdapter.swapCursor(null);
                break;
            case CANADA_AREA_LOADER_ID:
                areaAdapter.swapCursor(null);
                subAreaAdapter.swapCursor(null);
                zoneAdapter.swapCursor(null);
                break;
            case CANADA_ZONE_LOADER_ID:
                zoneAdapter.swapCursor(null);
                break;
        }
    }

    /**
     * Responds to gpsDialog clicks for triggering the device settings or cancelling location
     * retrieval.
     * @param dialogInterface Interface of given dialog
     * @param i Button clicked
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        // Only buttons of the location settings prompt are handled; clicks from other dialogs are
        // ignored.
        if(dialogInterface == gpsDialog.getDialog()) {
            switch (i) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Opens the system location source settings so the user can turn location on.
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    getActivity().startActivity(intent);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                // The negative button and any other button stop location updates.
                default:
                    // Cancel gps listeners.
                    if (locationManager!=null)
                        locationManager.stopLocationUpdates();

                    break;
            }
        }
    }

    /**
     * Parses the pending forecast zone files, then restarts the area loader and deletes the
     * parsed files.
     */
    private class ParseCacheTask extends AsyncTask<ArrayList<String>, Void, Void>
    {

        @Override
        protected  Void doInBackground(ArrayList<String>... params) {
            // Only the first argument is read; each file in it is parsed in list order on the
            // background thread.
            ArrayList<String> files = params[0];
            if (files != null && files.size() > 0) {
                for (String filename : files) {
                    ForecastZoneUpdater.parseForecastZones(getActivity(), filename);
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute()
        {
            // Parsing cannot be cancelled, and show is skipped if the shared dialog is already on
            // screen.
            if (progressDialog == null)
            {
                progressDialog = new ProgressDialog(getActivity());
            }

            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.progressDialog_weather_newRequest_parsing));
            progressDialog.setIndeterminate(true);
            if (!progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Set before the restart so that onCreateLoader returns a real loader instead of null.
            dataReady = true;
            if (activity != null && !isDetached()) {
                    // Uses the activity kept in onAttach. The restart is skipped when the fragment
                    // is detached or destroyed.
                    androidx.loader.app.LoaderManager.getInstance((BaseActivity) activity).restartLoader(AREA_LOADER_ID, null, WeatherNewRequestFragment.this);
                }
                // The three fixed zone files are deleted by name, whichever files were in the
                // list; the delete results are not checked.
                File weatherFile = new File(AppConstants.ODK_UPDATE_DIR_PATH, "Weather_NOAA_ForecastZones.csv");
                File weatherNdbcFile = new File(AppConstants.ODK_UPDATE_DIR_PATH, "Weather_NDBC_NWS.csv");
                File weatherCanadaFile = new File(AppConstants.ODK_UPDATE_DIR_PATH, "Weather_Canada_ForecastZones.csv");

                weatherFile.delete();
                weatherNdbcFile.delete();
                weatherCanadaFile.delete();

                // The progress dialog is dismissed even when the loader restart was skipped.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
        }
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the fragment; every
     * post, postDelayed and removeCallbacks here goes through it.
     */
    Handler handler = new Handler();
    /**
     * One shared instance, because removeCallbacks matches runnables by identity; a new instance
     * would leave the posted one in the queue.
     */
    final Runnable locationTimeoutTask = new WeatherLocationPoller(this);

    @Override
    public void onThoriumStatusReport(int status, int rssi, int thoriumId,
                               BluetoothDevice device) {
        // Only status 0 counts as satellite available. This flag gates strategy 0 in
        // SendRequestTask.
        satelliteAvailable = status == 0;
        // Each status report schedules a SendingStatusRefresher after 2 * 60 * 1000 = 120000 ms,
        // that is two minutes.
        handler.postDelayed(new SendingStatusRefresher(this), 2 * 60 * 1000);
    }

    /**
     * Shows the progress dialog, reads the form on the UI thread in onPreExecute, builds and sends
     * the message in doInBackground, and reports the outcome in onPostExecute.
     */
    class SendRequestTask extends AsyncTask<ConnectionMode, Void, Boolean> {

        final WeatherNewRequestFragment owner = WeatherNewRequestFragment.this;

        /**
         * Form values read in onPreExecute so that doInBackground can use them off the UI thread.
         */
        private int typeIndex;
        private String latText;
        private String lonText;
        private int latHemisphere;
        private int lonHemisphere;
        private int areaIndex;
        private long zoneId;

        private SendRequestTask() {}

        @Override
        protected Boolean doInBackground(ConnectionMode... args) {

            // A new client ID is taken on every run, whether or not the request is sent.
            requestId = DialogUtils.incrementClientId(getActivity());
            Date date = new Date();
            // Falls back to SATELLITE when no channel is passed.
            ConnectionMode channel = (args != null && args.length > 0) ? args[0] : ConnectionMode.SATELLITE;
            if (sendingStrategy == 0) {
                weatherType = "satellite";
            } else if (sendingStrategy == 1) {
                weatherType = "cellular";
            } else if (sendingStrategy == 2) {
                weatherType = "internet";
            }

            WeatherMessage wMessage = new WeatherMessage();
            wMessage.setId(requestId);

            wMessage.setConnectionMode(channel);

            // The type label comes from the same array as the type spinner, so typeIndex names the
            // type the user chose.
            String[] text = getActivity().getResources().getStringArray(R.array.array_weather_newRequest_type);
            String type = text[typeIndex];
            // Starts from an empty location text; buildRequestArea also fills the zone, type or
            // coordinates on wMessage.
            String location = buildRequestArea(MarineSource.fromCode(typeIndex), wMessage, "");

            AppLogger.debug(TAG , "mSendingStrategy is " + sendingStrategy  + ". mWeatherType is " + weatherType);

            // The record is built before the availability check because both branches need it: it
            // is stored here, or handed to the prompt's yes listener.
            WeatherRecord record = new WeatherRecord(type, date, location, requestId, null, channel);
            // Each strategy position has its own availability check. Satellite relies on the flag
            // from onThoriumStatusReport, cellular on the state from onNetworkStateChanged, and
            // internet on a live NetworkUtils check. The record is inserted and the request sent
            // only when that check passes.
            if (sendingStrategy == 0 && satelliteAvailable
                    || sendingStrategy == 1 && networkStatus == NetworkStatus.NetworkState.NETWORK_AVAILABLE
                    || sendingStrategy == 2 && NetworkUtils.isNetworkAvailable(activity)) {
                // The record is stored before the send, so onRequestUpdated finds a row to update
                // by client ID.
                WeatherDb.insertWeather(getActivity(), record);
                apid = "null" ;
                AppLogger.debug(TAG , "weatherfragment apid  " + apid);
                sendResult = locationManager.sendWeatherRequest(requestId, wMessage, sendingStrategy,apid);
                // Marks that a send was attempted so that onPostExecute can report a false result.
                requestPending = true;
            }
            else {
                String warning;
                // Strategy 2, or any position other than 0 and 1, gets the internet warning.
                if(sendingStrategy == 0) {
                    AppLogger.debug(TAG, "Satellite connection not available");
                    warning = getString(R.string.weather_satellite_strategy_not_available);
                }
                else if(sendingStrategy == 1) {
                    AppLogger.debug(TAG, "GPRS connection not available");
                    warning = getString(R.string.weather_cellular_strategy_not_available);
                }
                else{
                    AppLogger.debug(TAG, "Internet connection not available");
                    warning = getString(R.string.weather_internet_strategy_not_available);
                }

                // The prompt is built on the background thread but shown through runOnUiThread;
                // Yes hands the record and message to WeatherRequestClickListener, No goes to
                // CancelClickListener2.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.weather_strategy_dialog_title));
                builder.setMessage(warning).setCancelable(false)
                        .setPositiveButton(getString(R.string.yes), new WeatherRequestClickListener(this, record, wMessage))
                        .setNegativeButton(getString(R.string.no), new CancelClickListener2(this));

                getActivity().runOnUiThread(new ShowDialogRunnable(this, builder));

                AppLogger.debug(TAG, "status is " + sendResult);
            }

            return sendResult;
        }

        @Override
        protected void onPreExecute() {
            if(progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
            }
            // Sending cannot be cancelled from the dialog.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.progressDialog_weather_newRequest_sendingRequest));
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            
            
            // Reads every input while on the UI thread, before doInBackground starts.
            typeIndex = typeSpinner.getSelectedItemPosition();
            latText = latitudeField.getText().toString();
            lonText = longitudeField.getText().toString();
            latHemisphere = latSpinner.getSelectedItemPosition();
            lonHemisphere = longSpinner.getSelectedItemPosition();
            areaIndex = areaSpinner.getSelectedItemPosition();
            // getSelectedItemId gives the zone cursor's row ID, which buildRequestArea turns into
            // a zone code.
            zoneId = zoneSpinner.getSelectedItemId();
        }

        @Override
        protected void onPostExecute(Boolean queued) {
            // A true result sets queuedRequest, so the next onRequestUpdated shows the
            // queued toast. A false result after a send attempt shows the failure toast and clears
            // requestPending.
            if(queued){
                queuedRequest = true;
            } else if (requestPending) {
                requestPending = false;
                Toast.makeText(getActivity(), R.string.weather_submitfail, Toast.LENGTH_LONG).show();
                // Only the failure path dismisses the dialog here; on success it stays up until
                // onRequestUpdated dismisses it.
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        }
        
        /**
         * Returns the location text for the record. The message also gets its zone code or
         * coordinates and a type number: 1 high seas, 0 offshore, 4 NDBC NWS, 5 Canada, 3
         * coordinates. Example: latitude "45.5" with hemisphere 1 and longitude "70.25" with
         * hemisphere 0 give coordinates -45.5 and 70.25 and the text "45.5S, 70.25E".
         */
        private String buildRequestArea(
                MarineSource source,
                WeatherMessage message,
                String location) {

            String result = location;

            switch (source) {
                case HIGH_SEAS_MARINE:
                    // The area spinner position indexes the high seas code array directly.
                    result = areaCodes[areaIndex];
                    message.setZone(result);
                    message.setType(1);
                    // Zone types save their positions so refreshIfLoaded can restore them next
                    // time.
                    saveAreaSelection();
                    break;
                case OFFSHORE_MARINE:
                    result = WeatherDb.getZoneCode(getActivity(),zoneId);
                    message.setZone(result);
                    message.setType(0);
                    saveLocaleSelection();
                    break;
                case NDBC_NWS:
                    result = WeatherDb.getZoneCode(getActivity(),zoneId);
                    message.setZone(result);
                    message.setType(4);
                    saveLocaleSelection();
                    break;
                case CANADA_MARINE:
                    // Reads the zone spinner's selected row ID at this point instead of the value
                    // taken in onPreExecute.
                    result = WeatherDb.getZoneCode(getActivity(), zoneSpinner.getSelectedItemId());
                    message.setZone(result);
                    message.setType(5);
                    saveLocaleSelection();
                    break;
                case NDBC_BUOY:
                    // When the text is blank the value stays 9.99999999E8 and is still negated for
                    // the south hemisphere.
                    double latitude = 9.99999999E8;
                    String latText = this.latText;
                    if (latText != null && latText.length() != 0)
                        latitude = Location.convert(latText);
                    if (latHemisphere == 1) {
                        latitude = -latitude;
                        latText += "S";
                    } else {
                        latText += "N";
                    }
                    // Same rule as latitude: blank text keeps 9.99999999E8, and hemisphere 1
                    // negates the value and adds "W".
                    double longitude = 9.99999999E8;
                    String longText = lonText;
                    if (longText != null && longText.length() != 0)
                        longitude = Location.convert(longText);
                    if (lonHemisphere == 1) {
                        longitude = -longitude;
                        longText += "W";
                    } else {
                        longText += "E";
                    }
                    message.setCoordinates(latitude, longitude);
                    message.setType(3);
                    result = latText + ", " + longText;
                    break;

            }
            return result;
        }    
    }

    /**
     * This screen takes no action on these service callbacks; their bodies are empty.
     */
    @Override
    public void onBundleEvent(int status, int thoriumId,
                                   Bundle data) {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onDeviceEvent(int event, BluetoothDevice device) {
    }

    @Override
    public void onThoriumError(int code, String message) {
    }

    @Override
    public void onChannelCounters(ChannelCounters counters) {
    }

    @Override
    public void onRequestUpdated(long clientId, long cmId, int status, int code,
                                           String message, int type) {
        // Request status 1 is stored as status 102; any other status is stored as 101.
        int newStatus = status == 1
                ? 102
                : 101;

        // The database is updated before the activity check, through the application context, so
        // the status is saved even when the fragment has no activity.
        if (appContext != null)
            WeatherDb.updateWeatherStatus(
                    appContext,
                    clientId,
                    cmId,
                    newStatus,
                    null);

        Activity activity = getActivity();

        // Without an attached activity there is no screen to finish or dialog to show.
        if (activity == null || !isAdded()) {
            return;
        }

        AppLogger.error(TAG,Boolean.toString(resumed));

        // While resumed, ExitActivityFragment may show instead of finishing; if it reports nothing
        // shown, or the screen is paused, the activity finishes at once.
        if (resumed) {

            if (ExitActivityFragment.newInstance().showIfNeeded(getActivity(), getFragmentManager(), "wait")) {

            } else {
                activity.finish();
            }

        } else {
            activity.finish(); // Just finish the activity.
        }

        // Dismisses the sending dialog left up by SendRequestTask after a successful send.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        // The queued toast is shown once per successful send, then the flag is cleared.
        if(queuedRequest) {
            Toast.makeText(activity, R.string.weather_queue, Toast.LENGTH_SHORT).show();
            queuedRequest = false;
        }

        // The failure dialog appears only for status 2 with type 6, and never
        // when message equals the "Eform size over 2kb" text. The message argument is
        // used as the dialog message.
        if (status == 2) {

            if ("Eform size over 2kb".equals(message)) {

            } else {

                if (type == 6) {

                    if (getActivity() != null) {
                        // No sends the dialog to CancelClickListener; Yes hands cmId and clientId
                        // to DeleteRequestListener.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.form_submission_failure_dialog_title);

                        builder.setMessage(message)
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setNegativeButton(R.string.form_submission_failure_dialog_negative, new CancelClickListener(this))
                                .setPositiveButton(R.string.form_submission_failure_dialog_positive,
                                        new DeleteRequestListener(
                                            this,
                                            cmId,
                                            clientId));
                        AlertDialog alertDialog = builder.create();

                        // The activity was asked to finish above, so show may throw; any exception
                        // drops the dialog without a report.
                        try {
                            alertDialog.show();
                        } catch (Exception e) {
                            // Do nothing.
                        }
                    }
                }
            }
        }
    }



    @Override
    public void onNetworkStateChanged(NetworkStatus.NetworkState networkState) {
        // Stored for the cellular availability check in SendRequestTask.
        this.networkStatus = networkState;

        // When the network is not activated and the fragment is attached, StrategySpinnerLoader
        // runs on the UI thread.
        if(networkState == NetworkStatus.NetworkState.NOT_ACTIVATED) {
            if(isAdded()) {
                getActivity().runOnUiThread(new StrategySpinnerLoader(this));
            }
        }

        // Every state report schedules a WeatherRequestRunnable after 20 * 1000 = 20000 ms,
        // whether or not the fragment is attached.
        handler.postDelayed(new WeatherRequestRunnable(this), 20 * 1000);
    }

    /**
     * Location fixes sent through this callback are not used here; the body is empty.
     */
    @Override
    public void onLocationUpdate( boolean dataAvail, String lat,
            String lon, int heading, float speed, Date date,
            int rssi, boolean systemDateCorrect) {
    }
}
