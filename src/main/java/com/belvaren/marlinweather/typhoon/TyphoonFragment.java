/*
 * Shows typhoon alerts read through a loader, placing each storm and up to two forecast positions
 * on a custom map layout around a vessel marker, and filling a detail panel for one selected
 * storm. When rows arrive, onLoadFinished rebuilds the alert list, settles the vessel position,
 * shows the first alert and calls drawTyphoonGrid. drawTyphoonGrid adds every marker and then
 * selects the storm nearest the vessel. Alert coordinates and intensities are strings of binary
 * digits, parsed with radix 2 and scaled by 10000. computeDistance expects the vessel position
 * with latitude shifted by 90 and longitude in 0–360, and undoes that before the haversine step.
 * The selected storm spins under an endless rotation animator kept per marker tag, and a broadcast
 * receiver plus runnables and listeners given this fragment drive refreshes, deletion and location
 * updates.
 */
package com.belvaren.marlinweather.typhoon;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.NavUtils;

import com.belvaren.cmdb.MarlinContract;
import com.belvaren.log.AppLogger;
import com.belvaren.marlinweather.CoordinateFormatter;
import com.belvaren.marlinweather.MarlinWeatherActivity;
import com.belvaren.marlinweather.model.ForecastPoint;
import com.belvaren.marlinweather.model.WeatherAlert;
import com.belvaren.marlinweather.ui.WeatherDetailFragment;
import com.belvaren.settings.UserSettings;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.FormatUtils;
import com.belvaren.util.LocationHelper;
import com.belvaren_marlin.R;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Serves as its own callback for the single alert loader and as the grid's item-click listener.
 * Every view field is bound in onCreateView, so the show methods must not run before it.
 */
public class TyphoonFragment extends WeatherDetailFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {


    /**
     * One full -360° turn of the selected marker takes this long, and the turn repeats without
     * end.
     */
    private static final int ANIMATION_DURATION_MS = 2000;

    /**
     * Assigned in both onCreate and onCreateView; drawTyphoonGrid uses it for resources and to
     * build the wind-arrow views.
     */
    Context context;
    /**
     * These six home fields and the base-class fields assigned with them in onCreateView hold the
     * same widgets, so text set through either name lands in the same view.
     */
    StyleableTextView homeGpsDate;

    StyleableTextView homeGpsTime;

    StyleableTextView homeLat;

    StyleableTextView homeLong;

    StyleableTextView homeSog;

    StyleableTextView homeCog;

    /**
     * The panel views from here to longitudeView are filled by showAlertDetails for whichever
     * alert is currently shown.
     */
    private TextView titleDateView;

    private TextView titleTimeView;

    private TextView distanceView;

    /**
     * After the first alert is shown, onLoadFinished parses this text back into lastIntensity, so
     * it must hold a plain number such as 4.5.
     */
    private TextView intensityView;

    /**
     * Separate from the inherited speedView, which onCreateView binds to the vessel
     * speed-over-ground view; this one shows the storm's wind speed.
     */
    private TextView speedView;

    private TextView typhoonNameView;

    private TextView alertInfoView;

    private TextView latitudeView;

    private TextView longitudeView;

    /**
     * Filled only by showNoAlerts, as a 4 by 4 grid of placeholder points at the vessel position.
     */
    private GridView typhoonGridView;

    /**
     * Holds the vessel marker, storm markers, wind arrows and forecast circles; onLoadFinished
     * removes all of them before each rebuild.
     */
    TyphoonMapLayout typhoonMap;

    private RelativeLayout emptyLayout;

    private RelativeLayout bottomLayout;

    /**
     * Taken from the intensity text after the first alert is displayed, and used as the starting
     * value of closestIntensity in drawTyphoonGrid.
     */
    private double lastIntensity;

    /**
     * The animator of the most recently selected marker; the same object is also stored in
     * animators under that marker's tag.
     */
    private ObjectAnimator rotationAnimator;

    /**
     * Keyed by marker tag, for example typhoon0. It is cleared at the same moment as the map
     * views, so no kept animator targets a removed marker.
     */
    HashMap<String, ObjectAnimator> animators = new HashMap<>();

    private List<ForecastPoint> typhoonPoints;

    /**
     * Non-null only between onStart and onStop.
     */
    private BroadcastReceiver alertDeleteReceiver;

    /**
     * On a miss in drawTyphoonGrid, the normal and active icons are inserted as a pair under the
     * capped intensity, and each cache keeps at most 10 bitmaps. Every reader derives the key with
     * the same divide-by-10, add-1, cap-at-7.2 formula, so the Double keys compare equal.
     */
    private LruCache<Double, Bitmap> iconCacheNormal = new LruCache<>(10);
    private LruCache<Double, Bitmap> iconCacheActive = new LruCache<>(10);

    /**
     * Kept in cursor order; position i corresponds to the marker tag "typhoon" + i.
     */
    List<WeatherAlert> alerts;

    /**
     * drawTyphoonGrid resets this to an empty string and selectAlertView sets it to the clicked
     * tag; showDeleteDialog picks the nearest storm while it is empty.
     */
    private String selectedTag;

    /**
     * Set by showDeleteDialog just before the confirmation dialog is built.
     */
    String selectedTyphoonName;

    static final String TAG = "TyphoonFragment";
    private static final int ALERT_LOADER_ID = 320;

    UserSettings unitSettings;

    private LocationHelper locationHelper;
    /**
     * Read once per view creation and applied as a rotation to the vessel marker in
     * drawTyphoonGrid.
     */
    float courseHeading;
    /**
     * Location display mode passed to every FormatUtils coordinate call.
     */
    int unitCode;
    /**
     * Cleared only after a GPS fix supplies the vessel position; while it stays true, each load
     * retries the position lookup.
     */
    boolean locationPending = true;
    /**
     * Zero until a position is read. From a GPS fix it is stored as latitude + 90, with longitude
     * mapped into 0–360: a fix at 20°N, 120°W becomes 110 and 240.
     */
    double shipLatitude = 0.0;
    double shipLongitude = 0.0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        setHasOptionsMenu(true);
        // Keeps fields such as the icon caches, ship position and locationPending across
        // configuration changes, while the views are rebound in onCreateView.
        setRetainInstance(true);
        locationHelper = new LocationHelper(getActivity());
        unitCode = UserSettings.getInstance(getActivity()).getLocationMode();

    }



    /**
     * Any id except ALERT_LOADER_ID gets null. The alert loader asks for all columns and rows of
     * the alert table, with no selection and no sort order.
     */
    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        androidx.loader.content.Loader<Cursor> cursorLoader = null;
        switch (id) {
            case ALERT_LOADER_ID:
                cursorLoader = new androidx.loader.content.CursorLoader(getActivity(),
                        MarlinContract.WeatherAlert.CONTENT_URI,
                        null, null, null, null);
                break;
            default:
                break;
        }
        return cursorLoader;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Not attached to the container here, because the fragment manager attaches the returned
        // view itself.
        View v = inflater.inflate(R.layout.fragment_marlin_typhoon, container, false);

        context = getActivity();
        unitSettings = UserSettings.getInstance(context);

        courseHeading = preferences.getVesselCourse();

        titleDateView = (TextView) v.findViewById(R.id.txt_title_date_time_day);
        titleTimeView = (TextView) v.findViewById(R.id.txt_title_date_time_hour);
        bottomLayout = (RelativeLayout) v.findViewById(R.id.bottom_layout);
        emptyLayout = (RelativeLayout) v.findViewById(R.id.empty_layout);
        typhoonGridView = (GridView) v.findViewById(R.id.typhoonGridView);

        // Clicks reach onItemClick, which currently takes no action for this grid.
        typhoonGridView.setOnItemClickListener(this);

        typhoonNameView = (TextView) v.findViewById(R.id.txt_typhoon_name);
        distanceView = (TextView) v.findViewById(R.id.txt_distance);
        intensityView = (TextView) v.findViewById(R.id.txt_typhoon_intensity);
        speedView = (TextView) v.findViewById(R.id.txt_typhoon_speed);
        latitudeView = (TextView) v.findViewById(R.id.txt_latitude);
        longitudeView = (TextView) v.findViewById(R.id.txt_longitude);
        alertInfoView = (TextView) v.findViewById(R.id.txt_typhoon_alert_info);
        ((ImageView) v.findViewById(R.id.deletealert))
                .setOnClickListener(new DeleteAlertClickListener(TyphoonFragment.this));

        // Fresh lists for each new view hierarchy; the loader refills alerts when it delivers.
        alerts = new ArrayList<>();
        typhoonPoints = new ArrayList<>();

        typhoonMap = (TyphoonMapLayout) v.findViewById(R.id.typhoon_map);
        // ViewGroups skip their own onDraw by default, so this lets the map layout draw itself.
        typhoonMap.setWillNotDraw(false);

        unitCode = unitSettings.getLocationMode();

        homeGpsDate = dateView = (StyleableTextView) v.findViewById(R.id.txt_home_gpsDate);
        homeGpsTime = timeView = (StyleableTextView) v.findViewById(R.id.txt_home_gpsTime);
        homeLat = latView = (StyleableTextView) v.findViewById(R.id.txt_home_lat);
        homeLong = longView = (StyleableTextView) v.findViewById(R.id.txt_home_long);
        // super.speedView is the inherited vessel speed view, which is distinct from this class's
        // storm speedView.
        homeSog = super.speedView = (StyleableTextView) v.findViewById(R.id.txt_home_sog);
        homeCog = courseView = (StyleableTextView) v.findViewById(R.id.txt_home_cog);

        // Fills the vessel fields with stored values before any loader result arrives.
        showStoredValues();
        // Destroying before initialising forces a new loader, so each new view hierarchy gets a
        // fresh query and a new onLoadFinished call instead of a cursor from an earlier loader.
        androidx.loader.app.LoaderManager.getInstance(this).destroyLoader(ALERT_LOADER_ID);
        androidx.loader.app.LoaderManager.getInstance(this).initLoader(ALERT_LOADER_ID, null, this);

        return v;
    }


    /**
     * Grid items are display only, so a click is received but changes nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.typhoonGridView:
                //Look what happens when a grid item is selected
                //but we don't really want this for this static grid
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The toolbar home button navigates up to the parent activity instead of using the
            // default back stack.
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(getActivity());
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }



    @Override
    public void onResume() {
        super.onResume();
        showStoredValues();
        // Resets the stored weather-alert flag each time this screen comes to the front.
        preferences.setWeatherAlert(false);
        // Only a MarlinWeatherActivity host is asked to refresh; with any other host the
        // ClassCastException is swallowed and nothing is requested.
        if (getActivity() != null) {
            try {
                MarlinWeatherActivity act = (MarlinWeatherActivity) getActivity();
                act.requestRefresh();
            } catch (ClassCastException e) {
                //ignore
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // A new receiver is made on every start and unregistered in onStop, so it listens only
        // while the fragment is started.
        alertDeleteReceiver = new DataRemovedReceiver(this);
        getActivity().registerReceiver(alertDeleteReceiver, new IntentFilter("com.belvaren_marlin.action.marlinweatheralertdelete"));
    }

    @Override
    public void onStop() {
        // The null check and reset stop a second onStop from unregistering the same receiver
        // twice.
        if (alertDeleteReceiver != null) {
            getActivity().unregisterReceiver(alertDeleteReceiver);
            alertDeleteReceiver = null;
        }
        super.onStop();
    }

    /**
     * Distance unit code 1 shows rounded kilometres. Any other code converts with 0.53996, so 100
     * km shows as 54 nautical miles.
     */
    private void showDistance(com.belvaren.marlinweather.model.WeatherAlert alert) {
        double dist = distanceToAlert(alert);
        int distUnit = unitSettings.getDistanceUnit();

        if (distUnit == 1) {
            distanceView.setText(getString(R.string.format_distance_kilometers, Math.round(dist)));
        } else {
            distanceView.setText(getString(R.string.format_distance_nautical_miles, Math.round(dist * 0.53996)));
        }
    }


    private void showCoordinates(@NonNull WeatherAlert alert) {

        // The radix-2 parse gives an integer in ten-thousandths of a degree; for example, a parsed
        // 1155000 becomes 115.5.
        double alertX = Integer.parseInt(alert.getLat(), 2) / 10000d;
        double alertY = Integer.parseInt(alert.getLon(), 2) / 10000d;

        // Longitudes above 180 wrap to the western half, so 240 becomes -120; the second check
        // handles values below -180.
        alertY = alertY > 180 ? alertY - 360 : alertY;
        alertY = alertY < -180 ? alertY + 360 : alertY;
        // Stored latitudes carry a +90 offset, so 115.5 becomes 25.5°N and 60.0 becomes 30°S.
        alertX = alertX - 90;


        latitudeView.setText(FormatUtils.formatCoordinate(String.valueOf(alertX), unitCode));
        longitudeView.setText(FormatUtils.formatCoordinateSouthWest(String.valueOf(alertY), unitCode));
    }


    /**
     * Only month and day come from the alert, and the year stays the current one. The month goes
     * straight into Calendar.MONTH, which counts January as 0.
     */
    private void showDate(@NonNull WeatherAlert alert) {
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.set(Calendar.MONTH, alert.getMonth());
        cal.set(Calendar.DAY_OF_MONTH, alert.getDay());

        // The fixed English locale keeps the digits ASCII whatever the device language.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        titleDateView.setText(df.format(cal.getTime()));
    }

    /**
     * Same intensity formula that drawTyphoonGrid uses for its icon cache keys, so the value shown
     * matches the icon size.
     */
    private void showIntensity(@NonNull WeatherAlert alert) {
        double intensity = Double.valueOf(Integer.parseInt(alert.getTyphoonIntensity(), 2));

        // A parsed 35 gives 35 / 10 + 1 = 4.5.
        intensity = intensity / 10 + 1;
        AppLogger.debug(TAG, "typhoon intensity " +  intensity);
        // Anything above 7.2 is capped; a parsed 70 would give 8.0 and shows as 7.2.
        if (intensity > 7.2) {
            intensity = 7.2;
        }
        intensityView.setText(String.valueOf(intensity));
    }

    private void showName(@NonNull WeatherAlert alert) {
        typhoonNameView.setText(alert.getTyphoonName());
    }

    /**
     * Only hour and minute come from the alert; seconds keep the current time but are not shown by
     * the pattern.
     */
    private void showTime(@NonNull WeatherAlert alert) {
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.set(Calendar.HOUR_OF_DAY, alert.getHour());
        cal.set(Calendar.MINUTE, alert.getMinute());

        SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        titleTimeView.setText(df.format(cal.getTime()));
    }

    /**
     * With no alerts, shows a placeholder grid at the vessel position and the empty layout, then
     * draws the map with just the vessel marker.
     */
    private void showNoAlerts() {
        titleDateView.setText(R.string.no_weather_alert);
        titleTimeView.setText("");
        typhoonPoints.clear();
        // 16 points fill the 4-column grid set below as four full rows.
        for (int i = 0; i < 16; i++) {
            ForecastPoint forecastPoint = new ForecastPoint();
            // Stored as decimal strings of the position times 10000, for example 25.5 becomes
            // "255000", unlike alert coordinates, which arrive in binary.
            forecastPoint.setLat("" + (int) (shipLatitude * 10000));
            forecastPoint.setLon("" + (int) (shipLongitude * 10000));
            typhoonPoints.add(forecastPoint);
        }

        typhoonGridView.setNumColumns(4);
        typhoonGridView.setAdapter(new TyphoonGridAdapter(context, typhoonPoints, true, 200));
        emptyLayout.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the panel's space in the layout.
        bottomLayout.setVisibility(View.INVISIBLE);
        // The list is empty here, so drawTyphoonGrid adds only the vessel marker and selects
        // nothing.
        drawTyphoonGrid(alerts);
    }

    /**
     * Maps a marker tag "typhoon" + i back to alerts[i] and shows its details; a tag matching no
     * index does nothing.
     */
    public void showAlertForTag(String tag) {
        String prefix = "typhoon";
        AppLogger.debug(TAG, "# Alerts: " + alerts.size());
        for (int i = 0; i < alerts.size(); i++) {
            String checkTag = prefix + i;
            if (checkTag.equals(tag)) {
                AppLogger.debug(TAG, "clicked tag is " + tag);
                showAlertDetails(alerts.get(i));
            }
        }

    }

    /**
     * Posts the field-clearing runnable to the UI thread, so it is safe to call from a background
     * callback; nothing happens once the fragment is detached.
     */
    public void refreshAlertViews() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new ClearTyphoonFieldsTask(TyphoonFragment.this));
        }
    }

    /**
     * Decodes the bit string to bytes, then reads those bytes as UTF-8 text.
     */
    private String binaryToText(@NonNull String binaryStr) {
        return new String(binaryStringToBytes(binaryStr), Charset.forName("UTF-8"));
    }




    /**
     * Makes the clicked storm marker the selected one. It stops and resets all other storm
     * markers, shows the clicked alert's details and starts this marker's endless spin.
     */
    void selectAlertView(View clickedView) {
        String clickedViewTag = clickedView.getTag().toString();


        for (int i = 0; i < typhoonMap.getChildCount(); i++) {
            View child = typhoonMap.getChildAt(i);
            if(child.getTag() instanceof String) {
                String tag = (String) child.getTag();
                // The instanceof check skips views with no string tag, and the prefix test skips
                // the wind arrows, which are tagged "arrow".
                if (tag.startsWith("typhoon")
                        && !child.getTag().toString().equals(clickedView.getTag().toString())) {

                    String viewTag = child.getTag().toString();
                    // The number after the prefix is the alert index; "typhoon3" gives 3.
                    int alertIndex = Integer.parseInt(viewTag.substring("typhoon".length()));
                    // Recomputed with the display formula so the value matches the icon cache key.
                    double intensity = Double.valueOf(Integer.parseInt(alerts.get(alertIndex).getTyphoonIntensity(), 2));
                    intensity = intensity / 10 + 1;
                    if (intensity > 7.2) {
                        intensity = 7.2;
                    }
                    //remove the focus from previously selected view and cancel its animator
                    if (animators.get(viewTag) != null) {
                        // Cancelling leaves the marker at whatever angle it had reached.
                        animators.get(viewTag).cancel();
                    }

                    ((ImageView) child).setImageBitmap((iconCacheNormal.get(intensity)));
                }
            }
        }

        //simulate workflow as if the alert tag for this view had just been
        //clicked
        showAlertForTag(clickedViewTag);
        // Remembered so showDeleteDialog offers the clicked storm rather than the nearest one.
        selectedTag = clickedViewTag;

        //select the clicked view ensuring it has an object animator defined
        //then start the rotation animation if not started
        rotationAnimator = animators.get(clickedViewTag);
        // Animators are made lazily, one per tag, and reused on later clicks.
        if (rotationAnimator == null) {
            rotationAnimator = ObjectAnimator.ofFloat(clickedView, "rotation", -360f);
            animators.put(clickedViewTag, rotationAnimator);
        }
        // A marker already spinning is left untouched, so clicking the selected storm again
        // neither restarts its turn nor swaps its icon.
        if (!rotationAnimator.isRunning()) {


            int alertIndex = Integer.parseInt(clickedViewTag.substring("typhoon".length()));
            double intensity = Double.valueOf(Integer.parseInt(alerts.get(alertIndex).getTyphoonIntensity(), 2));
            intensity = intensity / 10 + 1;
            if (intensity > 7.2) {
                intensity = 7.2;
            }
            ((ImageView) clickedView).setImageBitmap((iconCacheActive.get(intensity)));

            rotationAnimator.setDuration(ANIMATION_DURATION_MS);
            rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            // A null interpolator gives linear motion, so the rotation speed stays steady across
            // repeats.
            rotationAnimator.setInterpolator(null);
            rotationAnimator.start();

        }
    }

    // converts a string of '0'/'1' characters into bytes, 8 characters per byte
    @NonNull
    private byte[] binaryStringToBytes(@NonNull String source) {
        // One byte per 8 characters; 20 characters give 2 bytes and the last 4 characters are
        // ignored. A character other than 0 or 1 throws NumberFormatException.
        byte[] outArr = new byte[source.length() / 8];
        for (int i = 0; i < outArr.length; i++) {
            String oct = source.substring(8 * i, 8 * i + 8);
            // Eight binary digits parse to 0–255, which fits a short; the cast to byte wraps
            // values above 127, so 200 is stored as -56.
            int octetValue = Short.parseShort(oct, 2);
            byte bt = (byte) octetValue;
            outArr[i] = bt;
        }
        return outArr;
    }

    /**
     * The alert's variable field holds the description as a bit string; it is decoded and
     * upper-cased with the default locale before display.
     */
    private void showDescription(@NonNull WeatherAlert alert) {
        String varField = alert.getVarField();
        AppLogger.debug(TAG, "Description: " + varField);
        String decoded = binaryToText(varField).toUpperCase();
        AppLogger.debug(TAG, "Description: " + decoded);
        alertInfoView.setText(decoded);
    }


    /**
     * Formats the vessel position for the home views, showing the not-available text when the
     * formatter returns an empty string.
     */
    void showCoordinateText(String latitude, String longitude) {

        String lat = FormatUtils.formatCoordinate(latitude, unitCode);
        if (!lat.isEmpty()) {
            homeLat.setText(lat);
        } else {
            homeLat.setText(R.string.not_available_long);
        }

        String lon = FormatUtils.formatCoordinateSouthWest(longitude, unitCode);
        if (!lon.isEmpty()) {
            homeLong.setText(lon);
        } else {
            homeLong.setText(R.string.not_available_long);
        }
    }

    /**
     * Rebuilds everything from the cursor. It clears the alerts, animators and map, reads all
     * rows, settles the vessel position, then shows either the empty state or the first alert and
     * draws the map.
     */
    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data) {
        int loaderId = loader.getId();
        switch (loaderId) {
            case ALERT_LOADER_ID:
                AppLogger.debug(TAG, "MARLIN_TYPHOON_ALERT_LOADER_ID count is " + data.getCount());
                // Alerts, animators and map views are cleared together, so tags and indices from
                // the previous load never mix with the new ones.
                alerts.clear();

                animators.clear();
                typhoonMap.removeAllViews();

                // Rewinds first because a cursor delivered again may already sit at its end, which
                // would make the loop read nothing.
                data.moveToPosition(-1);
                while (data.moveToNext()) {
                    alerts.add(WeatherAlert.fromCursor(data));
                }



                 // Skipped once a GPS fix has been taken, and skipped when detached, because the
                 // preference and location lookups need the activity.
                 if (locationPending && getActivity() != null) {
                     try {

                         String lat = preferences.getVesselLatitude();
                         String lon = preferences.getVesselLongitude();
                         // Stored vessel coordinates take priority over GPS and are parsed as they
                         // stand, with no shift applied.
                         if (lat != null && lon != null) {
                             shipLatitude = Double.parseDouble(lat);
                             shipLongitude = Double.parseDouble(lon);
                         } else {
                             // Falls back to the last known GPS fix; with no fix the previous ship
                             // values stay in place.
                             Location loc = locationHelper.getLastLocation(LocationManager.GPS_PROVIDER);
                             if (loc != null) {
                                 double value = loc.getLatitude();
                                 shipLatitude = value;

                                 shipLongitude = loc.getLongitude();
                                 locationPending = false;
                                 // Negative longitudes move into 0–360 and latitude gains 90, the
                                 // form computeDistance undoes.
                                 shipLongitude = shipLongitude < 0 ? 360 + shipLongitude : shipLongitude;
                                 shipLatitude = shipLatitude + 90;
                             }
                         }
                     } catch (IllegalStateException e) {
                         AppLogger.errorWithStackTrace(TAG, e.getMessage(), e);
                     }
                 }

                // An empty cursor leads to the placeholder view; otherwise the first alert is
                // shown and the map is built.
                if (alerts != null && alerts.size() ==0){
                    showNoAlerts();
                } else if (alerts != null ) {
                    // The position is read again here whether or not it is pending. A
                    // NullPointerException during that read is only logged, and any later failure
                    // in showing or drawing is logged by the outer catch.
                    try {
                        try {
                            String lat = preferences.getVesselLatitude();
                            String lon = preferences.getVesselLongitude();
                            if (lat != null && lon != null) {
                                shipLatitude = Double.parseDouble(lat);
                                shipLongitude = Double.parseDouble(lon);
                            } else {
                                Location loc = locationHelper.getLastLocation(LocationManager.GPS_PROVIDER);
                                if (loc != null) {
                                    shipLatitude = loc.getLatitude();
                                    shipLongitude = loc.getLongitude();
                                    locationPending = false;
                                    shipLongitude = shipLongitude < 0 ? 360 + shipLongitude : shipLongitude;
                                    shipLatitude = shipLatitude + 90;
                                }
                            }
                        } catch (NullPointerException e) {
                            AppLogger.debug(TAG, "Waves Zero Case " + "NullPointerException ");
                        }

                        //select the first available alert to show by default
                        showAlertDetails(alerts.get(0));
                        // Parses back the text that showIntensity just wrote, for example "4.5".
                        lastIntensity = Double.parseDouble(intensityView.getText().toString());
                        AppLogger.debug(TAG, "marlinalertObjects  size " + alerts.size());
                        //animate forecast locations
                        drawTyphoonGrid(alerts);
                    } catch (Exception e) {
                        AppLogger.errorWithStackTrace(TAG, "onLoadFinished Exception: ", e);
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Fills every detail view for one alert and swaps the empty layout for the detail panel. The
     * distance is computed from the current ship fields, so these must be set before this call.
     */
    private void showAlertDetails(@NonNull WeatherAlert alert) {
        AppLogger.debug(TAG, "showAlertDetails: " + alert.getTyphoonName());
        AppLogger.debug(TAG,"typhoon distance shipLatitude "+ shipLatitude);
        AppLogger.debug(TAG,"typhoon distance shipLongitude"+ shipLongitude);
        emptyLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
        showName(alert);
        showDistance(alert);
        showWindSpeed(alert.getWindSpeed());
        showIntensity(alert);
        showCoordinates(alert);
        showDescription(alert);
        showDate(alert);
        showTime(alert);

    }

    // great-circle distance in kilometres between two points given in degrees
    private float haversineKm(float lat1, float lon1, float lat2, float lon2) {
        // Two points 1° of latitude apart on one meridian give dLat ≈ 0.017453 rad, a ≈ 7.615e-5,
        // c ≈ 0.017453, so 6371 × c ≈ 111.2 km.
        float dLat = (float) Math.toRadians((lat2 - lat1));
        float dLon = (float) Math.toRadians((lon2 - lon1));
        float a = (float) (Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2));
        // The atan2 form keeps c accurate for both very small and near-antipodal separations.
        float c = (float) (2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
        return 6371 * c;
    }


    /**
     * No action on reset, so the alerts list and map keep their last contents until the next
     * delivery.
     */
    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        int loaderId = loader.getId();
        switch (loaderId) {
            case ALERT_LOADER_ID:

                break;
            default:
                break;
        }
    }

    /**
     * Hands the vessel date, time, position, course and speed to a runnable on the UI thread;
     * calls made after detaching are dropped.
     */
    public void showTyphoonNotification(boolean zoomed, String date, String time
            , String latitude, String longitude, float cog, int sog) {

        if (getActivity() != null) {
            getActivity().runOnUiThread(new TyphoonDataUpdater(TyphoonFragment.this, zoomed,
                    date, time, latitude, longitude, cog, sog));
        }
    }


    /**
     * A location with a positive time is applied on the UI thread, and one with time 0 or less
     * clears the alert fields instead.
     */
    public void onLocationReceived(Location location) {

        if (location.getTime() > 0) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new TyphoonLocationUpdateTask(TyphoonFragment.this, location));
            }
        } else {
            refreshAlertViews();
        }
    }

    /**
     * Adds the vessel marker and, for each alert, a wind arrow, a storm marker and up to two
     * forecast circles. It then requests a layout and selects the storm nearest the vessel.
     */
    void drawTyphoonGrid(List<WeatherAlert> alerts) {
        AppLogger.debug(TAG, "determineTyphoonGridView ");

        // When detached there is no inflater, so nothing is drawn.
        if (getActivity() == null) {
            return;
        }

        // The map layout takes positions in the shifted form, with latitude + 90 and longitude as
        // stored, the same form used for the raw alert values below.
        float shipLon = (float) shipLongitude;
        float shipLat = (float) shipLatitude;

        // Inflated with no parent; the layout parameters are supplied when the view is added to
        // the map.
        View homeMarker = getActivity().getLayoutInflater()
                .inflate(R.layout.typhoon, null);

        //locate home marker
        TyphoonMapLayout.MapLayoutParams params =
                new TyphoonMapLayout.MapLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, shipLon, shipLat);
        // The vessel is group 1; each alert's marker and forecast circles share group i + 2.
        params.group = 1;

        homeMarker.setBackgroundResource(R.drawable.img_direction_arrow);
        // rotationBy is relative, and a newly inflated view starts at 0°, so the marker ends up at
        // the course heading.
        ViewPropertyAnimator animator = homeMarker.animate();
        animator.rotationBy(courseHeading);
        AppLogger.debug(TAG, "Course heading in degrees: " + courseHeading);

        typhoonMap.addView(homeMarker, params);

        // Cleared so that showDeleteDialog falls back to the nearest storm until the user clicks a
        // marker.
        selectedTag = "";
        String selectedViewTag = null;
        View closestMarker = null;
        float closestMarkerDist = Float.MAX_VALUE;
        // Overwritten whenever a marker becomes the nearest, so the starting value is only a
        // placeholder.
        double closestIntensity = lastIntensity;


        for (int i = 0; i < alerts.size(); i++) {
            try {
                WeatherAlert alert = alerts.get(i);
                // The same unshift as distanceToAlert: subtract 90 from latitude and wrap
                // longitude above 180.
                double alertX = Integer.parseInt(alerts.get(i).getLat(), 2) / 10000d - 90;
                double alertY = Integer.parseInt(alerts.get(i).getLon(), 2) / 10000d;
                alertY = alertY > 180 ? alertY - 360 : alertY;
                float markerDist = computeDistance((float) shipLatitude,
                        (float) shipLongitude, (float) alertX, (float) alertY);

                // The raw, unshifted values are used as map positions to match the vessel marker's
                // form.
                float temp_marins_lat = (float) (Integer.parseInt(alerts.get(i).getLat(), 2) / 10000d);
                AppLogger.debug(TAG, "determineTyphoonGridView marlin lat " + temp_marins_lat);

                float temp_point1_lat = (float) (Integer.parseInt(alerts.get(i).getPointOneLat(), 2) / 10000d);
                AppLogger.debug(TAG, "determineTyphoonGridView marlin pointOnelat " + temp_point1_lat);

                float temp_point2_lat = (float) (Integer.parseInt(alerts.get(i).getPointTwoLat(), 2) / 10000d);
                AppLogger.debug(TAG, "determineTyphoonGridView marlin pointTwolat " + temp_point2_lat);

                float temp_marins_lon = (float) (Integer.parseInt(alerts.get(i).getLon(), 2) / 10000d);
                AppLogger.debug(TAG, "determineTyphoonGridView marlin lon " + temp_marins_lon);

                float temp_point1_lon = (float) (Integer.parseInt(alerts.get(i).getPointOneLon(), 2) / 10000d);
                AppLogger.debug(TAG, "determineTyphoonGridView marlin pointOnelon " + temp_point1_lon);

                float temp_point2_lon = (float) (Integer.parseInt(alerts.get(i).getPointTwoLon(), 2) / 10000d);
                AppLogger.debug(TAG, "determineTyphoonGridView marlin pointTwolon " + temp_point2_lon);

                View markerView = getActivity().getLayoutInflater().inflate(R.layout.typhoon, null);
                TyphoonMapLayout.MapLayoutParams mParams = new TyphoonMapLayout.MapLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, temp_marins_lon, temp_marins_lat);
                // Offset by 2 so alert groups never collide with the vessel's group 1.
                int group = i + 2;
                mParams.group = group;

                AppLogger.debug(TAG, "Wind direction in degrees: " + alert.getWindDirection());
                AppLogger.debug(TAG, "Wind speed is: " + alert.getWindSpeed());

                // Same capped formula as showIntensity, so the result doubles as the cache key.
                double intensity = Double.valueOf(Integer.parseInt(alert.getTyphoonIntensity(), 2));
                intensity = intensity / 10 + 1;
                if (intensity > 7.2) {
                    intensity = 7.2;
                }

                // On a miss, both icon variants are built and cached together, so selection can
                // later fetch the active one by the same key.
                Bitmap bm = iconCacheNormal.get(intensity);
                if (bm == null) {
                    Bitmap typhoonN = FormatUtils.createScaledIconBitmap(R.drawable.icn_typhoon_n, intensity, getResources());
                    Bitmap typhoonActive = FormatUtils.createScaledIconBitmap(R.drawable.icn_typhoon_active, intensity, getResources());
                    bm = typhoonN;
                    iconCacheNormal.put(intensity, typhoonN);
                    iconCacheActive.put(intensity, typhoonActive);
                }

                ((ImageView) markerView)
                        .setImageBitmap(bm);

                // The tag links the marker to alerts[i] for showAlertForTag and to its animator.
                String tag = "typhoon" + i;
                markerView.setTag(tag);
                // A click on the marker goes to a listener that holds this fragment.
                markerView.setOnClickListener(new TyphoonRefreshClickListener(TyphoonFragment.this) );

                // The strict comparison keeps the earlier alert when two are equally near.
                if (markerDist < closestMarkerDist) {
                    selectedViewTag = (String)
                            markerView.getTag();
                    AppLogger.debug(TAG, "shortest selectedViewTag " + selectedViewTag);
                    AppLogger.debug(TAG, "selectedViewTag " + selectedViewTag);
                    closestMarkerDist = markerDist;
                    closestMarker = markerView;
                    closestIntensity = intensity;
                }


                // A fresh arrow bitmap is decoded for each alert.
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.typhoon_windarrow);
                ImageView iv = new ImageView(context);
                iv.setImageBitmap(bitmap);
                // Placed with position 0, 0 rather than the storm coordinates.
                TyphoonMapLayout.MapLayoutParams lParams =
                        new TyphoonMapLayout.MapLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);

                // The pivot sits at the bottom centre, so the arrow swings around its base.
                iv.setPivotX(bitmap.getWidth() /2);
                iv.setPivotY(bitmap.getHeight());
                //windirection in degree
                iv.setRotation(alert.getWindDirection() * 2);

                // The "arrow" tag lets selectAlertView skip these views when resetting markers.
                iv.setTag("arrow");
                typhoonMap.addView(iv, lParams);
                // The arrow is added before the marker, so in the default child order the marker
                // draws on top of it.
                typhoonMap.addView(markerView, mParams);


                // Drawn only if both latitude and longitude differ from the current position; a
                // point sharing either coordinate is skipped.
                if (temp_point1_lon != temp_marins_lon && temp_point1_lat != temp_marins_lat) {
                    View pointOneView = getActivity().getLayoutInflater()
                            .inflate(R.layout.typhoon, null);

                    TyphoonMapLayout.MapLayoutParams params1 =
                            new TyphoonMapLayout.MapLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT, temp_point1_lon, temp_point1_lat);

                    params1.group = group;
                    params1.badgeHours = alerts.get(i).getPointOneDeltaTime();
                    pointOneView.setBackgroundResource(R.drawable.img_future_typhoon_circle);
                    pointOneView.setOnClickListener(new PointOneClickListener(TyphoonFragment.this));
                    typhoonMap.addView(pointOneView, params1);
                }


                // Point two also requires point one to have passed its check, so it never appears
                // without point one.
                if (temp_point2_lon != temp_marins_lon && temp_point2_lat != temp_marins_lat
                        && temp_point1_lon != temp_marins_lon && temp_point1_lat != temp_marins_lat) {
                    View pointView = getActivity().getLayoutInflater()
                            .inflate(R.layout.typhoon, null);

                    TyphoonMapLayout.MapLayoutParams params2 =
                            new TyphoonMapLayout.MapLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT, temp_point2_lon, temp_point2_lat);

                    params2.group = group;
                    params2.badgeHours = alerts.get(i).getPointTwoDeltaTime();
                    pointView.setBackgroundResource(R.drawable.img_future_typhoon_circle);
                    pointView.setOnClickListener(new PointTwoClickListener(TyphoonFragment.this));
                    typhoonMap.addView(pointView, params2);
                }
            } catch (Exception e) {
                // skip alerts whose data cannot be parsed or drawn
                continue;
            }
        }


        // Raises the vessel marker above all storm views.
        homeMarker.bringToFront();
        typhoonMap.requestLayout();
        typhoonMap.invalidate();

        // Null when there were no alerts, or when every alert failed to parse.
        if (selectedViewTag != null) {
            showAlertForTag(selectedViewTag);
            ((ImageView) closestMarker).setImageBitmap((iconCacheActive.get(closestIntensity)));
            // The selected marker gets the active icon and an endless spin; selectedTag is not set
            // here.
            rotationAnimator = animators.get(selectedViewTag);
            if (rotationAnimator == null) {
                rotationAnimator = ObjectAnimator.ofFloat(closestMarker, "rotation", -360f);
                animators.put(selectedViewTag, rotationAnimator);
            }
            if (!rotationAnimator.isRunning()) {
                rotationAnimator.setDuration(ANIMATION_DURATION_MS);
                rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                rotationAnimator.setInterpolator(null);
                rotationAnimator.start();
            }
        }
    }

    /**
     * Chooses which storm to name in the delete confirmation: the only alert, else the clicked
     * tag, else the storm nearest the vessel.
     */
    void showDeleteDialog(View v) {
        // While the minimum is still 0 it takes the current distance. A later alert replaces it
        // only when strictly nearer, so index 0 wins ties.
        double smallestdistance = 0;
        int nearestIndex = 0;
        for (int index = 0; index < alerts.size(); index++) {
            double alertLat = (Integer.parseInt(alerts.get(index).getLat(), 2)) / 10000d - 90;
            double alertLon = (Integer.parseInt(alerts.get(index).getLon(), 2)) / 10000d;
            alertLon = alertLon > 180 ? alertLon - 360 : alertLon;
            double distance = computeDistance((float) shipLatitude,
                    (float) shipLongitude, (float) alertLat, (float) alertLon);
            AppLogger.debug(TAG, "temp no:: " + " " + index + "Distance is " + " " + distance);
            if (smallestdistance == 0) {
                smallestdistance = distance;
            }
            if (distance < smallestdistance) {
                nearestIndex = index;
                smallestdistance = distance;
            }
            AppLogger.debug(TAG, "smallestdistancetemp:: " + nearestIndex + "smallestdistance is " + " " + smallestdistance);
        }
        // With one alert its name is used, whatever the tag says.
        if (alerts.size() == 1) {
            selectedTyphoonName = alerts.get(0).getTyphoonName();
        }
        else if (!selectedTag.isEmpty()) {
            String prefix = "typhoon";

            // Finds the index encoded in selectedTag; a tag matching no index leaves the previous
            // name in place.
            for (int i = 0; i < alerts.size(); i++) {
                String tag = prefix + i;
                if (tag.equals(selectedTag)) {
                    WeatherAlert alert = alerts.get(i);
                    AppLogger.debug(TAG, "clicked tag is " + i);
                    selectedTyphoonName = alert.getTyphoonName();
                    break;
                }
            }
        }
        else {
            selectedTyphoonName = alerts.get(nearestIndex).getTyphoonName();
            AppLogger.debug(TAG, "clicked tag is " +  nearestIndex);
        }


        // Not cancelable, so only the Cancel or OK buttons close it, each handled by a listener
        // holding this fragment.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.typhoon);
        builder.setMessage(getString(R.string.marlin_typhoon_dialog_delete_typhoon_message, selectedTyphoonName))
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogCancelListener(TyphoonFragment.this))
                .setPositiveButton(R.string.ok, new DialogConfirmClickListener(TyphoonFragment.this));
        builder.create().show();
    }

    /**
     * The speed arrives in knots. Code 2 and any unknown code show knots, code 4 shows the same
     * number with the nmi/h label, code 1 shows rounded mph and code 3 shows km/h.
     */
    private void showWindSpeed(double speed) {

        int speedUnit = unitSettings.getSpeedUnit();
        String val;
        // String.format uses the default locale, so the decimal separator follows the device.
        switch (speedUnit) {
            case 2:
                val = String.format("%.2f", speed) + " " + getString(R.string.knots);
                break;
            case 4:
                val = String.format("%.2f", speed) + " " + getString(R.string.nmih_unit);
                break;
            case 1:
                // Only the mph branch rounds to a whole number.
                long speedVal = Math.round(CoordinateFormatter.convertSpeed(speed, 1));
                val = speedVal + " " + getString(R.string.mph);
                break;
            case 3:
                val = String.format("%.2f", CoordinateFormatter.convertSpeed(speed, 3))
                        + " " + getString(R.string.kmh_unit);
                break;
            default:
                val = String.format("%.2f", speed) + " " + getString(R.string.knots);
                break;
        }
        speedView.setText(val);
    }

    /**
     * Unshifts the alert's coordinates to ordinary degrees and measures from the ship in
     * kilometres.
     */
    private double distanceToAlert(@NonNull WeatherAlert alert) {

        double alertLat = (Integer.parseInt(alert.getLat(), 2)) / 10000d - 90;
        double alertLon = (Integer.parseInt(alert.getLon(), 2)) / 10000d;

        alertLon = alertLon > 180 ? alertLon - 360 : alertLon;

        return computeDistance((float) shipLatitude,
                (float) shipLongitude, (float) alertLat, (float) alertLon);
    }


    // ship coordinates are stored shifted (latitude + 90, longitude 0-360)
    private float computeDistance(float shipLatitude, float shipLongitude,
                                  float alertLatitude, float alertLongitude) {
        // Reverses the stored shift; a ship at 110 and 240 becomes 20°N, 120°W before the
        // haversine step.
        shipLongitude = shipLongitude > 180 ? shipLongitude - 360 : shipLongitude;
        shipLatitude = shipLatitude - 90;
        float dist = (float) haversineKm(shipLatitude, shipLongitude, alertLatitude, alertLongitude);
        return dist;
    }

}
