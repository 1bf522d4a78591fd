/*
 * Hosts the settings fragment in a frame and, below it, a list of recent beacon events under a
 * header row. Events come from CmdbUtils on a fresh start and from the saved bundle after
 * recreation, so they are not queried again when the activity is recreated; the same list object
 * backs the adapter and is saved again in onSaveInstanceState.
 */
package com.belvaren.thailand.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.fa.event.FaEvent;
import com.belvaren.thailand.settings.SettingsFragment2;
import com.belvaren.ui.BaseActivity;
import com.belvaren_marlin.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Settings Activity for Thailand usecase (SettingsFragment2 + CMDB logs)
 */
public class FishingActivitiesSettingsActivity extends BaseActivity {

    private static final String FRAGMENT_TAG = "FA_SETTINGS_FRAGMENT";
    public static final int REQUEST_CODE = 200;
    private static final String EVENTS_LOG_KEY = "FA_SETTINGS_EVENTS_LOG";
    /**
     * Null when neither the bundle nor CmdbUtils supplies a list; in that case no adapter is set
     * and the list shows only its header.
     */
    private ArrayList<FaEvent> events;

    private View createHeaderView() {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.item_list_thailand_header, null);
        return view;
    }

    /**
     * The list is kept in its own field and not passed to the ArrayAdapter constructor, so
     * getCount and getView are overridden to read it directly.
     */
    private class HistoryAdapter extends ArrayAdapter<FaEvent> {

        private ArrayList<FaEvent> items;
        private int layoutResId;

        public HistoryAdapter(Context context, int layoutResId, @NonNull ArrayList<FaEvent> locations) {
            super(context, layoutResId);
            this.layoutResId = layoutResId;
            this.items = locations;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public @NonNull
        View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Reuses the recycled row when given one, otherwise inflates the layout passed to the
            // constructor; the row is then filled with the date, type text, latitude, longitude
            // and status text of the event at that position.
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(layoutResId, null);
            }
            FaEvent item = items.get(position);
            TextView timeTextView = (TextView) view.findViewById(R.id.thailand_settings_history_date);
            // Formatted per row in the device's default time zone; latitude and longitude are
            // shown with String.valueOf, so at full double precision without rounding.
            DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy  HH:mm");
            dateFormat.setTimeZone(TimeZone.getDefault());
            String formattedDate = dateFormat.format(item.getLocation().getTime());
            timeTextView.setText(formattedDate);

            TextView typeTextView = (TextView) view.findViewById(R.id.thailand_settings_history_type);
            typeTextView.setText(item.getTypeText(FishingActivitiesSettingsActivity.this));

            TextView latitudeTextView = (TextView) view.findViewById(R.id.thailand_settings_history_latitude);
            latitudeTextView.setText(String.valueOf(item.getLocation().getLatitude()));

            TextView longitudeTextView = (TextView) view.findViewById(R.id.thailand_settings_history_longitude);
            longitudeTextView.setText(String.valueOf(item.getLocation().getLongitude()));

            TextView statusTextView = (TextView) view.findViewById(R.id.thailand_settings_history_status);
            statusTextView.setText(item.getStatusText(FishingActivitiesSettingsActivity.this));

            return view;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_thailand_settings);

        // Preference fragment

        if (getFragmentManager().findFragmentByTag(FRAGMENT_TAG) != null) {
            // A fragment already under the tag, as after recreation, is put back into the frame;
            // otherwise a new SettingsFragment2 is created. Both paths use the same tag so the
            // next recreation finds it.
            Fragment mFragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.frame_thailand_settings, mFragment, FRAGMENT_TAG);
            ft.commit();
        } else {
            SettingsFragment2 mFragment = new SettingsFragment2();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.frame_thailand_settings, mFragment, FRAGMENT_TAG);
            ft.commit();
        }

        // CMDB Logs

        if (savedInstanceState != null
                && savedInstanceState.getParcelableArrayList(EVENTS_LOG_KEY) != null) {
            // The saved list is preferred, so events read earlier are shown again without querying
            // CmdbUtils.
            events = savedInstanceState.getParcelableArrayList(EVENTS_LOG_KEY);
        } else {
            events = CmdbUtils.getRecentBeaconEvents(this);
        }

        ListView eventListView = (ListView) findViewById(R.id.listview_thailand_previous_events);
        // The header is added before setAdapter, which older platform versions require for
        // ListView headers.
        eventListView.addHeaderView(createHeaderView());
        eventListView.setEmptyView(findViewById(R.id.empty_view_thailand_previous_events));
        if (events != null) {
            eventListView.setAdapter(new HistoryAdapter(this, R.layout.item_list_thailand_item, events));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Needs FaEvent to be Parcelable; a null events list is saved as null, and onCreate then
        // falls back to CmdbUtils.
        outState.putParcelableArrayList(EVENTS_LOG_KEY, events);
    }
}
