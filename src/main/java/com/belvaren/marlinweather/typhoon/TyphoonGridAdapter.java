/*
 * List adapter that builds grid cells for a list of forecast points and, unless it is blank,
 * writes coordinate labels into a fixed set of cells. Each point's latitude and longitude arrive
 * as base-2 digit strings, which are parsed and divided by 10000. The latitude then has 90
 * subtracted and the longitude is wrapped into -180 to 180. The text is formatted by
 * android.location.Location in the mode chosen by the user's location setting. It is cut or
 * zero-padded to a set number of decimals and tagged with a hemisphere letter. A blank adapter
 * only paints each cell's background.
 */
package com.belvaren.marlinweather.typhoon;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvaren.log.AppLogger;
import com.belvaren.marlinweather.model.ForecastPoint;
import com.belvaren.settings.UserSettings;
import com.belvaren_marlin.R;

import java.util.List;

public class TyphoonGridAdapter extends BaseAdapter {

    private static final String TAG = "TyphoonGridAdapter";

    private Context context;
    private List<ForecastPoint> points;
    /**
     * When true, getView skips all coordinate work and only sets the background colour.
     */
    private boolean blank;
    /**
     * Height in pixels forced onto each newly inflated cell; recycled cells keep the height set
     * when they were inflated.
     */
    private int itemHeight;


    public TyphoonGridAdapter(Context context, List<ForecastPoint> points, boolean blank, int itemHeight) {
    	this.context = context;
        this.points = points;
        this.blank = blank;
        this.itemHeight = itemHeight;

        // points must be non-null here, since size() is called on it at once.
        AppLogger.debug(TAG, "size is " + this.points.size());

    }

    @Override
    public int getCount() {
        return points.size();
    }

    @Override
    public Object getItem(int position) {
        return points.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ForecastPoint point = points.get(position);
        PositionViewHolder viewHolder;
        View newView = convertView;
        // A cell is inflated only when no view is offered for reuse; the holder stored as its tag
        // spares repeated findViewById calls on recycled cells.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            newView = inflater.inflate(R.layout.item_typhoon_grid_item, parent, false);
            newView.getLayoutParams().height=itemHeight;
            viewHolder = new PositionViewHolder();
            viewHolder.latitudeView = (TextView) newView.findViewById(R.id.latitude_tile);
            viewHolder.longitudeView = (TextView) newView.findViewById(R.id.longitude_tile);



            newView.setTag(viewHolder);
        } else {
            viewHolder = (PositionViewHolder) newView.getTag();
        }

        if (!blank) {

            double tlat = 0;
            if (point.getLat()!=null) {
                // Example: the string 11110100001001000000 parses as 1000000, giving 100.0 here
                // and 10.0 after 90 is subtracted below. A null string leaves 0, which becomes
                // -90, and a non-binary string throws NumberFormatException.
                tlat = Integer.parseInt(point.getLat(), 2);
                tlat = tlat / 10000;
            }

            double tlon = 0;
            if (point.getLon()!=null) {
                tlon = Integer.parseInt(point.getLon(), 2);
                tlon = tlon / 10000;
            }

            AppLogger.debug(TAG, "plat " + tlat);
            AppLogger.debug(TAG, "plon " + tlon);

            double klat = tlat - 90;
            double klon = tlon;

            // A single 360 step is applied: 200 becomes -160 and -190 becomes 170.
            if (klon > 180) {
                klon = klon - 360;
            } else if (klon < -180) {
                klon = klon + 360;
            }

            AppLogger.debug(TAG, "klat " + klat);
            AppLogger.debug(TAG, "klon " + klon);

            String latString = String.valueOf(klat);
            String lonString = String.valueOf(klon);

            AppLogger.debug(TAG, "position " + position + "latString " + latString);
            AppLogger.debug(TAG, "position " + position + "lonString " + lonString);

            String latDir = "";
            String lonDir = "";
            int coordinateMode = Location.FORMAT_DEGREES;
            int precision = 4;
            UserSettings unitSettings = UserSettings.getInstance(context);
            // Modes 1, 2 and 3 select degrees, minutes or seconds with 4, 3 or 2 decimals; any
            // other value keeps degrees with 4 decimals.
            switch (unitSettings.getLocationMode()) {
                case 1:
                    precision = 4;
                    coordinateMode = Location.FORMAT_DEGREES;
                    break;
                case 2:
                    precision = 3;
                    coordinateMode = Location.FORMAT_MINUTES;
                    break;
                case 3:
                    precision = 2;
                    coordinateMode = Location.FORMAT_SECONDS;
                    break;
            }

            if (latString != null) {
                StringBuilder latBuilder = new StringBuilder();
                latBuilder.append(Location.convert(Double.parseDouble(latString), coordinateMode));

                // Decimals are truncated, not rounded. With precision 4, '10.12346' gives
                // precisionDiff 8 - 1 - 2 - 4 = 1 and becomes '10.1234', while '10.5' gives -3 and
                // becomes '10.5000'. Text with no '.' is left as it is.
                int idx = latBuilder.indexOf(".");
                if (idx != -1) {
                    int precisionDiff = latBuilder.length() - 1 - idx - precision;
                    if (precisionDiff > 0) {
                        latBuilder.delete(latBuilder.length() - precisionDiff, latBuilder.length());
                    } else if (precisionDiff < 0) {
                        // toString drops trailing zeros; add them back in
                        for (int i = 0; i < -precisionDiff; ++i)
                            latBuilder.append('0');
                    }
                }

                // A leading minus is replaced by S, so '-10.1234' shows as '10.1234 S'; zero and
                // positive values get N.
                if (latBuilder.charAt(0) == '-') {
                    latDir = "S";
                    latBuilder.deleteCharAt(0);
                    latBuilder.append(" " + latDir);
                } else {
                    latDir = "N";
                    latBuilder.append(" " + latDir);
                }

                latBuilder.trimToSize();
                // Only positions 0, 4, 8 and 12 receive latitude text; other cells leave their
                // latitude view as it was.
                if (position == 0 || position == 4 || position == 8 || position == 12) {
                    viewHolder.latitudeView.setText(latBuilder.toString());
                }
                latBuilder.setLength(0);
            }
            if (lonString != null) {
                StringBuilder lonBuilder = new StringBuilder();

                lonBuilder.append(Location.convert(Double.parseDouble(lonString), coordinateMode));

                int idx = lonBuilder.indexOf(".");
                if (idx != -1) {
                    int precisionDiff = lonBuilder.length() - 1 - idx - precision;
                    if (precisionDiff > 0) {
                        lonBuilder.delete(lonBuilder.length() - precisionDiff, lonBuilder.length());
                    } else if (precisionDiff < 0) {
                        // toString drops trailing zeros; add them back in
                        for (int i = 0; i < -precisionDiff; ++i)
                            lonBuilder.append('0');
                    }
                }

                // Same rule as for latitude: a negative value loses its minus and gets W, others
                // get E.
                if (lonBuilder.charAt(0) == '-') {
                    lonDir = "W";
                    lonBuilder.deleteCharAt(0);
                    lonBuilder.append(" " + lonDir);
                } else {
                    lonDir = "E";
                    lonBuilder.append(" " + lonDir);
                }

                lonBuilder.trimToSize();
                // Only positions 0 to 3 receive longitude text; other cells leave their longitude
                // view as it was.
                if (position == 0 || position == 1 || position == 2 || position == 3) {
                    viewHolder.longitudeView.setText(lonBuilder.toString());
                }
                lonBuilder.setLength(0);
            }
        }else{
            newView.setBackgroundResource(R.color.marlin_background);
        }
        
        return newView;
    }


    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }

    /**
     * Holds one cell's two text views; it is stored as the cell's tag and read back when the cell
     * is recycled.
     */
    private class PositionViewHolder {
        private TextView latitudeView;
        private TextView longitudeView;
    }
    
}
