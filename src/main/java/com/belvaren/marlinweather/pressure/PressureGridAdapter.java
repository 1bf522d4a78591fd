/*
 * Feeds a GridView with one cell per ForecastPoint, where positions 0 to 15 form four rows of
 * four. Each cell's coordinate is its own base latitude and longitude plus a step chosen by row
 * and column, formatted in the user's location mode, and it is shown only along the top row and
 * the left column. There are two render paths. The default path reads the step size from the first
 * item's resolution and adds wind speed, a Beaufort arrow and a pressure-banded background. The
 * Marlin style uses a fixed 1-degree step starting 4 degrees north and a single background colour.
 */
package com.belvaren.marlinweather.pressure;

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

/**
 * This class is responsible for taking our data object containing the grid locations
 * array along with the corresponding pressure values. It then places the data into the gridview
 * and scales it accordingly.
 */
public class PressureGridAdapter extends BaseAdapter {

    /**
     * Stored as given, not copied, so getCount and getView always read the caller's current list
     * in its order.
     */
    private Context context;
    private List<ForecastPoint> items;
    private static final String TAG = PressureGridAdapter.class.getName();
    private LayoutInflater inflater = null;
    /**
     * Step in degrees between neighbouring cells. It is a field shared by all getView calls, so a
     * failed resolution parse keeps the value from the last successful call, or 0 if none has
     * succeeded yet.
     */
    private double offset = 0;
    /**
     * Twelve step sizes in degrees, indexed by the parsed resolution. Index 11 is the last one,
     * which is why the parse clamps to 11.
     */
    private static final double latitudeSteps[] = {
            .01, .03, .05, .1, .125, .25, .5, 1., 1.5, 2.5, 5., 10.};
    /**
     * Read once in the constructor, so a later change of location mode only shows up in a new
     * adapter. The value 2 selects minutes, 3 selects seconds, and anything else selects decimal
     * degrees.
     */
    private int mode;
    /**
     * Fixes which of getView's two branches renders every cell for the adapter's whole life.
     */
    private boolean useMarlinStyle;
    private final WeatherPreferences settings;


    /**
     * Caches the inflater, the location mode and a WeatherPreferences built on the application
     * context. The items list must be non-null, because its size is logged right here.
     */
    public PressureGridAdapter(Context context, List<ForecastPoint> items, boolean useMarlinStyle) {
        this.context = context;
        this.items = items;
        this.useMarlinStyle = useMarlinStyle;
        AppLogger.debug(TAG, "size is " + items.size());
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mode = UserSettings.getInstance(context).getLocationMode();
        settings = new WeatherPreferences(context.getApplicationContext());
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Ids are just positions, so they stay stable only while the list is not reordered.
     */
    public long getItemId(int position) {
        return position;
    }

    public boolean isEnabled(int position) {
        return true;
    }

    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Fills one cell. It derives the coordinate as base plus row and column shift, undoes the
     * stored +90 latitude shift, wraps the longitude, formats both, and writes them only on edge
     * cells. The rest depends on useMarlinStyle.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ForecastPoint pointObject = items.get(position);
        AppLogger.debug(TAG, "robin is " + position);
        ViewHolder holder;

        // A new cell is inflated only when no recycled view is offered. A recycled cell reuses the
        // ViewHolder kept in its tag, so findViewById is not repeated.
        if (v == null) {
            v = inflater.inflate(R.layout.item_marlin_grid_view, parent, false);
            holder = new ViewHolder();
            holder.latitudeView = v.findViewById(R.id.latitude_tile);
            holder.longitudeView = v.findViewById(R.id.longitude_tile);
            holder.windSpeedView = v.findViewById(R.id.windspeed_tile);
            holder.beaufortView = v.findViewById(R.id.windspeed_tile_beaufort);
            holder.arrowView = v.findViewById(R.id.arrow_tile);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        if (!useMarlinStyle) {

            // If the resolution cannot be read, the caught exception leaves offset at its previous
            // value. Before any successful parse that value is 0, so every cell then shows its
            // unshifted base coordinate.
            try {
                // The first item's resolution, parsed as a base-2 string, picks the step for every
                // cell. For example, "111" gives 7 and a step of 1.0 degree, while "1100" gives
                // 12, which is clamped to 11 for a step of 10 degrees.
                int kres = Integer.valueOf(items.get(0).getResolution(), 2);
                AppLogger.debug(TAG, "kres is  " + kres);
                if (kres > 11) kres = 11;
                offset = latitudeSteps[kres];
            } catch (NullPointerException | NumberFormatException e) {

            }

            // The wind speed number and its suffix are written only when the display-pressure
            // setting is on; otherwise this method does not touch those two views.
            if (settings.getDisplayPressureCheck()) {
                holder.beaufortView.setText(CoordinateFormatter.formatSpeedSuffix(pointObject));
                // Converts the point's wind speed into the user's chosen speed unit and rounds it
                // to a whole number for display.
                int value = (int) Math.round(CoordinateFormatter.convertSpeed((pointObject.getWindSpeed()), UserSettings.getInstance(context).getSpeedUnit()));
                holder.windSpeedView.setText(String.valueOf(value));
            }

            double blat, blon;
            // Base coordinates are parsed as base-2 integer strings and divided by 10000 to give
            // degrees. A null string falls back to 0.
            if (pointObject.getLat() != null) {
                int iblat = Integer.parseInt(pointObject.getLat(), 2);
                blat = (double) iblat / 10000.;
            } else {
                blat = 0.;
            }
            if (pointObject.getLon() != null) {
                int iblon = Integer.parseInt(pointObject.getLon(), 2);
                blon = (double) iblon / 10000.;
            } else {
                blon = 0.;
            }

            // Rows: positions 0-3, 4-7, 8-11 and 12-15 move south by 0, 1, 2 and 3 steps. Any
            // position above 15 gets no shift.
            switch (position) {
                case 0:
                    break;
                case 1:
                    break;
                case 2:
                    break;
                case 3:
                    break;
                case 4:
                    blat -= offset * 1.;
                    break;
                case 5:
                    blat -= offset * 1.;
                    break;
                case 6:
                    blat -= offset * 1.;
                    break;
                case 7:
                    blat -= offset * 1.;
                    break;
                case 8:
                    blat -= offset * 2.;
                    break;
                case 9:
                    blat -= offset * 2.;
                    break;
                case 10:
                    blat -= offset * 2.;
                    break;
                case 11:
                    blat -= offset * 2.;
                    break;
                case 12:
                    blat -= offset * 3.;
                    break;
                case 13:
                    blat -= offset * 3.;
                    break;
                case 14:
                    blat -= offset * 3.;
                    break;
                case 15:
                    blat -= offset * 3.;
                    break;
            }
            // Columns: position modulo 4 values of 0 to 3 move east by 1 to 4 steps, so even the
            // first column sits one step east of its base. For example, position 6 with a 0.5 step
            // gets latitude -0.5 and longitude +1.5.
            switch (position) {
                case 0:
                    blon += offset * 1.;
                    break;
                case 1:
                    blon += offset * 2.;
                    break;
                case 2:
                    blon += offset * 3.;
                    break;
                case 3:
                    blon += offset * 4.;
                    break;
                case 4:
                    blon += offset * 1.;
                    break;
                case 5:
                    blon += offset * 2.;
                    break;
                case 6:
                    blon += offset * 3.;
                    break;
                case 7:
                    blon += offset * 4.;
                    break;
                case 8:
                    blon += offset * 1.;
                    break;
                case 9:
                    blon += offset * 2.;
                    break;
                case 10:
                    blon += offset * 3.;
                    break;
                case 11:
                    blon += offset * 4.;
                    break;
                case 12:
                    blon += offset * 1.;
                    break;
                case 13:
                    blon += offset * 2.;
                    break;
                case 14:
                    blon += offset * 3.;
                    break;
                case 15:
                    blon += offset * 4.;
                    break;
            }


            //Undo the +90 latitude shift and wrap the longitude into -180..180
            blat -= 90;
            // One wrap brings a shifted longitude into range. For example, 287.5 becomes -72.5,
            // which is later shown with W.
            if (blon > 180) {
                blon -= 360;
            } else if (blon < -180) {
                blon += 360;
            }

            AppLogger.debug(TAG, "klat " + blat);
            AppLogger.debug(TAG, "klon " + blon);

            String latString = String.valueOf(blat);
            String lngString = String.valueOf(blon);

            //map the location display mode to a Location.convert format and its fraction digits
            int fmt;
            int fracDigits;
            if (mode == 2) {
                fmt = Location.FORMAT_MINUTES;
                fracDigits = 3;
            } else if (mode == 3) {
                fmt = Location.FORMAT_SECONDS;
                fracDigits = 2;
            } else {
                fmt = Location.FORMAT_DEGREES;
                fracDigits = 4;
            }

            AppLogger.debug(TAG, "position " + position + "latString " + latString);
            AppLogger.debug(TAG, "position " + position + "lonString " + lngString);


            if (latString != null) {
                StringBuilder latText = new StringBuilder(Location.convert(Double.parseDouble(latString), fmt));
                int pos = latText.indexOf(".");
                if (pos != -1) {
                    // Forces the fraction to exactly fracDigits digits, truncating rather than
                    // rounding, or padding with zeros. In degree mode "12.34567" becomes "12.3456"
                    // and "12.5" becomes "12.5000". This runs before the hemisphere suffix is
                    // added, so the suffix is not counted.
                    int digits = latText.length() - 1 - pos;
                    if (digits > fracDigits) {
                        latText.delete(latText.length() - (digits - fracDigits), latText.length());
                    } else if (digits < fracDigits) {
                        for (int i = 0; i < fracDigits - digits; i++) {
                            latText.append('0');
                        }
                    }
                }

                // The sign is turned into a hemisphere letter: -33.8688 ends as "33.8688 S", while
                // zero and positive values get N.
                char b = latText.charAt(0);
                if (b == '-') {
                    latText.deleteCharAt(0);
                    latText.append(" S");
                } else {
                    latText.append(" N");
                }

                // In minutes and seconds modes, a one-digit minutes field is zero-padded after the
                // first colon. The check looks two characters past the colon for '.' or ':', so
                // "33:5.118 N" becomes "33:05.118 N".
                if (fmt != Location.FORMAT_DEGREES) {
                    pos = latText.indexOf(":");
                    String str = Character.toString(latText.charAt(pos + 2));
                    if (str.equals(".") || str.equals(":")) {
                        latText.insert((pos + 1), "0");
                    }
                }
                latText.trimToSize();
                // Cleared first because a recycled cell may still carry text from another
                // position. Only the first cell of each row, at positions 0, 4, 8 and 12, gets the
                // latitude label.
                holder.latitudeView.setText("");
                switch (position) {
                    case 0: //1st row of grid view
                        holder.latitudeView.setText(latText.toString());
                        break;
                    case 4: //2nd row of grid view
                        holder.latitudeView.setText(latText.toString());
                        break;
                    case 8: //3rd row of grid view
                        holder.latitudeView.setText(latText.toString());
                        break;
                    case 12: //4th row of grid view
                        holder.latitudeView.setText(latText.toString());
                        break;
                    default:
                        break;
                }
                latText.setLength(0);
            }
            if (lngString != null) {
                StringBuilder lonText = new StringBuilder(Location.convert(Double.parseDouble(lngString), fmt));
                int pos = lonText.indexOf(".");
                if (pos != -1) {
                    int digits = lonText.length() - 1 - pos;
                    if (digits > fracDigits) {
                        lonText.delete(lonText.length() - (digits - fracDigits), lonText.length());
                    } else if (digits < fracDigits) {
                        for (int i = 0; i < fracDigits - digits; i++) {
                            lonText.append('0');
                        }
                    }
                }

                char b = lonText.charAt(0);
                if (b == '-') {
                    lonText.deleteCharAt(0);
                    lonText.append(" W");
                } else {
                    lonText.append(" E");
                }

                if (fmt != Location.FORMAT_DEGREES) {
                    pos = lonText.indexOf(":");
                    String str = Character.toString(lonText.charAt(pos + 2));
                    if (str.equals(".") || str.equals(":")) {
                        lonText.insert((pos + 1), "0");
                    }
                }
                lonText.trimToSize();
                // Same clearing for longitude. Only the top row, positions 0 to 3, labels its
                // column.
                holder.longitudeView.setText("");
                switch (position) {
                    case 0:     //1st column
                        holder.longitudeView.setText(lonText.toString());
                        break;
                    case 1:     //2nd column
                        holder.longitudeView.setText(lonText.toString());
                        break;
                    case 2:     //3rd column
                        holder.longitudeView.setText(lonText.toString());
                        break;
                    case 3:     //4th column
                        holder.longitudeView.setText(lonText.toString());
                        break;
                    default:
                        break;
                }
                lonText.setLength(0);
            }

            AppLogger.debug(TAG, "position:  " + position + "::" + pointObject.getWindDirection());
            AppLogger.debug(TAG, "position wavespeed:  " + position + "::" + pointObject.getWindSpeed());
            AppLogger.debug(TAG, "position waveheight:  " + position + "::" + (double) pointObject.getWaveHeight() / (double) 10 + "");

            // The stored direction is doubled to get the rotation, and that rotation is used both
            // to build the arrow bitmap and to rotate the ImageView.
            float arrowRotation = Float.valueOf(pointObject.getWindDirection() * 2);

            int pressure;
            pressure = pointObject.getPressure();
            AppLogger.debug(TAG, "pressure is " + pressure + "::position:" + position);


            // The stored pressure is offset by 847 before banding. The bands are: up to 965 gives
            // background_6, 966-980 background_5, 981-1015 background_4, 1016-1035 background_3,
            // 1036-1040 background_2, and above 1040 background_1. For example, a stored 170 gives
            // 1017 and background_3. Every int falls in exactly one band, so this branch always
            // sets a background.
            pressure = pressure + 847;
            if (pressure <= 965) {
                v.setBackgroundResource(R.color.background_6);
            } else if (pressure > 965 && pressure <= 980) {
                v.setBackgroundResource(R.color.background_5);
            } else if (pressure > 980 && pressure <= 1015) {
                v.setBackgroundResource(R.color.background_4);
            } else if (pressure > 1015 && pressure <= 1035) {
                v.setBackgroundResource(R.color.background_3);
            } else if (pressure > 1035 && pressure <= 1040) {
                v.setBackgroundResource(R.color.background_2);
            } else if (pressure > 1040) {
                v.setBackgroundResource(R.color.background_1);
            }

            // The arrow is set only when the helper returns a bitmap; on null the ImageView keeps
            // its previous image and rotation.
            Bitmap b = FormatUtils.createBeaufortArrowBitmap(pointObject.getWindSpeed(),
                    arrowRotation, context.getResources());
            if (b != null) {
                holder.arrowView.setRotation(arrowRotation);
                holder.arrowView.setImageBitmap(b);
            }

        } else { //useMarlinStyle
            // Marlin style skips the wind, arrow and pressure display and uses one background
            // colour for every cell.
            v.setBackgroundResource(R.color.marlin_background);
            //setting a fixed 'offset' value of 1 degree
            offset = 1.;
            double blat, blon;
            if (pointObject.getLat() != null) {
                // Unlike the default branch, base coordinates here are parsed as decimal strings.
                // For example, "1300000" becomes 130.0 degrees after dividing by 10000.
                int iblat = Integer.parseInt(pointObject.getLat());
                blat = (double) iblat / 10000.;
            } else {
                blat = 0.;
            }
            if (pointObject.getLon() != null) {
                int iblon = Integer.parseInt(pointObject.getLon());
                blon = (double) iblon / 10000.;
            } else {
                blon = 0.;
            }

            blat += 4;   //start 4 degrees N of the base latitude
            // Because of the 4-degree start, rows land 4, 3, 2 and 1 degrees north of the base.
            // For example, a base of 130.0 at position 8 gives 132.0, then 42.0 after the -90
            // step, shown as "42.0000 N" in degree mode.
            switch (position) {
                case 0:
                    break;
                case 1:
                    break;
                case 2:
                    break;
                case 3:
                    break;
                case 4:
                    blat -= offset * 1.;
                    break;
                case 5:
                    blat -= offset * 1.;
                    break;
                case 6:
                    blat -= offset * 1.;
                    break;
                case 7:
                    blat -= offset * 1.;
                    break;
                case 8:
                    blat -= offset * 2.;
                    break;
                case 9:
                    blat -= offset * 2.;
                    break;
                case 10:
                    blat -= offset * 2.;
                    break;
                case 11:
                    blat -= offset * 2.;
                    break;
                case 12:
                    blat -= offset * 3.;
                    break;
                case 13:
                    blat -= offset * 3.;
                    break;
                case 14:
                    blat -= offset * 3.;
                    break;
                case 15:
                    blat -= offset * 3.;
                    break;
            }
            // Columns sit 1 to 4 degrees east of the base longitude, just as in the default
            // branch.
            switch (position) {
                case 0:
                    blon += offset * 1.;
                    break;
                case 1:
                    blon += offset * 2.;
                    break;
                case 2:
                    blon += offset * 3.;
                    break;
                case 3:
                    blon += offset * 4.;
                    break;
                case 4:
                    blon += offset * 1.;
                    break;
                case 5:
                    blon += offset * 2.;
                    break;
                case 6:
                    blon += offset * 3.;
                    break;
                case 7:
                    blon += offset * 4.;
                    break;
                case 8:
                    blon += offset * 1.;
                    break;
                case 9:
                    blon += offset * 2.;
                    break;
                case 10:
                    blon += offset * 3.;
                    break;
                case 11:
                    blon += offset * 4.;
                    break;
                case 12:
                    blon += offset * 1.;
                    break;
                case 13:
                    blon += offset * 2.;
                    break;
                case 14:
                    blon += offset * 3.;
                    break;
                case 15:
                    blon += offset * 4.;
                    break;
            }


            AppLogger.debug(TAG, "plat " + blat);
            AppLogger.debug(TAG, "plon " + blon);
            //Undo the +90 latitude shift and wrap the longitude into -180..180
            blat -= 90;
            // For example, a base of 286.5 in column 0 gives 287.5, which wraps to -72.5 and is
            // shown as "72.5000 W" in degree mode.
            if (blon > 180) {
                blon -= 360;
            } else if (blon < -180) {
                blon += 360;
            }
            AppLogger.debug(TAG, "klat " + blat);
            AppLogger.debug(TAG, "klon " + blon);
            String latString = String.valueOf(blat);
            String lngString = String.valueOf(blon);

            //map the location display mode to a Location.convert format and its fraction digits
            int fmt;
            int fracDigits;
            if (mode == 2) {
                fmt = Location.FORMAT_MINUTES;
                fracDigits = 3;
            } else if (mode == 3) {
                fmt = Location.FORMAT_SECONDS;
                fracDigits = 2;
            } else {
                fmt = Location.FORMAT_DEGREES;
                fracDigits = 4;
            }

            AppLogger.debug(TAG, "position " + position + "latString " + latString);
            AppLogger.debug(TAG, "position " + position + "lonString " + lngString);


            // The formatting, digit padding and edge-only labelling below repeat the default
            // branch line for line, so keep both copies in step when changing either.
            if (latString != null) {
                StringBuilder latText = new StringBuilder(Location.convert(Double.parseDouble(latString), fmt));
                int pos = latText.indexOf(".");
                if (pos != -1) {
                    int digits = latText.length() - 1 - pos;
                    if (digits > fracDigits) {
                        latText.delete(latText.length() - (digits - fracDigits), latText.length());
                    } else if (digits < fracDigits) {
                        for (int i = 0; i < fracDigits - digits; i++) {
                            latText.append('0');
                        }
                    }
                }

                char b = latText.charAt(0);
                if (b == '-') {
                    latText.deleteCharAt(0);
                    latText.append(" S");
                } else {
                    latText.append(" N");
                }

                if (fmt != Location.FORMAT_DEGREES) {
                    pos = latText.indexOf(":");
                    String str = Character.toString(latText.charAt(pos + 2));
                    if (str.equals(".") || str.equals(":")) {
                        latText.insert((pos + 1), "0");
                    }
                }
                latText.trimToSize();
                holder.latitudeView.setText("");
                switch (position) {
                    case 0: //1st row of grid view
                        holder.latitudeView.setText(latText.toString());
                        break;
                    case 4: //2nd row of grid view
                        holder.latitudeView.setText(latText.toString());
                        break;
                    case 8: //3rd row of grid view
                        holder.latitudeView.setText(latText.toString());
                        break;
                    case 12: //4th row of grid view
                        holder.latitudeView.setText(latText.toString());
                        break;
                    default:
                        break;
                }
                latText.setLength(0);
            }
            if (lngString != null) {
                StringBuilder lonText = new StringBuilder(Location.convert(Double.parseDouble(lngString), fmt));
                int pos = lonText.indexOf(".");
                if (pos != -1) {
                    int digits = lonText.length() - 1 - pos;
                    if (digits > fracDigits) {
                        lonText.delete(lonText.length() - (digits - fracDigits), lonText.length());
                    } else if (digits < fracDigits) {
                        for (int i = 0; i < fracDigits - digits; i++) {
                            lonText.append('0');
                        }
                    }
                }

                char b = lonText.charAt(0);
                if (b == '-') {
                    lonText.deleteCharAt(0);
                    lonText.append(" W");
                } else {
                    lonText.append(" E");
                }

                if (fmt != Location.FORMAT_DEGREES) {
                    pos = lonText.indexOf(":");
                    String str = Character.toString(lonText.charAt(pos + 2));
                    if (str.equals(".") || str.equals(":")) {
                        lonText.insert((pos + 1), "0");
                    }
                }
                lonText.trimToSize();
                holder.longitudeView.setText("");
                switch (position) {
                    case 0:     //1st column
                        holder.longitudeView.setText(lonText.toString());
                        break;
                    case 1:     //2nd column
                        holder.longitudeView.setText(lonText.toString());
                        break;
                    case 2:     //3rd column
                        holder.longitudeView.setText(lonText.toString());
                        break;
                    case 3:     //4th column
                        holder.longitudeView.setText(lonText.toString());
                        break;
                    default:
                        break;
                }
                lonText.setLength(0);
            }


        }
        // The same view object is returned whether it was new or recycled, so the GridView can
        // recycle it again.
        return v;
    }

    /**
     * Holds the five child views found at inflation, so recycled cells skip findViewById. The
     * Marlin branch writes only the latitude and longitude views.
     */
    private class ViewHolder {
        private TextView latitudeView;
        private TextView longitudeView;
        private TextView windSpeedView;
        private TextView beaufortView;
        private ImageView arrowView;
    }
}
