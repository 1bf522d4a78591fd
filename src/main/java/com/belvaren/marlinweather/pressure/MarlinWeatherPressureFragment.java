/*
 * Shows a pressure forecast grid for the vessel's area, places a rotated ship arrow at the
 * vessel's position on it, and draws typhoon alert tracks on a container laid over the grid.
 * onCreateView fills the grid with a 4 by 4 placeholder block around the last known position and
 * starts the reports loader. Each finished report load rebuilds the grid adapter and repositions
 * the ship, and only then restarts the alerts loader, because drawing the alerts needs the first
 * report's corner and scale. Report and alert coordinates are integers in ten-thousandths of a
 * degree, stored as binary strings, and both ship and typhoon positions are mapped to pixels from
 * that corner across a span of four cells. Location updates and GPS fields are handed to the UI
 * thread through runnables.
 */
package com.belvaren.marlinweather.pressure;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NavUtils;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.belvaren.cmdb.MarlinContract;
import com.belvaren.log.AppLogger;
import com.belvaren.marlinweather.CoordinateFormatter;
import com.belvaren.marlinweather.ReportControl;
import com.belvaren.marlinweather.model.ForecastPoint;
import com.belvaren.marlinweather.model.WeatherAlert;
import com.belvaren.marlinweather.ui.WeatherDetailFragment;
import com.belvaren.settings.UserSettings;
import com.belvaren.ui.fragment.BeaconInfoDialogFragment;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.DialogUtils;
import com.belvaren.util.FormatUtils;
import com.belvaren.util.LineView;
import com.belvaren.util.LocationHelper;
import com.belvaren_marlin.R;
import com.github.clans.fab.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MarlinWeatherPressureFragment extends WeatherDetailFragment
        implements LoaderManager.LoaderCallbacks<Cursor> , AdapterView.OnItemClickListener, ReportControl {

    static final String TAG = "MarlinWeatherPressureFragment";

    /**
     * Distinct ids let onCreateLoader and onLoadFinished tell the reports query from the alerts
     * query.
     */
    private static final int REPORTS_LOADER_ID = 311;
    private static final int ALERTS_LOADER_ID = 321;
    private TextView dayText;
    private TextView hourText;
    private ImageView shipView;
    /**
     * Degrees per grid cell, indexed by a report's binary resolution code; "0111" (7) picks 1.0,
     * so the four-cell span used for placement covers 4 degrees. There are twelve entries, so a
     * code of 12 or more throws inside the placement try blocks and is only logged.
     */
    double[] scaleSteps = {0.01, 0.03, 0.05, 0.1, 0.125, 0.25, 0.5, 1., 1.5, 2.5, 5., 10.};
    private LocationHelper locationHelper;
    /**
     * Vessel position used to place the ship. Stored vessel coordinates are used as read, while a
     * GPS fix is shifted so latitude becomes 90 plus the reading and a negative longitude becomes
     * 360 plus it; 0.0 for both makes refreshGrid skip placement.
     */
    double latitude = 0.0;
    double longitude = 0.0;

    StyleableTextView gpsDateText;
    StyleableTextView gpsTimeText;
    StyleableTextView latText;
    StyleableTextView longText;
    StyleableTextView sogText;
    StyleableTextView cogText;

    Context context;
    GridView wavesGridView;
    /**
     * Rows of the latest reports result, or the 16 placeholder points; element 0 supplies the
     * corner and resolution for every placement.
     */
    List<ForecastPoint> reports;
    List<WeatherAlert> alerts;
    /**
     * Recomputed from the first report's resolution each time the ship or a typhoon track is
     * placed.
     */
    double scale;
    /**
     * Course in degrees read from preferences when the view is created; the ship arrow bitmap is
     * rotated by it.
     */
    float courseDegrees;
    boolean firstLoad = true;
    /**
     * True while reports holds the placeholder block; it makes coordinate parsing use radix 10 and
     * moves the corner latitude up by 4.
     */
    boolean placeholderGrid;
    private RelativeLayout typhoonContainer;
    /**
     * Reused for every alert: cleared and refilled with that alert's three points before each
     * drawTyphoonTrack call, which reads them before the next alert clears them.
     */
    ArrayList<Double> trackLatitudes;
    ArrayList<Double> trackLongitudes;
    /**
     * Coordinate format code read once in onCreate; because the instance is retained across
     * configuration changes, it only changes when a new fragment instance is created.
     */
    private int unitSystem;
    private View rootView;

    /**
     * Hands the not-available display to the UI thread, and does nothing when the fragment is
     * detached and getActivity() is null.
     */
    private void showNoLocation() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new NotAvailableRunnable(this));
        }
    }
    /**
     * Appends 16 identical points at a corner two degrees below and one degree west of the rounded
     * position, with resolution "0111" (1 degree per cell). Example: latitude 35.6 and longitude
     * 139.7 give 34 and 139, stored as the decimal strings "340000" and "1390000". Nothing is
     * cleared first, so the list must already be empty to end up holding only these 16 points.
     */
    private void addPlaceholderReports() {
        // Set here so refreshGrid and drawTyphoonTrack parse these decimal strings with radix 10.
        placeholderGrid = true;
        int lat = (int) Math.round(latitude) - 2;
        int lon = (int) Math.round(longitude) -1;
        for (int i=0; i<4 * 4; i++) {
            ForecastPoint point = new ForecastPoint();
            point.setLat(lat * 10000 + "");
            point.setLon(lon * 10000 + "");
            point.setResolution("0111");

            reports.add(point);
        }
    }

    /**
     * Place the ship very close to actual Lat Lon
     */
    final void refreshGrid() {
        // Placement is skipped while both coordinates are still 0.0, their value before any
        // position has been read.
        if(latitude != 0.0 || longitude != 0.0) {
            double lat = 0.;
            double lon = 0.;
            try {
                // Measured sizes stay zero until the grid has gone through layout; every offset
                // below is then reduced to the half-bitmap correction.
                float w = wavesGridView.getMeasuredWidth();
                float h = wavesGridView.getMeasuredHeight();
                try {
                    // Report coordinates are tried as binary strings first, while placeholder
                    // coordinates are read as decimal, which is the form addPlaceholderReports
                    // writes; on NumberFormatException the strings are read as decimal. Either
                    // way the integer is in ten-thousandths of a degree, so 355000 becomes 35.5.
                    lat = Integer.parseInt(reports.get(0).getLat(), placeholderGrid ? 10 : 2) / 10000.0;
                    lon = Integer.parseInt(reports.get(0).getLon(), placeholderGrid ? 10 : 2) / 10000.0;
                }
                catch (NumberFormatException e) {
                    lat = Integer.parseInt(reports.get(0).getLat(), 10) / 10000.0;
                    lon = Integer.parseInt(reports.get(0).getLon(), 10) / 10000.0;
                }
                // PressureGridAdapter shows the placeholder rows from 4 degrees above its corner.
                if (placeholderGrid)
                    lat += 4;
                // Resolution is a binary index into scaleSteps; for example "0101" is 5, which
                // gives 0.25 degrees per cell and a 1-degree span.
                scale = scaleSteps[Integer.valueOf(reports.get(0).getResolution(), 2)];
                // The grid is four cells across and four down, so its span in degrees is four
                // times the cell size; the ship's distance from the corner is divided by this span
                // to get a fraction of the grid's width or height.
                double latLimit = scale * 4;
                double lonLimit = scale * 4;
                Bitmap bitmapToRotate = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_direction_arrow);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Example: corner longitude 139.0, ship at 140.0, a 4-degree span and a width of
                // 400 px give 100 px, minus half the arrow width so the arrow's centre lands on
                // the position.
                int left = (int) ((longitude - lon) / lonLimit * w - bitmapToRotate.getWidth() / 2);
                // When the two longitudes are more than 180 apart, each value above 180 is folded
                // to 360 minus it and the two are added; a ship at 359 with the corner at 1 gives
                // 1 + 1 = 2 degrees, half of a 4-degree span.
                if (Math.abs(longitude - lon) > 180.) {
                    left = (int) ((((longitude > 180.) ? 360. - longitude : longitude) + ((lon > 180.) ? 360. - lon : lon)) / lonLimit * w - bitmapToRotate.getWidth() / 2);
                }
                // The vertical offset runs down from the top edge latitude. With the placeholder
                // block for latitude 35.6, the corner is 34, raised to 38 above, so top is (38 -
                // 35.6) / 4 = 0.6 of the height, minus half the arrow height.
                int top = (int) ((lat - latitude) / latLimit * h - bitmapToRotate.getHeight() / 2);
                lp.setMargins(Math.abs(left), top, 0, 0);
                shipView.setVisibility(View.VISIBLE);
                shipView.setLayoutParams(lp);
                // The arrow is decoded fresh on each call and rotated by the stored course;
                // createBitmap with filtering set to true smooths the rotated result.
                Matrix matrix = new Matrix();
                // rotate the Bitmap
                matrix.postRotate(courseDegrees);
                AppLogger.debug(TAG, "course degree is " + courseDegrees);
                // recreate the new Bitmap
                Bitmap resizedBitmap = Bitmap.createBitmap(bitmapToRotate, 0, 0,
                        bitmapToRotate.getWidth(), bitmapToRotate.getHeight(), matrix, true);
                shipView.setImageBitmap(resizedBitmap);
            } catch (Exception e) {
                // Any failure during placement, such as an empty report list or an unknown
                // resolution code, is only logged, and the ship view keeps its previous position
                // and image.
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Maps the settings speed unit code to its label: 1 is mph, 2 is knots, 3 is km/h and 4 is
     * nmi/h; any other code keeps the knots default.
     */
    private String getWindSpeedUnit() {
        UserSettings settings = UserSettings.getInstance(getActivity());
        String windSpeedValueText	= getString(R.string.knots);
        int windSpeedValue = settings.getSpeedUnit();
        switch (windSpeedValue){
            case 1 :
                windSpeedValueText = getString(R.string.mph);
                break;
            case 2 :
                windSpeedValueText = getString(R.string.knots);
                break;
            case 3 :
                windSpeedValueText = getString(R.string.kmh_unit);
                break;
            case 4 :
                windSpeedValueText = getString(R.string.nmih_unit);
                break;
        }
        return windSpeedValueText;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        setHasOptionsMenu(true);
        // Retaining the instance keeps these fields and the loaders across configuration changes,
        // so onCreate runs once while onCreateView runs again for each new view.
        setRetainInstance(true);
        locationHelper = new LocationHelper(getActivity());
        unitSystem = UserSettings.getInstance(getActivity()).getLocationMode();
    }

    /**
     * init loaders and prepare views
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Both loaders query their whole table with no projection, selection or sort order, so
        // rows arrive in the provider's default order; any other id yields no loader.
        if (id == REPORTS_LOADER_ID) {
            return new CursorLoader(getActivity(), MarlinContract.MarlinWeatherReport.CONTENT_URI, null, null, null, null);
        }
        else if (id == ALERTS_LOADER_ID) {
            return new CursorLoader(getActivity(), MarlinContract.WeatherAlert.CONTENT_URI, null, null, null, null);
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        context = getActivity();
        // A compact screen in landscape gets the small-screen layout; the code after this looks up
        // the same view ids in either layout.
        int orientation = this.getContext().getResources().getConfiguration()
                .orientation;
        final boolean compactScreen = CoordinateFormatter.isCompactScreen(context);
        // Inflate the layout for this fragment
        if (compactScreen && orientation == Configuration.ORIENTATION_LANDSCAPE)
            rootView = inflater.inflate(R.layout.fragment_marlin_pressure_small_screens, container, false);
        else
            rootView = inflater.inflate(R.layout.fragment_marlin_pressure, container, false);

        // The course for the ship arrow is read from the inherited preferences once per view
        // creation.
        courseDegrees = preferences.getVesselCourse();

        shipView = (ImageView) rootView.findViewById(R.id.ship);
        dayText = (TextView) rootView.findViewById(R.id.txt_title_date_time_day);
        hourText = (TextView) rootView.findViewById(R.id.txt_title_date_time_hour);
        typhoonContainer = (RelativeLayout) rootView.findViewById(R.id.typhoon_container);
        trackLatitudes = new ArrayList<>();
        trackLongitudes = new ArrayList<>();

        TextView textView = (TextView) rootView.findViewById(R.id.windspeed);
        // The label text is coloured blue and the unit plus Beaufort text white; the white span
        // starts after the separating space, so that space takes neither colour.
        SpannableStringBuilder spb = new SpannableStringBuilder();
        spb.append(getString(R.string.wind_speed_label));
        final ForegroundColorSpan fcsBlue = new ForegroundColorSpan(getResources().getColor(R.color.marlin_text_blue));
        spb.setSpan(fcsBlue, 0, spb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spb.append(" ");
        int whiteStart = spb.length();
        spb.append(getWindSpeedUnit());
        spb.append(" ");
        spb.append(getString(R.string.beaufort));
        final ForegroundColorSpan fcsWhite = new ForegroundColorSpan(Color.WHITE);
        spb.setSpan(fcsWhite, whiteStart, spb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spb);
        wavesGridView = (GridView) rootView.findViewById(R.id.wavesGridView);
        wavesGridView.setOnItemClickListener(this);
        // The report and alert lists are created here, so they exist only after the first
        // onCreateView; the loaders started below fill them.
        reports = new ArrayList<>();
        alerts = new ArrayList<>();
        // Each GPS text view is kept in this class's own field and is also assigned to the
        // matching inherited field.
        gpsDateText = dateView = (StyleableTextView) rootView.findViewById(R.id.txt_home_gpsDate);
        gpsTimeText = timeView = (StyleableTextView) rootView.findViewById(R.id.txt_home_gpsTime);
        latText = latView = (StyleableTextView) rootView.findViewById(R.id.txt_home_lat);
        longText = longView = (StyleableTextView) rootView.findViewById(R.id.txt_home_long);
        sogText = speedView = (StyleableTextView) rootView.findViewById(R.id.txt_home_sog);
        cogText = courseView = (StyleableTextView) rootView.findViewById(R.id.txt_home_cog);
        showStoredValues();
        // Until a report arrives, the header shows the no-report text and the hour is hidden.
        firstLoad = true;
        dayText.setText(R.string.no_weather_report);
        hourText.setVisibility(View.GONE);
        try {
            // Stored vessel coordinates are preferred and used as they are; only when either is
            // missing is the last GPS fix used, shifted into the 0 to 180 latitude and 0 to 360
            // longitude form. For example, a fix at -10, -20 becomes 80, 340.
            String latitudeText = preferences.getVesselLatitude();
            String longitudeText = preferences.getVesselLongitude();
            if (latitudeText != null && longitudeText != null) {
                latitude = Double.parseDouble(latitudeText);
                longitude = Double.parseDouble(longitudeText);
            } else {
                Location gpsLocation = locationHelper.getLastLocation(LocationManager.GPS_PROVIDER);
                latitude = gpsLocation.getLatitude();
                longitude = gpsLocation.getLongitude();
                if (longitude < 0.)
                    longitude = 360. + longitude;
                latitude = 90. + latitude;
            }
        } catch (NullPointerException npe) {
            // A null last location makes the field reads throw NullPointerException, which is only
            // logged; latitude and longitude then keep their previous values, 0.0 on a fresh
            // instance, so refreshGrid skips the ship.
            AppLogger.debug(TAG, "Pressure Zero Case NullPointerException ");
        }
        catch (IllegalStateException ise) {
            AppLogger.debug(TAG, Log.getStackTraceString(ise));
        }
        // The placeholder block gives the grid something to show, and gives placement a corner,
        // before any report has loaded; the adapter is told the rows are placeholders.
        addPlaceholderReports();
        wavesGridView.setAdapter(new PressureGridAdapter(context, reports, true));
        // The delayed post runs the runnable once the grid has had time to be laid out; placement
        // in this class reads the grid's measured size, which is zero before layout.
        wavesGridView.postDelayed(new FragmentRefreshRunnable(this),300L);
        // Destroying the loader before initLoader makes each new view start a fresh query.
        // initLoader alone would reuse a loader kept by the retained instance and deliver its old
        // cursor again.
        LoaderManager.getInstance(this).destroyLoader(REPORTS_LOADER_ID);
        LoaderManager.getInstance(this).initLoader(REPORTS_LOADER_ID, null, this);

        // Only compact screens show the floating button bar, and only there are its listeners
        // wired.
        if (compactScreen) {
            rootView.findViewById(R.id.linear_marlin_modular_ui_buttons).setVisibility(View.VISIBLE);
            resumeReporting();
        }
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Any tap on the grid flips the display-pressure preference and restarts the reports
        // loader; restartLoader drops the previous data, so onLoadFinished builds a new adapter
        // and then reloads the alerts.
        if (parent.getId() == R.id.wavesGridView) {
            if (parent.getId() == R.id.wavesGridView) {
                //first toggle the pressure_mode value
                if (preferences.getDisplayPressureCheck()) {
                    preferences.setDisplayPressureCheck(false);
                    LoaderManager.getInstance(this).restartLoader(REPORTS_LOADER_ID, null, this);
                } else {
                    preferences.setDisplayPressureCheck(true);
                    LoaderManager.getInstance(this).restartLoader(REPORTS_LOADER_ID, null, this);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Home navigates up to the parent activity and is reported as handled; every other item is
        // passed to the base class.
        if (itemId == android.R.id.home)
        {
            NavUtils.navigateUpFromSameTask(getActivity()); // If an Up affordance is specified in the AndroidManifest.xml then use that to navigate up
        }
        else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onResume(){
        super.onResume();
        String placeholderUnavailable = getString(R.string.not_available_long);
        // The GPS fields show the last stored values on every resume, or "not available" for a
        // value not stored yet, until a location update replaces them.
        gpsDateText.setText(store.getGpsDate(placeholderUnavailable));
        gpsTimeText.setText(store.getGpsTime(placeholderUnavailable));
        sogText.setText(store.getSpeedOverGround(placeholderUnavailable));
        cogText.setText(store.getCourseOverGround(placeholderUnavailable));
        longText.setText(store.getLongitude(placeholderUnavailable));
        latText.setText(store.getLatitude(placeholderUnavailable));
    }

    /**
     *  Below methods are part of {@link com.belvaren.marlinweather.ReportControl} interface
     * {@link #pauseReporting()}
     * {@link #resumeReporting()}
     * {@link #stopReporting()}
     */

    @Override
    public void pauseReporting() {
        // Shows the beacon info dialog through DialogUtils under a fixed tag.
        BeaconInfoDialogFragment beaconInfoFragment = BeaconInfoDialogFragment.newInstance(getContext());
        DialogUtils.showDialog(getFragmentManager(), beaconInfoFragment, "BEACON_INFO_FRAGMENT_TAG");
    }

    @Override
    public void resumeReporting() {
        // Wires the two floating buttons in the button bar; rootView must already be inflated, and
        // onCreateView calls this only after inflating and only on compact screens, where the bar
        // is made visible.
        FloatingActionButton onlineButton = (FloatingActionButton) rootView.findViewById(R.id.btn_display_beacon_info);
        onlineButton.setOnClickListener(new ButtonClickListener(this));
        FloatingActionButton modesButton = (FloatingActionButton) rootView.findViewById(R.id.btn_display_modular_content);
        modesButton.setOnClickListener(new MenuClickListener(this));
        modesButton.setLabelText(getString(R.string.marlin_weather_display_scale_button));
    }

    @Override
    public void stopReporting() {
        // Shows the pressure scale dialog through DialogUtils under a fixed tag.
        PressureScaleDialogFragment pressureScale = PressureScaleDialogFragment.newInstance();
        DialogUtils.showDialog(getFragmentManager(), pressureScale, "PRESSURE_SCALE_FRAGMENT_TAG");
    }

    void displayCoordinates(String lat , String lon){
        int posAr = 0;
        // Location format codes 1, 2 and 3 select Location.convert's FORMAT_DEGREES,
        // FORMAT_MINUTES and FORMAT_SECONDS (0, 1, 2); any other code falls back to degrees.
        switch (unitSystem) {
            case 1:
                posAr = 0;
                break;
            case 2:
                posAr = 1;
                break;
            case 3:
                posAr = 2;
                break;
        }
        // Number of fractional digits kept after the dot: 4 for degrees, 3 for minutes and 2 for
        // seconds.
        int DECIMAL_Digits;
        switch(posAr){
            case 2:
                DECIMAL_Digits = 2;
                break;
            case 1:
                DECIMAL_Digits = 3;
                posAr = 1;
                break;
            case 0:
                DECIMAL_Digits = 4;
                posAr = 0;
                break;
            default:
                DECIMAL_Digits = 4;
        }
        if (lat !=null){
            // Location.convert accepts only values from -180 to 180 and otherwise throws
            // IllegalArgumentException; a non-numeric string makes parseDouble throw
            // NumberFormatException. Neither is caught here.
            StringBuilder builder = new StringBuilder(Location.convert(Double.parseDouble(lat), posAr));
            int dotIndex = builder.indexOf(".");
            if (dotIndex != -1) {
                // diff counts the digits after the dot. Extra digits are cut without rounding
                // ("35.123456" in degrees becomes "35.1234"), and short fractions are padded with
                // zeros ("35.5" becomes "35.5000"). A value with no dot, such as whole minutes
                // "35:30", is left as it is.
                int diff = builder.length() - 1 - dotIndex;
                if (diff > DECIMAL_Digits)
                    builder.delete(builder.length() - (diff - DECIMAL_Digits), builder.length());
                else if (diff < DECIMAL_Digits) {
                    for (int j = 0; j < (DECIMAL_Digits - diff); j++)
                        builder.append('0');
                }
            }
            // The sign is dropped and replaced by a hemisphere letter: S for a negative value and
            // N for anything else.
            if (builder.charAt(0) == '-') {
                builder.deleteCharAt(0);
                builder.append(" S");
            } else {
                builder.append(" N");
            }
            // In minute or second format, a single-digit minute gets a leading zero. In "35:5.250
            // N" a '.' sits two places after the colon, so "0" is inserted after the colon, giving
            // "35:05.250 N"; in seconds format a ':' in that place triggers the same insert.
            if (posAr != 0){
                int minute = builder.indexOf(":");
                CharSequence char0 = Character.toString(builder.charAt(minute+2));
                if(char0.equals(".") || char0.equals(":"))
                    builder.insert(
                            minute + 1,
                            "0");
            }
            builder.trimToSize();
            latText.setText(builder.toString());
            builder.setLength(0);
        } else {
            // A null latitude shows the long not-available text.
            latText.setText(getString(R.string.not_available_long));
        }
        // The longitude goes through the same steps as the latitude, with W for a negative value
        // and E otherwise.
        if (lon != null){
            StringBuilder builder = new StringBuilder(Location.convert(Double.parseDouble(lon), posAr));
            int dotIndex = builder.indexOf(".");
            if (dotIndex != -1) {
                int diff = builder.length() - 1 - dotIndex;
                if (diff > DECIMAL_Digits)
                    builder.delete(builder.length() - (diff - DECIMAL_Digits), builder.length());
                else if (diff < DECIMAL_Digits) {
                    for (int j = 0; j < (DECIMAL_Digits - diff); j++)
                        builder.append('0');
                }
            }
            if (builder.charAt(0) == '-') {
                builder.deleteCharAt(0);
                builder.append(" W");
            } else {
                builder.append(" E");
            }
            if (posAr != 0){
                int minute = builder.indexOf(":");
                CharSequence char0 = Character.toString(builder.charAt(minute+2));
                if(char0.equals(".") || char0.equals(":"))
                    builder.insert(
                            minute + 1,
                            "0");
            }
            builder.trimToSize();
            longText.setText(builder.toString());
            builder.setLength(0);
        } else {
            longText.setText(getString(R.string.not_available_long));
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // A reports result rebuilds the report list and the header, repositions the ship, and then
        // restarts the alerts loader. An alerts result redraws every typhoon track against the
        // first report, which is why the alerts are loaded only after the reports.
        if (loader.getId() == REPORTS_LOADER_ID) {
            AppLogger.debug(TAG, "REPORTS_LOADER_ID count is " + data.getCount());
            ForecastPoint forecastPoint = new ForecastPoint();
            reports.clear();
            // Rewinding to before the first row lets the loop read every row, even when the loader
            // delivers again a cursor that has already been read.
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                ForecastPoint report = ForecastPoint.fromCursor(data);
                reports.add(report);
                // After the loop, forecastPoint holds the last row, whose day and hour set the
                // header.
                forecastPoint = report;
            }
            Calendar reportDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            // With no rows, the grid falls back to a new placeholder block around the last GPS
            // fix, as in onCreateView but without reading the stored vessel coordinates.
            if (reports.size() == 0) {
                firstLoad = true;
                dayText.setText(R.string.no_weather_report);
                hourText.setVisibility(View.GONE);
                try {
                    Location gpsLocation = locationHelper.getLastLocation(LocationManager.GPS_PROVIDER);
                    latitude = gpsLocation.getLatitude();
                    longitude = gpsLocation.getLongitude();
                    if (longitude < 0.)
                        longitude = 360. + longitude;
                    latitude = 90. + latitude;
                }
                catch (NullPointerException npe) {
                    // Only a null fix is caught here; the position then keeps its previous values
                    // for the placeholder block.
                    AppLogger.debug(TAG, "Pressure Zero Case NullPointerException ");
                }
                addPlaceholderReports();
                wavesGridView.setAdapter(new PressureGridAdapter(context, reports, true));
                refreshGrid();
            } else {
                // Only the day of month and the hour come from the report; the year, month,
                // minutes and seconds stay those of the current GMT time. The hour pattern prints
                // the hour followed by a literal ":00", for example "14:00".
                reportDate.set(Calendar.DAY_OF_MONTH, forecastPoint.getDay());
                reportDate.set(Calendar.HOUR_OF_DAY, forecastPoint.getHour());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                dayText.setText(sdf.format(reportDate.getTime()));
                sdf = new SimpleDateFormat("HH:'00'", Locale.ENGLISH);
                hourText.setText(sdf.format(reportDate.getTime()));
                hourText.setVisibility(View.VISIBLE);
                AppLogger.debug(TAG, "Resolution " + forecastPoint.getResolution());
                // Real rows carry binary coordinates, so placeholderGrid is cleared before the
                // adapter and refreshGrid read them.
                placeholderGrid = false;
                wavesGridView.setAdapter(new PressureGridAdapter(context, reports, false));
                refreshGrid();
            }
            try {
                // Destroying and re-initialising the alerts loader makes every reports result
                // trigger a fresh alerts query, so the alerts are drawn against the current first
                // report.
                LoaderManager.getInstance(this).destroyLoader(ALERTS_LOADER_ID);
                LoaderManager.getInstance(this).initLoader(ALERTS_LOADER_ID, null, this);
            } catch (NullPointerException ne){
            }
        }
        if (loader.getId() == ALERTS_LOADER_ID) {
            try {
                AppLogger.debug(TAG, "ALERT_LOADER_ID count is " + data.getCount());
                WeatherAlert alert = new WeatherAlert();
                alerts.clear();
                // Earlier typhoon drawings are removed before each redraw, so the container holds
                // only the current alerts.
                typhoonContainer.removeAllViews();
                while (data.moveToNext()) {
                    WeatherAlert _alert = WeatherAlert.fromCursor(data);
                    alerts.add(_alert);
                }
                for (int i = 0; i < alerts.size(); i++) {
                    double latitude = 0.;
                    double longitude = 0.;
                    double latitude1 = 0.;
                    double longitude1 = 0.;
                    double latitude2 = 0.;
                    double longitude2 = 0.;
                    trackLatitudes.clear();
                    trackLongitudes.clear();
                    // Each alert has a current position and two forecast points, all binary
                    // strings in ten-thousandths of a degree; for example, a parsed value of
                    // 355000 is 35.5 degrees.
                    latitude = Integer.parseInt(alerts.get(i).getLat(), 2) / 10000.0;
                    longitude = Integer.parseInt(alerts.get(i).getLon(), 2) / 10000.0;
                    latitude1 = Integer.parseInt(alerts.get(i).getPointOneLat(), 2) / 10000.0;
                    longitude1 = Integer.parseInt(alerts.get(i).getPointOneLon(), 2) / 10000.0;
                    latitude2 = Integer.parseInt(alerts.get(i).getPointTwoLat(), 2) / 10000.0;
                    longitude2 = Integer.parseInt(alerts.get(i).getPointTwoLon(), 2) / 10000.0;
                    // Intensity is a binary count of tenths plus one, capped at 7.2: a value of 50
                    // gives 6.0, and 70 gives 8.0, which is capped. The result scales the typhoon
                    // icon.
                    double typhoon_size = Integer.parseInt(alerts.get(i).getTyphoonIntensity(), 2) / 10.0 + 1;
                    AppLogger.debug(TAG, "drawAlertsShip typhoon intensity " + typhoon_size);
                    if (typhoon_size > 7.2)
                        typhoon_size = 7.2;
                    trackLatitudes.add(latitude);
                    trackLatitudes.add(latitude1);
                    trackLatitudes.add(latitude2);
                    trackLongitudes.add(longitude);
                    trackLongitudes.add(longitude1);
                    trackLongitudes.add(longitude2);
                    // The delta times 0, point one and point two provide the hour labels for the
                    // forecast points. The stored wind direction is doubled to get the arrow's
                    // rotation in degrees, so 45 gives 90.
                    drawTyphoonTrack(trackLatitudes, trackLongitudes, typhoon_size, new int[] {0, alerts.get(i).getPointOneDeltaTime(), alerts.get(i).getPointTwoDeltaTime()}, alerts.get(i).getWindDirection() * 2);
                }
            } catch (Exception e){
                // a malformed alert stops drawing the remaining ones
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.
        switch (loader.getId()) {
            case REPORTS_LOADER_ID:
                break;
            case ALERTS_LOADER_ID:
                break;
        }
    }
    public void showLocationValues(boolean lock, String latitude, String longitude, String gpsDate, String gpsTime,float cogDegrees, int speed) {

        // Hands a snapshot of the location values to the UI thread; the update is dropped when the
        // fragment is detached.
        if (getActivity() != null)
            getActivity().runOnUiThread(new LocationDataUpdater(this, lock, latitude, longitude, gpsDate, gpsTime, speed, cogDegrees));
    }

    public void onLocationReceived(Location location) {
        // A location whose time is 0 or less is treated as no fix and shows the not-available
        // state instead of an update.
        if (location.getTime() > 0) {
            if (getActivity() != null)
                getActivity().runOnUiThread(new LocationUpdateRunnable(this, location));
        }
        else {
            showNoLocation();
        }
    }


    /**
     * Draws the typhoon, its forecast points, the lines between them and their time labels
     */
    @SuppressWarnings("deprecation")
    private void drawTyphoonTrack(List<Double> latitudeList, List<Double> longitudeList, double typhoon_size, int[] forecastPoint, float windDirection) {
        // Drawing happens only when both lists are non-empty and of equal length and a first
        // report exists, since every position is measured from that report's corner; otherwise
        // nothing is drawn.
        if (latitudeList != null && !latitudeList.isEmpty()) {
            if (longitudeList != null && !longitudeList.isEmpty()) {
                if (reports != null && !reports.isEmpty()) {
                    if (reports.get(0) != null) {
                        if (longitudeList.size() == latitudeList.size()) {
                            double lat = 0.;
                            double lon = 0.;
                            try {
                                float w = wavesGridView.getMeasuredWidth();
                                float h = wavesGridView.getMeasuredHeight();
                                try {
                                    // The corner, scale and span are derived as in refreshGrid, so
                                    // the typhoon markers and the ship share one pixel mapping.
                                    lat = Integer.parseInt(reports.get(0).getLat(), placeholderGrid ? 10 : 2) / 10000.0;
                                    lon = Integer.parseInt(reports.get(0).getLon(), placeholderGrid ? 10 : 2) / 10000.0;
                                } catch (NumberFormatException e) {
                                    lat = Integer.parseInt(reports.get(0).getLat(), 10) / 10000.0;
                                    lon = Integer.parseInt(reports.get(0).getLon(), 10) / 10000.0;
                                }
                                if (placeholderGrid)
                                    lat += 4;
                                scale = scaleSteps[Integer.valueOf(reports.get(0).getResolution(), 2)];
                                double latLimit = scale * 4;
                                double lonLimit = scale * 4;
                                // The prev values carry the previous point's icon box, so each
                                // later point can be joined to it by a line.
                                int left = 0;
                                int top = 0;
                                int prevLeft = 0;
                                int prevTop = 0;
                                int prevHeight = 0;
                                int prevWidth = 0;
                                Bitmap bitmap;
                                RelativeLayout.LayoutParams lp;
                                boolean futureTyphoon = false;
                                ArrayList<View> imageViewList = new ArrayList<>();
                                for (int i = 0; i < latitudeList.size(); i++) {
                                    double pointLat = latitudeList.get(i);
                                    double pointLon = longitudeList.get(i);
                                    // Point 0 is the current typhoon, drawn with the icon scaled
                                    // by intensity; later points are forecast positions, drawn
                                    // with the plain circle.
                                    futureTyphoon = i != 0;
                                    if (futureTyphoon)
                                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_future_typhoon_circle);
                                    else
                                        bitmap = FormatUtils.createScaledIconBitmap(R.drawable.icn_typhoon_n, typhoon_size, getResources());
                                    lp = new RelativeLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);
                                    left = (int) ((pointLon - lon) / lonLimit * w - bitmap.getWidth() / 2);
                                    if (Math.abs(pointLon - lon) > 180.) {
                                        left = (int) ((((pointLon > 180.) ? 360. - pointLon : pointLon) + ((lon > 180.) ? 360. - lon : lon)) / lonLimit * w - bitmap.getWidth() / 2);
                                    }
                                    // The mapping is the same as for the ship: a point 1 degree
                                    // below a 38-degree top edge, in a 4-degree span, sits a
                                    // quarter of the way down, minus half the icon height.
                                    top = (int) ((lat - pointLat) / latLimit * h - bitmap.getHeight() / 2);
                                    lp.setMargins(Math.abs(left), top, 0, 0);
                                    if (!futureTyphoon) {
                                        // draw wind direction arrow
                                        Bitmap bm = BitmapFactory.decodeResource(context.getResources(),
                                                R.drawable.typhoon_windarrow);
                                        ImageView imageView = new ImageView(context);
                                        imageView.setImageBitmap(bm);
                                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                RelativeLayout.LayoutParams.WRAP_CONTENT
                                        );
                                        // The arrow pivots at its bottom centre, and that point is
                                        // placed on the typhoon icon's centre, so rotating by
                                        // windDirection swings the arrow around the typhoon.
                                        imageView.setPivotX(bm.getWidth() / 2);
                                        imageView.setPivotY(bm.getHeight());
                                        params.setMargins(
                                                ((bitmap.getWidth() / 2) + left) - (bm.getWidth() / 2),
                                                ((bitmap.getHeight() / 2) + top) - bm.getHeight(),
                                                0, 0);
                                        imageView.setRotation(windDirection);
                                        typhoonContainer.addView(imageView, params);
                                    }
                                    // draw line from last point to this point
                                    if (i != 0) {
                                        // The line view is sized to the box that spans both icons.
                                        // Example: previous icon at left 100 with width 40,
                                        // current icon at left 160 with width 20; since 160 > 100,
                                        // width is 160 + 20 - 100 = 80 from lineLeft 100, and the
                                        // line runs from x 70 (current centre) to x 20 (previous
                                        // centre). When the current icon is at or left of the
                                        // previous one, the box runs from its left edge to the
                                        // previous icon's right edge.
                                        int width = prevLeft + prevWidth - left;
                                        int height = prevTop + prevHeight - top;
                                        int lineLeft;
                                        if (left > prevLeft) {
                                            width = left + bitmap.getWidth() - prevLeft;
                                            lineLeft = prevLeft;
                                        } else {
                                            lineLeft = left;
                                        }
                                        int lineTop;
                                        if (top > prevTop) {
                                            height = top + bitmap.getHeight() - prevTop;
                                            lineTop = prevTop;
                                        } else {
                                            lineTop = top;
                                        }

                                        int startX = ((left + bitmap.getWidth() / 2) - lineLeft);
                                        int startY = ((top + bitmap.getHeight() / 2) - lineTop);
                                        int endX = ((prevLeft + prevWidth / 2) - lineLeft);
                                        int endY = ((prevTop + prevHeight / 2) - lineTop);
                                        LineView lineView = new LineView(context, startX, startY, endX, endY);
                                        RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(
                                                width,height);
                                        lineParams.setMargins(lineLeft, lineTop, 0, 0);
                                        typhoonContainer.addView(lineView, lineParams);

                                        //Add Time label
                                        TextView textView = new TextView(context);
                                        // The label shows the forecast offset in hours, so 12
                                        // gives "+12h"; it is placed 6 dp right of the icon and a
                                        // quarter of the icon height above its top.
                                        textView.setText(String.format(Locale.getDefault(), "+%1$dh", forecastPoint[i]));
                                        textView.setTextColor(getResources().getColor(R.color.waves_tab_text));
                                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSize_verySmall));
                                        Typeface teko = Typeface.createFromAsset(getResources().getAssets(), "fonts/Roboto-Bold.ttf");
                                        textView.setTypeface(teko);
                                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                                        float dp = 6 * getResources().getDisplayMetrics().density;
                                        layoutParams.setMargins((int) (left + bitmap.getWidth() + dp), (int)(top - (bitmap.getHeight() / 4)), 0, 0);
                                        typhoonContainer.addView(textView, layoutParams);
                                    }

                                    prevWidth = bitmap.getWidth();
                                    prevHeight = bitmap.getHeight();
                                    ImageView imageView = new ImageView(context);
                                    imageViewList.add(imageView);
                                    imageView.setImageBitmap(bitmap);
                                    typhoonContainer.addView(imageView, lp);
                                    prevLeft = left;
                                    prevTop = top;
                                }

                                // Lines, arrows and labels added in later iterations would cover
                                // earlier icons, so all icons are raised once the loop ends, and
                                // each one gets a click listener.
                                for (View imageView : imageViewList) {
                                    imageView.bringToFront();
                                    imageView.setOnClickListener(new PressureModeClickListener(this));
                                }
                                // Layout and redraw are requested once, after every view has been
                                // added.
                                typhoonContainer.requestLayout();
                                typhoonContainer.invalidate();
                            } catch (Exception e) {
                                // A failure is only logged; views already added to the container
                                // before it stay in place.
                                AppLogger.debug(TAG, Log.getStackTraceString(e));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws one white line between two points given in its own coordinates. The one-argument
     * constructor sets a 4 px fill stroke and leaves the endpoints at 0. The five-argument
     * constructor sets the endpoints and the colour only, so the stroke keeps Paint's default
     * width.
     */
    public class DrawView extends View {
        Paint paint = new Paint();
        int startX;
        int startY;
        int endX;
        int endY;

        public DrawView(Context context) {
            super(context);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(4);
        }

        @Override
        public void onDraw(Canvas canvas) {
            canvas.drawLine(startX, startY, endX, endY, paint);
        }

        public DrawView(Context context, int startX, int startY, int endX, int endY) {
            super(context);
            this.startX = startX;
            this.startY = startY;
            this.endX = endX;
            this.endY = endY;
            paint.setColor(Color.WHITE);
        }
    }

}
