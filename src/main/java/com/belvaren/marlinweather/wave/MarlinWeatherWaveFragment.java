/*
 * Shows a grid of wave forecast points around the vessel, places a course-rotated ship arrow on
 * it, and overlays typhoon alert markers with their forecast track. onCreateView reads the vessel
 * position, fills the grid with placeholder points, schedules the first ship drawing and starts
 * the reports loader. Each finished reports load rebuilds waveReports from the cursor, or from
 * placeholders if it is empty, redraws the ship, then restarts the alert loader. The alerts are
 * drawn in drawAlerts relative to the same grid origin. The shared noReportsFlag tells drawShip
 * and drawAlerts whether that origin is stored as decimal text (placeholders) or binary text
 * (loaded reports).
 */
package com.belvaren.marlinweather.wave;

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
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import androidx.core.app.NavUtils;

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

/**
 * Shows the wave forecast grid together with the ship position and typhoon alerts.
 */
public class MarlinWeatherWaveFragment extends WeatherDetailFragment implements
        androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener,
        ReportControl {
    /**
     * Draws one white line from (startX, startY) to (stopX, stopY) in its own coordinates. The
     * context-only constructor leaves all four coordinates at 0 and sets a fill style with stroke
     * width 4. The coordinate constructor sets only the colour, so the paint keeps its default
     * stroke width.
     */
    public class DrawView extends View {

        Paint paint = new Paint();
        int startX;
        int startY;
        int stopX;
        int stopY;

        public DrawView(android.content.Context context) {
            super(context);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(4);
        }

        public DrawView(android.content.Context context, int startX, int startY, int stopX, int stopY) {
            super(context);
            this.startX = startX;
            this.startY = startY;
            this.stopX = stopX;
            this.stopY = stopY;
            paint.setColor(Color.WHITE);
        }

        @Override
        public void onDraw(Canvas canvas) {
            canvas.drawLine(startX, startY, stopX, stopY, paint);
        }
    }

    /**
     * Log tag passed to AppLogger and Log.
     */
    static final String TAG = "MarlinWeatherWaveFragment";

    /**
     * Vessel course read from preferences in onCreateView; drawShip rotates the ship arrow by this
     * many degrees.
     */
    float courseDegrees;
    Context context;
    UserSettings settings;
    /**
     * True while the grid holds placeholder points from fillReportGrid. It selects a decimal or
     * binary parse of the grid origin and adds the 4 degree top offset in drawShip and drawAlerts.
     */
    boolean noReportsFlag = true;
    double scale;
    double totalLatitude;
    double scaleRange;
    /**
     * Degrees covered by one grid cell, indexed by the resolution string read in binary. The
     * placeholder resolution "0111" is 7, giving scaleSteps[7] = 1, so four cells span 4 degrees.
     */
    double scaleSteps[] = {.01, .03, .05, .1, .125, .25, .5, 1, 1.5, 2.5, 5, 10};
    private static final int REPORTS_LOADER_ID = 310;
    private static final int ALERT_LOADER_ID = 320;
    /**
     * When taken from a GPS fix, latitude is shifted by +90 into 0..180 and longitude is wrapped
     * into 0..360. A value of 0 for both means no position, and drawShip then skips drawing.
     */
    double shipLatitude = 0, shipLongitude = 0;
    GridView wavesGridView;
    List<ForecastPoint> waveReports;
    List<WeatherAlert> alertReports;
    int coordinateFormat;
    /**
     * Scratch lists reused for every alert: cleared and refilled with three points (current, first
     * forecast, second forecast) right before each drawAlerts call.
     */
    ArrayList<Double> alertLatitudes;
    ArrayList<Double> alertLongitudes;
    private TextView dateDayText;
    private TextView dateHourText;
    private ImageView shipImage;
    private View rootView;
    private RelativeLayout typhoonContainer;
    /**
     * Every view that drawAlerts adds to typhoonContainer, so the next alert load can remove them
     * before it draws again.
     */
    private final List<View> alertViews = new ArrayList<>();

    private LocationHelper locationHelper;

    public MarlinWeatherWaveFragment() {
    }

    /**
     * Runs once per instance. Because of setRetainInstance(true), the instance and its
     * locationHelper survive configuration changes, while onCreateView runs again for each new
     * view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        setHasOptionsMenu(true);
        setRetainInstance(true);
        locationHelper = new LocationHelper(getActivity());
    }

    /**
     * Both loaders query a whole provider table with no projection, selection or sort order. An
     * unknown id yields null.
     */
    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {

        if (id == REPORTS_LOADER_ID) {
            return new androidx.loader.content.CursorLoader(getActivity(),
                    MarlinContract.MarlinWeatherReport.CONTENT_URI,
                    null,
                    null,
                    null,
                    null);

        }
        if (id == ALERT_LOADER_ID) {
            return new androidx.loader.content.CursorLoader(getActivity(),
                    MarlinContract.WeatherAlert.CONTENT_URI,
                    null,
                    null,
                    null,
                    null);

        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        context = getActivity();
        int screenOrientation = this.getContext().getResources().getConfiguration().orientation;
        // Compact screens in landscape get the small-screen layout; every other combination uses
        // the regular one.
        boolean isCompactScreen = CoordinateFormatter.isCompactScreen(context);
        // Inflate the layout for this fragment
        if (isCompactScreen && screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            rootView = inflater.inflate(R.layout.fragment_marlin_waves_small_screens, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_marlin_waves, container, false);
        }
        settings = UserSettings.getInstance(context);

        // preferences and the dateView to courseView fields are inherited from
        // WeatherDetailFragment.
        courseDegrees = preferences.getVesselCourse();
        dateDayText = (TextView) rootView.findViewById(R.id.txt_title_date_time_day);
        dateHourText = (TextView) rootView.findViewById(R.id.txt_title_date_time_hour);
        typhoonContainer = (RelativeLayout) rootView.findViewById(R.id.typhoon_container);
        alertLatitudes = new ArrayList<>();
        alertLongitudes = new ArrayList<>();

        shipImage = (ImageView) rootView.findViewById(R.id.ship);
        TextView windspeedlabel = (TextView) rootView.findViewById(R.id.windspeed);
        windspeedlabel.setText(CoordinateFormatter.buildWindSpeedLabel(context));
        wavesGridView = (GridView) rootView.findViewById(R.id.wavesGridView);
        wavesGridView.setOnItemClickListener(this);

        // The report lists are recreated for each new view, so a retained instance never shows
        // points from an earlier view.
        waveReports = new ArrayList<>();

        alertReports = new ArrayList<>();

        coordinateFormat = settings.getLocationMode();

        dateView = (StyleableTextView) rootView.findViewById(R.id.txt_home_gpsDate);
        timeView = (StyleableTextView) rootView.findViewById(R.id.txt_home_gpsTime);
        latView = (StyleableTextView) rootView.findViewById(R.id.txt_home_lat);
        longView = (StyleableTextView) rootView.findViewById(R.id.txt_home_long);
        speedView = (StyleableTextView) rootView.findViewById(R.id.txt_home_sog);
        courseView = (StyleableTextView) rootView.findViewById(R.id.txt_home_cog);

        showStoredValues();
        // Destroying the loader before initLoader makes the loader manager create a fresh loader,
        // so this view gets a new query instead of a cursor left over from an earlier view.
        androidx.loader.app.LoaderManager.getInstance(this).destroyLoader(REPORTS_LOADER_ID);
        androidx.loader.app.LoaderManager.getInstance(this).initLoader(REPORTS_LOADER_ID, null, MarlinWeatherWaveFragment.this);
        noReportsFlag = true;
        // The no-report state is shown until onLoadFinished delivers rows.
        dateDayText.setText(R.string.no_weather_report);
        dateHourText.setVisibility(View.GONE);
        try {
            // A saved position takes precedence over the last GPS fix
            String savedLatitude = preferences.getVesselLatitude();
            String savedLongitude = preferences.getVesselLongitude();
            // The saved strings are parsed as they stand, with none of the +90 / 360 shifting
            // applied to the GPS branch.
            if (savedLatitude != null && savedLongitude != null) {
                shipLatitude = Double.parseDouble(savedLatitude);
                shipLongitude = Double.parseDouble(savedLongitude);
            } else {
                // getLastLocation returning null makes the next line throw NullPointerException.
                // The catch below then leaves the ship coordinates unchanged, which are 0,0 on a
                // first run.
                Location lastLocation = locationHelper.getLastLocation((LocationManager.GPS_PROVIDER));
                shipLatitude = lastLocation.getLatitude();
                shipLongitude = lastLocation.getLongitude();
                // Wraps west longitudes into 0..360, e.g. -10 becomes 350.
                if (shipLongitude < 0) {
                    shipLongitude = 360 + shipLongitude;
                }
                // Shifts latitude into 0..180, e.g. -33 becomes 57.
                shipLatitude = shipLatitude + 90;
            }

        } catch (NullPointerException npe) {
            AppLogger.debug(TAG, "Waves Zero Case " + "NullPointerException" + " ");
        }

        // fillReportGrid appends to waveReports, which is empty here because it was recreated
        // above.
        fillReportGrid();
        wavesGridView.setAdapter(new WaveGridAdapter(context, waveReports, true));
        // drawShip reads the grid's measured size, which stays zero until the grid has been
        // through a layout pass; the task is posted 300 ms later.
        wavesGridView.postDelayed(new DrawWavesShipTask(this), 300);
        // resumeReporting looks up buttons through rootView, so it can only run after the inflate
        // above.
        if (isCompactScreen) {
            rootView.findViewById(R.id.linear_marlin_modular_ui_buttons).setVisibility(View.VISIBLE);
            resumeReporting();
        }
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Clicking any cell flips the display-waves preference and restarts the reports loader.
        // restartLoader discards the current data and queries again, so the grid and ship are
        // rebuilt through onLoadFinished.
        switch (adapterView.getId()) {

            case R.id.wavesGridView:
                if (preferences.getDisplayWavesCheck()) {
                    preferences.setDisplayWavesCheck(false);
                    androidx.loader.app.LoaderManager.getInstance(this).restartLoader(REPORTS_LOADER_ID, null, MarlinWeatherWaveFragment.this);
                } else {
                    preferences.setDisplayWavesCheck(true);
                    androidx.loader.app.LoaderManager.getInstance(this).restartLoader(REPORTS_LOADER_ID, null, MarlinWeatherWaveFragment.this);
                }
                break;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up button returns to the parent activity of the same task; other items go to the
            // superclass.
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(getActivity());
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the inherited position and time views each time the fragment returns to the
        // foreground.
        showStoredValues();
    }

    /**
     * Appends 16 identical placeholder points, because the loop index is not used in the
     * coordinates. Callers must clear waveReports first. The origin is stored as decimal text
     * scaled by 10000.
     */
    private void fillReportGrid() {
        int gridSquareSize = 1;
        // The origin sits 2 cells south and 1 cell west of the rounded ship position, e.g. ship
        // 57.4, 350.6 gives "550000" and "3500000".
        int startingLatitude = (int) Math.round(shipLatitude) - 2 * gridSquareSize;
        int startingLongitude = (int) Math.round(shipLongitude) - 1 * gridSquareSize;

        for (int i = 0; i < 16; i += gridSquareSize) {
            ForecastPoint weatherReport = new ForecastPoint();
            weatherReport.setLat(startingLatitude * 10000 + "");

            weatherReport.setLon(startingLongitude * 10000 + "");
            weatherReport.setResolution("0111");
            waveReports.add(weatherReport);
        }
    }

    /**
     * Places the ship arrow on the grid in proportion to the grid's measured size, taking the
     * first report as the origin and 4 cells as the span in each direction. Any exception, such as
     * an empty waveReports, is logged, and the arrow is left as it was.
     */
    final void drawShip() {
        AppLogger.debug(TAG, "drawWavesShip shipLatitude " + shipLatitude);
        AppLogger.debug(TAG, "drawWavesShip shipLongitude " + shipLongitude);

        // Both zero means no position was ever set.
        if (shipLatitude == 0 && shipLongitude == 0) {
            return;
        }
        try {
            int measuredWidth = wavesGridView.getMeasuredWidth();
            int measuredHeight = wavesGridView.getMeasuredHeight();
            double startingLatitude;
            double startingLongitude;
            double totalLatitude;
            double totalLongitude;
            //Parsing  Latitude and Longitude
            try {
                // Loaded points hold coordinates as binary digit strings scaled by 10000. While
                // no reports are shown, the placeholders from fillReportGrid are read as decimal.
                startingLatitude = (double)Integer.parseInt(waveReports.get(0).getLat(), noReportsFlag ? 10 : 2) / 10000;
                startingLongitude = (double)Integer.parseInt(waveReports.get(0).getLon(), noReportsFlag ? 10 : 2) / 10000;
            } catch (NumberFormatException e) {
                // A loaded origin that is not valid binary is read as decimal instead.
                startingLatitude = (double)Integer.parseInt(waveReports.get(0).getLat(), 10) / 10000;
                startingLongitude = (double)Integer.parseInt(waveReports.get(0).getLon(), 10) / 10000;
            }
            // WaveGridAdapter shows the placeholder rows from 4 degrees above their origin.
            if (noReportsFlag) {
                // Placeholder origin 55 becomes a top edge at 59.
                startingLatitude += 4;
            }
            LayoutParams lp;
            int longX;
            int longY;

            // Resolution text in binary indexes scaleSteps. A value beyond 11 throws, and the
            // catch below skips the drawing.
            scale = scaleSteps[Integer.valueOf(waveReports.get(0).getResolution(), 2)];
            totalLatitude = scale * 4;
            totalLongitude = scale * 4;
            Bitmap bMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_direction_arrow);
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            // Fraction of the span east of the origin, minus half the bitmap width to centre it.
            // With origin 350, span 4, ship 350.6: 0.15 * width - w/2.
            longX = (int) (((shipLongitude - startingLongitude) / totalLongitude) * measuredWidth - (bMap.getWidth() / 2));
            if (Math.abs(shipLongitude - startingLongitude) > 180) {
                // Positions on both sides of the antimeridian
                double wrappedShipLongitude = shipLongitude > 180 ? 360 - shipLongitude : shipLongitude;
                // Example: ship 1 and origin 359 differ by 358. The origin becomes 360 - 359 = 1
                // and the ship stays 1, so the arrow lands at (1 + 1) / 4 = half the width.
                double wrappedStartingLongitude = startingLongitude > 180 ? 360 - startingLongitude : startingLongitude;
                longX = (int) (((wrappedShipLongitude + wrappedStartingLongitude) / totalLongitude) * measuredWidth - (bMap.getWidth() / 2));
            }

            // Latitude grows upwards while screen y grows downwards, so the offset is top edge
            // minus ship. With top 59, ship 57.4 and span 4: 0.4 * height - h/2.
            longY = (int) (((startingLatitude - shipLatitude) / totalLatitude) * measuredHeight - (bMap.getHeight() / 2));
            // A negative longX is applied as its absolute value. Margins are computed from the
            // unrotated bitmap size.
            lp.setMargins(Math.abs(longX), longY, 0, 0);
            AppLogger.debug(TAG, "drawWavesShip top " + longY);
            AppLogger.debug(TAG, "drawWavesShip left " + longX);
            AppLogger.debug(TAG, "drawWavesShip left1 shipLongitude : " + shipLongitude + " startingLongitude :  " + startingLongitude + " totalLongitude: " + totalLongitude);
            AppLogger.debug(TAG, "drawWavesShip " + longX + ", " + longY + " | " + startingLongitude + "," + startingLatitude + " | " + shipLongitude + "," + shipLatitude);
            shipImage.setVisibility(View.VISIBLE);
            shipImage.setLayoutParams(lp);
            Matrix matrix = new Matrix();

            // set rotation to the course in degrees

            matrix.postRotate(courseDegrees);
            AppLogger.debug(TAG, "course degree is " + courseDegrees);
            // The filtered rotation returns a new bitmap whose bounds can be larger than the
            // source for angles that are not multiples of 90.
            bMap = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), matrix, true);
            shipImage.setImageBitmap(bMap);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }


    @Override
    public void pauseReporting() {
        // Opens the beacon information dialog under the tag "BEACON_INFO_FRAGMENT_TAG".
        BeaconInfoDialogFragment fragment = BeaconInfoDialogFragment.newInstance(this.getContext());
        DialogUtils.showDialog(this.getFragmentManager(), fragment, "BEACON_INFO_FRAGMENT_TAG");
    }

    @Override
    public void resumeReporting() {
        // Sets the click listeners and the scale button label; it needs rootView to be inflated
        // already.
        FloatingActionButton beaconInfoButton = (FloatingActionButton) rootView.findViewById(R.id.btn_display_beacon_info);
        beaconInfoButton.setOnClickListener(new WaveRefreshClickListener(this));
        FloatingActionButton showScaleButton = (FloatingActionButton) rootView.findViewById(R.id.btn_display_modular_content);
        showScaleButton.setOnClickListener(new WaveViewClickListener(this));
        showScaleButton.setLabelText(getResources().getString(R.string.marlin_weather_display_scale_button));
    }

    @Override
    public void stopReporting() {
        // Opens the wave scale dialog under the tag "WAVE_SCALE_FRAGMENT_TAG".
        WaveScaleDialogFragment fragment = WaveScaleDialogFragment.newInstance();
        DialogUtils.showDialog(this.getFragmentManager(), fragment, "WAVE_SCALE_FRAGMENT_TAG");
    }

    /**
     * Writes decimal-degree strings into latView and longView with a fixed number of decimals and
     * a hemisphere letter. A null argument leaves its view untouched, and a string that is not
     * numeric throws NumberFormatException.
     */
    void showCoordinateText(String lat, String longt) {
        int format;
        int maxDecimalDigits;
        // Maps the user's location mode to Location.FORMAT_DEGREES (0), FORMAT_MINUTES (1) or
        // FORMAT_SECONDS (2), with 4, 3 or 2 decimals. Unknown modes act like mode 1.
        switch (coordinateFormat) {
            case 1:
                format = 0;
                maxDecimalDigits = 4;
                break;
            case 2:
                format = 1;
                maxDecimalDigits = 3;
                break;
            case 3:
                format = 2;
                maxDecimalDigits = 2;
                break;
            default:
                format = 0;
                maxDecimalDigits = 4;
                break;
        }


        if (lat != null) {
            StringBuilder latBuilder = new StringBuilder(Location.convert(Double.parseDouble(lat), format));
            // The count of decimals is measured from the last character back to the '.'. Without a
            // '.', no trimming or padding happens.
            int usedDecimalDigits = latBuilder.indexOf(".");
            if (usedDecimalDigits != -1) {
                usedDecimalDigits = latBuilder.length() - 1 - usedDecimalDigits;
                // Extra decimals are cut off, not rounded, e.g. "-33.86882" becomes "-33.8688".
                if (usedDecimalDigits > maxDecimalDigits) {
                    latBuilder.delete(latBuilder.length() - (usedDecimalDigits - maxDecimalDigits), latBuilder.length());
                } else if (usedDecimalDigits < maxDecimalDigits) {
                    // Too few decimals are padded with zeros, e.g. "12.5" becomes "12.5000".
                    for (int i = 0; i < maxDecimalDigits - usedDecimalDigits; i++)
                        latBuilder.append('0');
                }
            }

            // The sign becomes a hemisphere letter: "-33.8688" becomes "33.8688 S".
            if (latBuilder.charAt(0) == '-') {
                latBuilder.deleteCharAt(0);
                latBuilder.append(" S");
            } else {
                latBuilder.append(" N");
            }
            int index;
            // Pads a one-digit minutes field after the first ':' to two digits, e.g. "12:5.123 N"
            // becomes "12:05.123 N", and "12:5:30.12" becomes "12:05:30.12". The seconds field is
            // not padded.
            if (format != 0) {
                index = latBuilder.indexOf(":");
                String deg = Character.toString(latBuilder.charAt(index + 2));
                if (deg.equals(".") || deg.equals(":")) {
                    latBuilder.insert(index + 1, "0");
                }
            }

            latBuilder.trimToSize();
            latView.setText(latBuilder.toString());
            latBuilder.setLength(0);
        }

        // Same steps as the latitude block, with W or E as the hemisphere letter.
        if (longt != null) {
            StringBuilder longBuilder = new StringBuilder(Location.convert(Double.parseDouble(longt), format));

            int usedDecimalDigits = longBuilder.indexOf(".");
            if (usedDecimalDigits != -1) {
                usedDecimalDigits = longBuilder.length() - 1 - usedDecimalDigits;
                if (usedDecimalDigits > maxDecimalDigits) {
                    longBuilder.delete(longBuilder.length() - (usedDecimalDigits - maxDecimalDigits), longBuilder.length());
                } else if (usedDecimalDigits < maxDecimalDigits) {
                    for (int i = 0; i < maxDecimalDigits - usedDecimalDigits; i++)
                        longBuilder.append('0');
                }
            }

            if (longBuilder.charAt(0) == '-') {
                longBuilder.deleteCharAt(0);
                longBuilder.append(" W");
            } else {
                longBuilder.append(" E");
            }
            int index;
            if (format != 0) {
                index = longBuilder.indexOf(":");
                String deg = Character.toString(longBuilder.charAt(index + 2));
                if (deg.equals(".") || deg.equals(":")) {
                    longBuilder.insert(index + 1, "0");
                }
            }

            longBuilder.trimToSize();
            longView.setText(longBuilder.toString());
            longBuilder.setLength(0);
        }
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data) {
        // Reports are read first; the alert loader is restarted at the end of this branch because
        // alert positions are measured against the grid origin set here.
        if (loader.getId() == REPORTS_LOADER_ID) {
            AppLogger.debug(TAG, "REPORTS_LOADER_ID count is " + data.getCount());
            ForecastPoint weatherReport = new ForecastPoint();
            waveReports.clear();
            // Rewinds the cursor so every row is read even if it was iterated before.
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                weatherReport = ForecastPoint.fromCursor(data);
                waveReports.add(weatherReport);
            }

            // Only the day of month and the hour come from the report. Year, month and minutes
            // stay at the current GMT time, and the minutes are printed as a literal "00".
            Calendar weatherDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            // An empty result takes the GPS fix only and does not consult the saved position,
            // unlike onCreateView.
            if (waveReports.size() == 0) {
                noReportsFlag = true;
                dateDayText.setText(R.string.no_weather_report);
                dateHourText.setVisibility(View.GONE);
                try {
                    Location lastLocation = locationHelper.getLastLocation((LocationManager.GPS_PROVIDER));
                    shipLatitude = lastLocation.getLatitude();
                    shipLongitude = lastLocation.getLongitude();
                    if (shipLongitude < 0) {
                        shipLongitude = 360 + shipLongitude;
                    }
                    shipLatitude = shipLatitude + 90;
                } catch (NullPointerException npe) {
                    AppLogger.debug(TAG, "Waves Zero Case " + "NullPointerException" + " ");
                } catch (IllegalStateException ise) {
                    AppLogger.debug(TAG, Log.getStackTraceString(ise));
                }
                // Runs after waveReports.clear() above, so the grid holds exactly 16 placeholders.
                fillReportGrid();
                wavesGridView.setAdapter(new WaveGridAdapter(context, waveReports, true));
                drawShip();
            } else {
                // weatherReport is the last row read, so its day and hour label the grid, e.g. day
                // 14, hour 6 shows "06:00".
                weatherDate.set(Calendar.DATE, weatherReport.getDay());
                weatherDate.set(Calendar.HOUR_OF_DAY, weatherReport.getHour());
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                dateDayText.setText(dateFormat.format(weatherDate.getTime()));
                dateFormat = new SimpleDateFormat("HH:'00'", Locale.ENGLISH);
                dateHourText.setText(dateFormat.format(weatherDate.getTime()));
                dateHourText.setVisibility(View.VISIBLE);
                AppLogger.debug(TAG, "Resolution " + weatherReport.getResolution());
                wavesGridView.setAdapter(new WaveGridAdapter(context, waveReports, false));
                // Must be cleared before drawShip, which picks the binary parse of the origin from
                // this flag.
                noReportsFlag = false;
                drawShip();
            }
            // Destroying before initLoader forces a fresh alert query after every reports load.
            try {
                androidx.loader.app.LoaderManager.getInstance(this).destroyLoader(ALERT_LOADER_ID);
                androidx.loader.app.LoaderManager.getInstance(this).initLoader(ALERT_LOADER_ID, null, MarlinWeatherWaveFragment.this);
            } catch (Exception e) {
                AppLogger.errorWithStackTrace(TAG, e.getMessage(), e);
            }
        }
        if (loader.getId() == ALERT_LOADER_ID) {
            try {
                AppLogger.debug(TAG, "ALERT_LOADER_ID count is " + data.getCount());
                WeatherAlert weatherAlerts = new WeatherAlert();
                double startingLatitude, startingLongitude, intensity;
                double latitude1, longitude1, latitude2, longitude2;
                // Removes the views drawn for the previous alert load so markers do not pile up
                // across loads.
                alertReports.clear();
                for (View alertView : alertViews) {
                    typhoonContainer.removeView(alertView);
                }
                alertViews.clear();
                // Reads onward from the cursor's current position.
                while (data.moveToNext()) {
                    weatherAlerts = WeatherAlert.fromCursor(data);
                    alertReports.add(weatherAlerts);
                }
                for (int i = 0; i < alertReports.size(); i++) {
                    alertLatitudes.clear();
                    alertLongitudes.clear();
                    // Alert coordinates are binary text scaled by 10000, like loaded report
                    // coordinates.
                    startingLatitude = (double) Integer.parseInt(alertReports.get(i).getLat(), 2) / 10000;
                    startingLongitude = (double) Integer.parseInt(alertReports.get(i).getLon(), 2) / 10000;
                    latitude1 = (double) Integer.parseInt(alertReports.get(i).getPointOneLat(), 2) / 10000;
                    longitude1 = (double) Integer.parseInt(alertReports.get(i).getPointOneLon(), 2) / 10000;
                    latitude2 = (double) Integer.parseInt(alertReports.get(i).getPointTwoLat(), 2) / 10000;
                    longitude2 = (double) Integer.parseInt(alertReports.get(i).getPointTwoLon(), 2) / 10000;
                    // Intensity is 1 plus a tenth of the binary value, e.g. 40 gives 5.0; 64 gives
                    // 7.4, which is capped at 7.2.
                    intensity = 1 + (double) Integer.parseInt(alertReports.get(i).getTyphoonIntensity(), 2) / 10;
                    AppLogger.debug(TAG, "drawAlertsShip typhoon intensity " + intensity);
                    if (intensity > 7.2) {
                        intensity = 7.2;
                    }
                    alertLatitudes.add(startingLatitude);
                    alertLatitudes.add(latitude1);
                    alertLatitudes.add(latitude2);
                    alertLongitudes.add(startingLongitude);
                    alertLongitudes.add(longitude1);
                    alertLongitudes.add(longitude2);
                    // Forecast hours are 0 for the current position, then each point's delta. The
                    // stored wind direction is doubled to get the arrow rotation in degrees, e.g.
                    // 45 rotates it 90.
                    drawAlerts(alertLatitudes, alertLongitudes, intensity, new int[]{0, alertReports.get(i).getPointOneDeltaTime(), alertReports.get(i).getPointTwoDeltaTime()}, alertReports.get(i).getWindDirection() * 2);
                }
            } catch (Exception e) {
                // Malformed alert data: the remaining alerts are not drawn
            }
        }
    }

    /**
     * No state is released when either loader resets.
     */
    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        if (loader.getId() == REPORTS_LOADER_ID) {

        }
    }

    /**
     * Posts ShipPositionUpdateTask on the UI thread, with direction passed before speed; it does
     * nothing while the fragment is detached.
     */
    public void showAlertMarker(boolean useShipIcon,
                                final String geoSignature,
                                final String gpsDateStr,
                                final String gpsTimeMsg,
                                final String gpsStatusMsg,
                                float speedTHMsg,
                                int directionDIMsg) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new ShipPositionUpdateTask(this, useShipIcon, geoSignature,
                    gpsDateStr, gpsTimeMsg, gpsStatusMsg, directionDIMsg, speedTHMsg));
        }
    }

    public void updateLocation(final Location location) {
        // Only fixes with a positive time are posted, and only while the fragment is attached.
        if (location.getTime() > 0 && getActivity() != null) {
            getActivity().runOnUiThread(new WaveLocationUpdateTask(this, location));
        }
    }

    /**
     * Draws one alert track into typhoonContainer: a scaled typhoon icon with a wind arrow at
     * index 0, then a circle per forecast point, each joined to the previous point by a line and
     * labelled "+Nh". It returns early unless both lists are non-empty and of equal length and a
     * first report exists. Any exception is logged and stops the rest of the drawing.
     */
    private void drawAlerts(List<Double> alertLatitudes, List<Double> alertLongitudes, double intensity, int forecastHours[], float direction) {
        if (alertLatitudes == null || alertLatitudes.isEmpty() || alertLongitudes == null || alertLongitudes.isEmpty() || waveReports == null || waveReports.isEmpty() || waveReports.get(0) == null || alertLongitudes.size() != alertLatitudes.size()) {
            return;
        }
        try {
            int measuredWidth = wavesGridView.getMeasuredWidth();
            int measuredHeight = wavesGridView.getMeasuredHeight();
            int previousWidth = 0;
            int previousHeight = 0;
            int previousP1X = 0;
            int previousP1Y = 0;
            int longX;
            int longY;
            double startingLatitude;
            double startingLongitude;
            double totalLatitude;
            double totalLongitude;
            try {
                // Same origin rules as drawShip: decimal for placeholders with a 4 degree top
                // offset, binary for loaded reports, decimal on a parse failure.
                startingLatitude = (double)Integer.parseInt(waveReports.get(0).getLat(), noReportsFlag ? 10 : 2) / 10000;
                startingLongitude = (double)Integer.parseInt(waveReports.get(0).getLon(), noReportsFlag ? 10 : 2) / 10000;
            } catch (NumberFormatException e) {
                startingLatitude = (double)Integer.parseInt(waveReports.get(0).getLat(), 10) / 10000;
                startingLongitude = (double)Integer.parseInt(waveReports.get(0).getLon(), 10) / 10000;
            }
            if (noReportsFlag) {
                startingLatitude += 4;
            }

            scale = scaleSteps[Integer.valueOf(waveReports.get(0).getResolution(), 2)];
            totalLatitude = scale * 4;
            totalLongitude = scale * 4;
            List<View> views = new ArrayList<View>();
            for (int i = 0; i < alertLatitudes.size(); i++) {
                double eventLatitude;
                double eventLongitude;
                eventLatitude = alertLatitudes.get(i);
                eventLongitude = alertLongitudes.get(i);
                Bitmap bMap;
                // Index 0 is the current position; all later indexes are forecast points.
                boolean futureStep = i != 0;
                if (futureStep) {
                    bMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_future_typhoon_circle);
                } else {
                    bMap = FormatUtils.createScaledIconBitmap(R.drawable.icn_typhoon_n, intensity, getResources());
                }

                LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // Same proportional mapping and antimeridian handling as drawShip, centred on the
                // icon.
                longX = (int) ((((eventLongitude - startingLongitude) / totalLongitude) * (double) measuredWidth) - (bMap.getWidth() / 2));

                if (Math.abs(eventLongitude - startingLongitude) > 180) {
                    eventLongitude = eventLongitude > 180 ? 360 - eventLongitude : eventLongitude;
                    longX = (int) (((eventLongitude + (startingLongitude > 180 ? 360 - startingLongitude : startingLongitude)) / totalLongitude) * (double) measuredWidth - (bMap.getWidth() / 2));
                }
                longY = (int) ((((startingLatitude - eventLatitude) / totalLatitude) * (double) measuredHeight) - (bMap.getHeight() / 2));
                lp.setMargins(Math.abs(longX), longY, 0, 0);
                if (!futureStep) {
                    Bitmap directionIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.typhoon_windarrow);
                    ImageView waveArrowDirection = new ImageView(context);
                    waveArrowDirection.setImageBitmap(directionIcon);
                    LayoutParams arrowlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    // Pivoting at the arrow's bottom centre makes the rotation swing its tip
                    // around the icon centre, where that bottom point is placed.
                    waveArrowDirection.setPivotX(directionIcon.getWidth() / 2);
                    waveArrowDirection.setPivotY(directionIcon.getHeight());
                    arrowlp.setMargins((longX + bMap.getWidth() / 2) - directionIcon.getWidth() / 2,
                            longY + bMap.getHeight() / 2 - directionIcon.getHeight(), 0, 0);
                    waveArrowDirection.setRotation(direction);
                    typhoonContainer.addView(waveArrowDirection, arrowlp);
                    alertViews.add(waveArrowDirection);
                }

                // draw line first if not a first one
                if (i != 0) {
                    LineView lineView;

                    // The line view spans the bounding box of the previous and current icons.
                    // Example: previous at (100,50) size 40x40 and current at (160,80) size 20x20
                    // give a box at (100,50) of 80x50.
                    int width = previousP1X + previousWidth - longX;
                    int height = previousP1Y + previousHeight - longY;
                    int longXTmp = longX;
                    int longYTmp = longY;
                    if (longX > previousP1X) {
                        width = longX + bMap.getWidth() - previousP1X;
                        longXTmp = previousP1X;
                    }
                    if (longY > previousP1Y) {
                        height = longY + bMap.getHeight() - previousP1Y;
                        longYTmp = previousP1Y;
                    }
                    // Icon centres are converted to box coordinates. In the same example the line
                    // runs from (70,40) to (20,20).
                    int x1 = (longX + bMap.getWidth() / 2) - (longXTmp);
                    int y1 = (longY + bMap.getHeight() / 2)  - (longYTmp);
                    int x2 = (previousP1X + previousWidth / 2) - (longXTmp);
                    int y2 = (previousP1Y + previousHeight / 2) - (longYTmp);
                    lineView = new LineView(context, x1, y1, x2, y2);
                    LayoutParams lineParams = new LayoutParams(width, height);
                    lineParams.setMargins(longXTmp, longYTmp, 0, 0);
                    typhoonContainer.addView(lineView, lineParams);
                    alertViews.add(lineView);
                    TextView hoursLegendView = new TextView(context);
                    hoursLegendView.setText(String.format(Locale.getDefault(),"+%1$dh", forecastHours[i]));
                    hoursLegendView.setTextColor(getResources().getColor(R.color.waves_tab_text));
                    hoursLegendView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSize_verySmall));
                    // The bold typeface is created from assets again for every legend.
                    Typeface robotoBold = Typeface.createFromAsset(getResources().getAssets(), "fonts/Roboto-Bold.ttf");
                    hoursLegendView.setTypeface(robotoBold);
                    LayoutParams hoursLegendParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    // The legend sits 6 dp to the right of the icon and a quarter of the icon
                    // height above its top.
                    hoursLegendParams.setMargins((int) (bMap.getWidth() + longX + getResources().getDisplayMetrics().density * 6.0F), longY - bMap.getHeight() / 4, 0, 0);
                    typhoonContainer.addView(hoursLegendView, hoursLegendParams);
                    alertViews.add(hoursLegendView);
                }
                // The previous icon's size and position are kept for the next point's line.
                previousWidth = bMap.getWidth();
                previousHeight = bMap.getHeight();
                ImageView waveTypeImgView = new ImageView(context);
                waveTypeImgView.setImageBitmap(bMap);
                typhoonContainer.addView(waveTypeImgView, lp);
                alertViews.add(waveTypeImgView);
                views.add(waveTypeImgView);
                previousP1X = longX;
                previousP1Y = longY;
            }

            // Icons are raised above the lines and arrows added after them, and each icon gets a
            // click listener.
            for (View currentView : views) {
                currentView.bringToFront();
                currentView.setOnClickListener(new WaveTypeClickListener(this));
            }

            typhoonContainer.requestLayout();
            typhoonContainer.invalidate();
        } catch (Exception e) {
            AppLogger.debug(TAG, Log.getStackTraceString(e));
        }

    }
}
