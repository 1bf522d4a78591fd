/*
 * Supplies forecast tiles to an Android AdapterView such as a grid, turning each ForecastPoint
 * into one inflated cell whose child views are cached in a ViewHolder so recycled cells skip the
 * findViewById lookups. getView treats positions 0..15 as a 4x4 block, shifting each tile's
 * coordinates by row and column multiples of a step held in the shared offset field, and it labels
 * latitude only on the left column and longitude only on the top row. In normal mode coordinates
 * arrive as base-2 strings and the step comes from the first item's resolution. With the empty
 * flag they arrive as decimal strings, the step is 1.0, and only coordinates and a plain
 * background are drawn. Normal mode also shows converted wind speed, a rotated wind arrow and a
 * background colour picked by douglasScale from the wave height.
 */
package com.belvaren.marlinweather.wave;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvaren.log.AppLogger;
import com.belvaren.marlinweather.CoordinateFormatter;
import com.belvaren.marlinweather.model.ForecastPoint;
import com.belvaren.marlinweather.prefs.WeatherPreferences;
import com.belvaren.settings.UserSettings;
import com.belvaren.util.FormatUtils;
import com.belvaren_marlin.R;

import java.util.List;

public class WaveGridAdapter extends BaseAdapter {

    private static final String TAG = WaveGridAdapter.class.getSimpleName();
    /**
     * Grid step sizes indexed by the first item's resolution read as a binary number; the twelve
     * entries cover indexes 0..11, which is why getView caps the index at 11.
     */
    private static final double[] scaleSteps = new double[] {0.01, 0.03, 0.05, 0.1, 0.125, 0.25, 0.5, 1.0, 1.5, 2.5, 5.0, 10.0};
    /**
     * Ascending wave-height bounds that douglasScale searches from the top down; entry i maps to
     * scale value i + 2.
     */
    private static final double[] douglasThresholds = new double[]{0.1, 0.5, 1.25, 2.5, 4.0, 6.0, 9.0, 14.0};
    private Context context;
    private List<ForecastPoint> items;
    private final WeatherPreferences settings;
    /**
     * Chosen once at construction; selects the decimal-coordinate branch of getView with a fixed
     * step of 1.0 instead of the binary-coordinate branch.
     */
    private boolean empty;

    /**
     * Step between neighbouring tiles. It is shared across getView calls: normal mode resets it
     * from the resolution on each call but keeps the previous value when that parse fails, and
     * empty mode sets it to 1.0.
     */
    private double offset = 0.0;

    public WaveGridAdapter(Context context, List<ForecastPoint> items, boolean empty) {
        this.context = context;
        this.items = items;
        this.empty = empty;
        // Reads the list size straight away, so the list must be non-null when the adapter is
        // built.
        AppLogger.debug(TAG, "size is " + this.items.size());
        this.settings = new WeatherPreferences(context);
    }

    /**
     * One knot is 1.852 km/h, so 10 knots gives 18.52.
     */
    public double knotsToKmh(int knots) {
        return knots * 1.852;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Every tile reports itself enabled, so all of them can be selected or clicked.
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
  }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ForecastPoint item = items.get(position);

        View gridView;
        ViewHolder newView;

        int locationMode;
        int decimals = 4;
        int format = 0;

        // Only a fresh inflation builds a ViewHolder; a recycled convertView already carries one
        // in its tag, which the line after this block reads either way.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            gridView = inflater.inflate(R.layout.item_marlin_grid_view, parent, false);

            newView = new ViewHolder();
            newView.latitude = (TextView) gridView.findViewById(R.id.latitude_tile);
            newView.longitude = (TextView) gridView.findViewById(R.id.longitude_tile);
            newView.windSpeed = (TextView) gridView.findViewById(R.id.windspeed_tile);
            newView.beaufort = (TextView) gridView.findViewById(R.id.windspeed_tile_beaufort);
            newView.arrow = (ImageView) gridView.findViewById(R.id.arrow_tile);
            gridView.setTag(newView);
        } else {
            gridView = convertView;
        }

        ViewHolder cachedView = (ViewHolder) gridView.getTag();
        // Both labels are cleared first because only edge tiles set them, and a recycled tile
        // would otherwise keep a label from the position it last showed.
        cachedView.latitude.setText("");
        cachedView.longitude.setText("");

        locationMode = UserSettings.getInstance(context).getLocationMode();

        if (!this.empty) {
            //Calculate wave values
            try {
                // The resolution is a binary string, so "101" gives index 5 and a step of 0.125. A
                // null or unparsable value ends up in the catch and leaves offset unchanged.
                int scaleSet = Integer.valueOf(items.get(0).getResolution(), 2);
                if (scaleSet > 11) { scaleSet = 11; }
                this.offset = scaleSteps[scaleSet];
            } catch (NullPointerException | NumberFormatException e) {
                //leave set to default
            }

            //set wind speed
            if (this.settings.getDisplayWavesCheck()) {
                // Speed text and suffix are only written when the preference is on; otherwise a
                // recycled tile keeps whatever it showed before. The speed is converted to the
                // user's unit and rounded to a whole number.
                cachedView.beaufort.setText(CoordinateFormatter.formatSpeedSuffix(item));
                int windSpeednum = (int) Math.round(CoordinateFormatter.convertSpeed(item.getWindSpeed(), UserSettings.getInstance(context).getSpeedUnit()));
                String windSpeed = String.valueOf(windSpeednum);
                cachedView.windSpeed.setText(windSpeed);
            }

            //set coordinates
            String latString = null;
            // Coordinates come as base-2 strings in ten-thousandths of a degree. For example,
            // "1111101000" parses to 1000 and gives 0.1, and a null value counts as 0.0.
            String lonString = null;
            double lat;
            double lon;

            if (item.getLat() != null) {
                lat = (Double.parseDouble(Integer.toString(Integer.parseInt(item.getLat(), 2))) / 10000);
            } else {
                lat = 0.0;
            }
            if (item.getLon() != null) {
                lon = (Double.parseDouble(Integer.toString(Integer.parseInt(item.getLon(), 2))) / 10000);
            } else {
                lon = 0.0;
            }

            //apply right offset to lat & lon
            switch (position) {
                // Rows of four: positions 0..3 keep the base latitude, and each later row moves
                // one step further south. Positions above 15 get no shift.
                case 0:
                case 1:
                case 2:
                case 3:
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    lat = lat - 1.0 * offset;
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                    lat = lat - 2.0 * offset;
                    break;
                case 12:
                case 13:
                case 14:
                case 15:
                    lat = lat - 3.0 * offset;
                    break;
            }

            // Columns: the column index plus one gives the number of steps added to longitude, so
            // position 6 (row 1, column 2) gets lat - 1 step and lon + 3 steps.
            switch (position) {
                case 0:
                case 4:
                case 8:
                case 12:
                    lon = lon + 1.0 * offset;
                    break;
                case 1:
                case 5:
                case 9:
                case 13:
                    lon = lon + 2.0 * offset;
                    break;
                case 2:
                case 6:
                case 10:
                case 14:
                    lon = lon + 3.0 * offset;
                    break;
                case 3:
                case 7:
                case 11:
                case 15:
                    lon = lon + 4.0 * offset;
                    break;
            }
            AppLogger.debug(TAG,"plat " + lat);
            AppLogger.debug(TAG,"plon " + lon);
            //convert to regular lat/lon
            //handle world wrap
            lat = lat - 90;
            // Latitude has just been shifted by -90, so a stored 0..180 becomes -90..90. Longitude
            // past ±180 is wrapped once by 360, so 181.5 becomes -178.5.
            if (lon > 180) {
                lon = lon - 360;
            } else if (lon < -180) {
                lon = lon + 360;
            }
            AppLogger.debug(TAG,"klat " + lat);
            AppLogger.debug(TAG,"klon " + lon);
            latString = String.valueOf(lat);
            lonString = String.valueOf(lon);
            AppLogger.debug(TAG,"position " + position + "latString " + latString);
            AppLogger.debug(TAG,"position " + position + "lonString " + lonString);

            // Maps the user's location mode to a Location.convert format and the number of digits
            // to keep after the decimal point. Android's FORMAT_DEGREES is 0, so modes 0 and 1
            // give the same output.
            switch (locationMode) {
                case 0:
                default:
                    format  = 0;
                    decimals = 4;
                    break;
                case 1:
                decimals = 4;
                format = Location.FORMAT_DEGREES;
                break;
                case 2:
                    decimals = 3;
                    format = Location.FORMAT_MINUTES;
                    break;
                case 3:
                    decimals = 2;
                    format = Location.FORMAT_SECONDS;
                    break;
            }

            if (latString != null) {
                // Location.convert gives plain degrees, "D:M.m" or "D:M:S.s" depending on format,
                // with a leading minus for negative values.
                StringBuilder latStringBuilder = new StringBuilder(Location.convert(Double.parseDouble(latString), format));
                int posDot = latStringBuilder.indexOf(".");
                if (posDot != -1) {
                    // Counts the digits after the dot so the text can be cut or padded to exactly
                    // `decimals` digits. If there is no dot, the digits are left as they are.
                    int numDec = latStringBuilder.length() - 1 - posDot;

                    if (numDec > decimals) {
                        // The extra digits are cut off, not rounded, so "12.345678" with 4
                        // decimals becomes "12.3456".
                        latStringBuilder.delete(latStringBuilder.length() - (numDec - decimals), latStringBuilder.length());
                    } else if (numDec < decimals) {
                        // Short fractions are padded with zeros, so "5.5" becomes "5.5000".
                        for (int i = 0; i < decimals - numDec; i++) {
                            latStringBuilder.append('0');
                        }
                    }
                }
                // The minus sign is replaced by a hemisphere letter. Zero and positive values read
                // N.
                if (latStringBuilder.charAt(0) == '-') {
                    latStringBuilder.deleteCharAt(0);
                    latStringBuilder.append(" S");
                } else {
                    latStringBuilder.append(" N");
                }

                // In minute and second formats, a one-digit minutes field is padded to two digits.
                // For "12:5.123 N" the character two places after the first colon is '.', so a '0'
                // goes in after the colon, giving "12:05.123 N". Only the first field after the
                // colon is checked, so seconds are not padded.
                if (format != 0) {
                    posDot = latStringBuilder.indexOf(":");
                    String tempString = Character.toString(latStringBuilder.charAt(posDot + 2));
                    if (tempString.equals(".") || tempString.equals(":")) {
                        latStringBuilder.insert(posDot + 1, "0");
                    }
                }
                latStringBuilder.trimToSize();
                // Only the left column (positions 0, 4, 8, 12) shows its latitude, so each row is
                // labelled once.
                switch (position) {
                    case 0:
                    case 4:
                    case 8:
                    case 12:
                        cachedView.latitude.setText(latStringBuilder.toString());
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                    case 9:
                    case 10:
                    case 11:
                    case 13:
                    case 14:
                    case 15:
                    default:
                        break;
                }
                latStringBuilder.setLength(0);
            }

            if (lonString != null) {
                // Longitude goes through the same trim, pad and minute-padding steps as latitude,
                // with W/E instead of S/N.
                StringBuilder lonStringBuilder = new StringBuilder(Location.convert(Double.parseDouble(lonString), format));
                int posDot = lonStringBuilder.indexOf(".");
                if (posDot != -1) {
                    int numDec = lonStringBuilder.length() - 1 - posDot;

                    if (numDec > decimals) {
                        lonStringBuilder.delete(lonStringBuilder.length() - (numDec - decimals), lonStringBuilder.length());
                    } else if (numDec < decimals) {
                        for (int i = 0; i < decimals - numDec; i++) {
                            lonStringBuilder.append('0');
                        }
                    }
                }
                if (lonStringBuilder.charAt(0) == '-') {
                    lonStringBuilder.deleteCharAt(0);
                    lonStringBuilder.append(" W");
                } else {
                    lonStringBuilder.append(" E");
                }

                if (format != 0) {
                    posDot = lonStringBuilder.indexOf(":");
                    String tempString = Character.toString(lonStringBuilder.charAt(posDot + 2));
                    if (tempString.equals(".") || tempString.equals(":")) {
                        lonStringBuilder.insert(posDot + 1, "0");
                    }

                }
                lonStringBuilder.trimToSize();
                // Only the top row (positions 0..3) shows its longitude, so each column is
                // labelled once.
                switch (position) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        cachedView.longitude.setText(lonStringBuilder.toString());
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    default:
                        break;
                }
                lonStringBuilder.setLength(0);
            }

            //Calculate wave douglas scale and arrow
            float degree = Float.valueOf(item.getWindDirection() * 2);
            // The wind direction is used doubled as the arrow rotation, so a stored 45 turns the
            // arrow 90 degrees.
            AppLogger.debug(TAG,"position:  " +  position + "::" + item.getWindDirection());
            AppLogger.debug(TAG,"position wavespeed:  " +  position + "::" + item.getWindSpeed());
            AppLogger.debug(TAG,"position waveheight:  " +  position + "::" + (item.getWaveHeight() / 10.0));

            // Wave height is stored in tenths, so a stored 30 means 3.0. That is above 2.5, which
            // gives scale 5 and background_4.
            int douglas = douglasScale(item.getWaveHeight() / 10.0);
            AppLogger.debug(TAG,"position:" +  position + "::mts is " + (item.getWaveHeight() / 10.0) + "douglas is " + douglas);
            // Scale values with no case here leave the background the tile already had.
            switch(douglas) {
                case 0:
                case 1:
                case 2: {
                    gridView.setBackgroundResource(R.color.background_1);
                    break;
                }
                case 3: {
                    gridView.setBackgroundResource(R.color.background_2);
                    break;
                }
                case 4: {
                    gridView.setBackgroundResource(R.color.background_3);
                    break;
                }
                case 5: {
                    gridView.setBackgroundResource(R.color.background_4);
                    break;
                }
                case 6:
                case 7: {
                    gridView.setBackgroundResource(R.color.background_5);
                    break;
                }
                case 8:
                case 9: {
                    gridView.setBackgroundResource(R.color.background_6);
                    break;
                }
            }

            AppLogger.debug(TAG, "degree is " + degree);
            // The arrow bitmap is built from wind speed and direction. When none comes back, the
            // ImageView keeps its previous image and rotation.
            Bitmap beaufortImage = FormatUtils.createBeaufortArrowBitmap(item.getWindSpeed(), degree, this.context.getResources());
            if (null != beaufortImage) {
                cachedView.arrow.setRotation(degree);
                cachedView.arrow.setImageBitmap(beaufortImage);
            }

        } else {
            // Empty mode draws only coordinates on a plain background; speed text and arrow are
            // not touched, so recycled tiles keep theirs.
            gridView.setBackgroundResource(R.color.marlin_background);
            this.offset = 1.0;

            double lat;
            double lon;

            // Unlike normal mode, these strings are parsed as decimal, so "900000" gives 90.0.
            if (item.getLat() != null) {
                lat = (Double.parseDouble(Integer.toString(Integer.parseInt(item.getLat()))) / 10000);
            } else {
                lat = 0.0;
            }
            if (item.getLon() != null) {
                lon = (Double.parseDouble(Integer.toString(Integer.parseInt(item.getLon()))) / 10000);
            } else {
                lon = 0.0;
            }
            AppLogger.debug(TAG,"empty lat " + lat);
            AppLogger.debug(TAG,"empty lon " + lon);
            // The base latitude is moved up four steps of 1.0 before the row shifts. For example,
            // a base of 90.0 at position 4 becomes 94 - 1 = 93, which is 3.0 after the shift by
            // -90.
            lat = lat + 4.0;
            //apply right offset to lat & lon
            switch (position) {
                case 0:
                case 1:
                case 2:
                case 3:
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    lat = lat - 1.0 * offset;
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                    lat = lat - 2.0 * offset;
                    break;
                case 12:
                case 13:
                case 14:
                case 15:
                    lat = lat - 3.0 * offset;
                    break;
            }

            switch (position) {
                case 0:
                case 4:
                case 8:
                case 12:
                    lon = lon + 1.0 * offset;
                    break;
                case 1:
                case 5:
                case 9:
                case 13:
                    lon = lon + 2.0 * offset;
                    break;
                case 2:
                case 6:
                case 10:
                case 14:
                    lon = lon + 3.0 * offset;
                    break;
                case 3:
                case 7:
                case 11:
                case 15:
                    lon = lon + 4.0 * offset;
                    break;
            }
            AppLogger.debug(TAG,"plat " + lat);
            AppLogger.debug(TAG,"plon " + lon);
            //convert to regular lat/lon
            lat = lat - 90;
            //handle world wrap
            if (lon > 180) {
                // Same single wrap by 360 as in normal mode; latitude was shifted by -90 just
                // above.
                lon = lon - 360;
            } else if (lon < -180) {
                lon = lon + 360;
            }
            AppLogger.debug(TAG,"klat " + lat);
            AppLogger.debug(TAG,"klon " + lon);
            String latString = String.valueOf(lat);
            String lonString = String.valueOf(lon);
            AppLogger.debug(TAG,"position " + position + "latString " + latString);
            AppLogger.debug(TAG,"position " + position + "lonString " + lonString);

            // Same mode-to-format mapping as in normal mode, so the labels here match that layout.
            switch (locationMode) {
                case 0:
                default:
                    format  = 0;
                    decimals = 4;
                    break;
                case 1:
                    decimals = 4;
                    format = Location.FORMAT_DEGREES;
                    break;
                case 2:
                    decimals = 3;
                    format = Location.FORMAT_MINUTES;
                    break;
                case 3:
                    decimals = 2;
                    format = Location.FORMAT_SECONDS;
                    break;
            }

            if (latString != null) {
                // Same trimming, hemisphere and minute-padding steps as in normal mode. The
                // latitude is set only on the left column.
                StringBuilder latStringBuilder = new StringBuilder(Location.convert(Double.parseDouble(latString), format));
                int posDot = latStringBuilder.indexOf(".");
                if (posDot != -1) {
                    int numDec = latStringBuilder.length() - 1 - posDot;

                    if (numDec > decimals) {
                        latStringBuilder.delete(latStringBuilder.length() - (numDec - decimals), latStringBuilder.length());
                    } else if (numDec < decimals) {
                        for (int i = 0; i < decimals - numDec; i++) {
                            latStringBuilder.append('0');
                        }
                    }
                }
                if (latStringBuilder.charAt(0) == '-') {
                    latStringBuilder.deleteCharAt(0);
                    latStringBuilder.append(" S");
                } else {
                    latStringBuilder.append(" N");
                }

                if (format != 0) {
                    posDot = latStringBuilder.indexOf(":");
                    String tempString = Character.toString(latStringBuilder.charAt(posDot + 2));
                    if (tempString.equals(".") || tempString.equals(":")) {
                        latStringBuilder.insert(posDot + 1, "0");
                    }
                }
                latStringBuilder.trimToSize();
                switch (position) {
                    case 0:
                    case 4:
                    case 8:
                    case 12:
                        cachedView.latitude.setText(latStringBuilder.toString());
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                    case 9:
                    case 10:
                    case 11:
                    case 13:
                    case 14:
                    case 15:
                    default:
                        break;
                }
                latStringBuilder.setLength(0);
            }

            if (lonString != null) {
                // Longitude formatting mirrors normal mode. The label is set only on the top row.
                StringBuilder lonStringBuilder = new StringBuilder(Location.convert(Double.parseDouble(lonString), format));
                int posDot = lonStringBuilder.indexOf(".");
                if (posDot != -1) {
                    int numDec = lonStringBuilder.length() - 1 - posDot;

                    if (numDec > decimals) {
                        lonStringBuilder.delete(lonStringBuilder.length() - (numDec - decimals), lonStringBuilder.length());
                    } else if (numDec < decimals) {
                        for (int i = 0; i < decimals - numDec; i++) {
                            lonStringBuilder.append('0');
                        }
                    }
                }
                if (lonStringBuilder.charAt(0) == '-') {
                    lonStringBuilder.deleteCharAt(0);
                    lonStringBuilder.append(" W");
                } else {
                    lonStringBuilder.append(" E");
                }

                if (format != 0) {
                    posDot = lonStringBuilder.indexOf(":");
                    String tempString = Character.toString(lonStringBuilder.charAt(posDot + 2));
                    if (tempString.equals(".") || tempString.equals(":")) {
                        lonStringBuilder.insert(posDot + 1, "0");
                    }

                }
                lonStringBuilder.trimToSize();
                switch (position) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        cachedView.longitude.setText(lonStringBuilder.toString());
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    default:
                        break;
                }
                lonStringBuilder.setLength(0);
            }
        }
        // The returned view carries its ViewHolder in its tag, so a later getView can reuse it as
        // convertView.
        return gridView;
    }

    /**
     * Scans from the largest bound down and returns i + 2 for the first bound the height exceeds,
     * and 0 when it exceeds none. Bounds are strict, so 0.5 gives 2 and 0.51 gives 3; 1 is never
     * returned.
     */
    private int douglasScale(double waveHeight) {
        for (int i = douglasThresholds.length - 1; i >= 0; i--)
            if (waveHeight > douglasThresholds[i])
                return (i + 2) > 9 ? 9 : i + 2;
        return 0;
    }

    /**
     * Holds the five child views of one tile. It is stored as the tile's tag so recycled tiles
     * skip the lookups.
     */
    private class ViewHolder {
        private TextView latitude;
        private TextView longitude;
        private TextView windSpeed;
        private TextView beaufort;
        private ImageView arrow;
    }
}
