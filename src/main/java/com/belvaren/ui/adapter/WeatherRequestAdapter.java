/*
 * Fills list items from a cursor of weather requests. newView inflates the item layout once and
 * stores its child views in a ViewHolder set as the view's tag. bindView is called for each row
 * shown, reusing views where it can; it reads that tag and sets the request type, the location, a
 * two-line date and time, and a status indicator. bindView therefore depends on newView having
 * tagged the view first. The status column decides which one of the sent icon, the failed icon and
 * the progress bar is visible.
 */
package com.belvaren.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.cursoradapter.widget.CursorAdapter;

import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren_marlin.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Adapter for displaying list of weather requests, extends {@link CursorAdapter} for populating
 * the views on showing the list.
 */
public class WeatherRequestAdapter extends CursorAdapter

{
    private LayoutInflater inflater;
    private Context context;
    /**
     * Holds only the most recently inflated item, because each newView call overwrites it.
     */
    private View rootView;

    public WeatherRequestAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);

        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    /**
     * Method for populating view holder
     */
    @Override
    public void bindView(View view, Context c, Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, so the
        // cursor must supply all four columns.
        String strRequestType = cursor.getString(cursor.getColumnIndexOrThrow("WEATHER_TYPE"));
        String strLocation = cursor.getString(cursor.getColumnIndexOrThrow("WEATHER_LOCATION"));
        // The request date column is read as epoch milliseconds.
        Date date = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("WEATHER_REQUEST_DATE")));
        int requestStatus = cursor.getInt(cursor.getColumnIndexOrThrow("WEATHER_STATUS"));

        ViewHolder holder = (ViewHolder) view.getTag();
        if (strRequestType != null) holder.textRequestType.setText(strRequestType);
        if (strLocation != null) holder.textLocation.setText(strLocation);

        DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, Locale.getDefault());
        DateFormat timeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, Locale.getDefault());
        if (dateFormat instanceof SimpleDateFormat) { // Expecting only SimpleDateFormat anyways
            String pattern = ((SimpleDateFormat) dateFormat).toPattern();
            // Each replace below rewrites every occurrence, so a short pattern such as M/d/yy
            // becomes M/d/yyyy, then M/dd/yyyy, then MM/dd/yyyy.
            pattern = pattern.replaceAll("y+", "yyyy"); // Year has to be 4 digits
            if (!pattern.contains("dd")) pattern = pattern.replace("d", "dd"); // Day has to be 2 digits
            if (!pattern.contains("MM")) pattern = pattern.replace("M", "MM"); // Month has to be 2 digits
            ((SimpleDateFormat) dateFormat).applyPattern(pattern);
        }
        // The long is boxed to a Long, which DateFormat.format(Object) accepts as a Number of
        // milliseconds.
        String strRequestDate = dateFormat.format(date.getTime());
        String strRequestTime = timeFormat.format(date.getTime());

        // Puts the date on the first line and the time on the second.
        holder.textDate.setText(String.format("%1$s\n%2$s", strRequestDate, strRequestTime));
        // Java matches case labels regardless of their order, so the default in the middle still
        // catches only values not listed. 101 and any unknown status show the progress bar, 102
        // and 105 show the sent icon, and 106 and 107 show the failed icon with different
        // drawables. Every branch sets all three views, so a reused row never keeps the previous
        // row's state.
        switch (requestStatus) {
            case 101:
                holder.imgFailed.setVisibility(View.GONE);
                holder.imgSent.setVisibility(View.GONE);
                holder.progressSending.setVisibility(View.VISIBLE);
                break;
            case 102:
            case 105:
                holder.imgFailed.setVisibility(View.GONE);
                holder.imgSent.setVisibility(View.VISIBLE);
                holder.progressSending.setVisibility(View.GONE);
                break;
            default:
                holder.imgFailed.setVisibility(View.GONE);
                holder.imgSent.setVisibility(View.GONE);
                holder.progressSending.setVisibility(View.VISIBLE);
                break;
            case 107:
                holder.imgFailed.setImageResource(R.drawable.ic_clear_grey_24dp);
                holder.imgFailed.setVisibility(View.VISIBLE);
                holder.imgSent.setVisibility(View.GONE);
                holder.progressSending.setVisibility(View.GONE);
                break;
            case 106:
                holder.imgFailed.setImageResource(android.R.drawable.ic_delete);
                holder.imgFailed.setVisibility(View.VISIBLE);
                holder.imgSent.setVisibility(View.GONE);
                holder.progressSending.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Method for creating a new view
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list attaches the returned view itself.
        rootView = inflater.inflate(R.layout.item_list_weather_requests, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.textRequestType = rootView.findViewById(R.id.txt_item_list_weatherRequests_requestType);
        holder.textLocation = rootView.findViewById(R.id.txt_item_list_weatherRequests_location);
        holder.textDate = rootView.findViewById(R.id.txt_item_list_weatherRequests_date);
        holder.imgSent = rootView.findViewById(R.id.img_item_list_weatherRequests_sent);
        holder.imgFailed = rootView.findViewById(R.id.img_item_list_weatherRequest_failed);
        holder.progressSending = rootView.findViewById(R.id.progressBar_item_list_weatherRequests_sending);
        // bindView reads this tag back, so the holder must be set before the view is returned.
        rootView.setTag(holder);

        return rootView;
    }

    /**
     * View holder class
     */
    private static class ViewHolder {
        /**
         * These fields are filled once per inflated item, so bindView does not repeat the
         * findViewById lookups for each row.
         */
        StyleableTextView textRequestType;
        StyleableTextView textLocation;
        StyleableTextView textDate;
        ImageView imgSent, imgFailed;
        ProgressBar progressSending;
    }
}
