/*
 * Shows the admin checklist, one row per string from a resource array. A row's icon changes to a
 * cross when its check fails: Bluetooth, GPS, default home app, installed map zones, kiosk mode,
 * app up to date, UTC time zone or Wi-Fi. Rows are recognised by comparing their text with known
 * strings, and the checks run again on each getView. The version check is asynchronous: getView
 * stores that row's icon in statusIcon and starts VersionCheckTask with a
 * ChecklistVersionCallback, which puts the cross on the stored icon.
 */
package com.belvaren.ui.adapter;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.belvaren.map.util.MapFileUtils;
import com.belvaren.tasks.VersionCheckTask;
import com.belvaren.util.KioskUtils;
import com.belvaren_marlin.R;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ChecklistAdapter extends BaseAdapter {
    private ArrayList<String> items;
    private Context context;
    /**
     * Package-private so ChecklistVersionCallback can reach it.
     */
    ImageView statusIcon;

    public ChecklistAdapter(Context context) {
        this.context = context;
        items = new ArrayList<String>(Arrays.asList(context.getResources()
                .getStringArray(R.array.array_admin_checklist)));
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        // Returns the position, not the row's text.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new view is inflated on every call and convertView is ignored, so each row starts with
        // the layout's own icon and no cross carries over from another row.
        convertView = inflater.inflate(R.layout.item_adminconsole_checklist, parent, false);
        TextView itemName = (TextView) convertView.findViewById(R.id.item_checklist_text);
        // The field keeps the icon of the most recently bound version row. The asynchronous version
        // check writes to that icon when it finishes.
        ImageView statusIcon = (ImageView) convertView.findViewById(R.id.item_checklist_image);

        itemName.setText(items.get(position));

        if (context.getResources().getString(R.string.admin_checklist_bluetooth_on).equals(itemName.getText())) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A device with no Bluetooth adapter counts as a failed check.
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                Drawable d = loadDrawable(R.drawable.cross);
                statusIcon.setImageDrawable(d);
            }

        } else if (context.getResources().getString(R.string.admin_checklist_gps_on).equals(itemName.getText())) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Drawable d = loadDrawable(R.drawable.cross);
                statusIcon.setImageDrawable(d);
            }

        } else if (context.getResources().getString(R.string.admin_checklist_default_homescreen_app).equals(itemName.getText())) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The check passes only when the activity resolved for the HOME intent belongs to this
            // app's package.
            ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
            String name = info.activityInfo.packageName;

            if (!context.getPackageName().equals(name)) {
                Drawable d = loadDrawable(R.drawable.cross);
                statusIcon.setImageDrawable(d);
            }

        } else if (context.getResources().getString(R.string.admin_checklist_mapping_installed).equals(itemName.getText())) {
            // Fails when no map zone files are found.
            if (MapFileUtils.getZoneFileNames(context).size() == 0) {
                Drawable d = loadDrawable(R.drawable.cross);
                statusIcon.setImageDrawable(d);
            }

        } else if (context.getResources().getString(R.string.admin_checklist_kiosk_activated).equals(itemName.getText())) {
            if (!KioskUtils.isKioskMode(context)) {
                Drawable d = loadDrawable(R.drawable.cross);
                statusIcon.setImageDrawable(d);
            }

        } else if (context.getResources().getString(R.string.admin_checklist_thorium_upto_date).equals(itemName.getText())) {
            this.statusIcon = statusIcon;
            // A new version check starts each time this row is bound.
            new VersionCheckTask(context.getPackageName(), new ChecklistVersionCallback(this)).execute();

        } else if (context.getResources().getString(R.string.admin_checklist_timezone_utc).equals(itemName.getText())) {
            Date date = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).getTime();
            // The "Z" pattern formats in the formatter's default time zone, not in the Calendar's
            // GMT zone, so this checks the device's zone: a device on UTC gives "+0000" and
            // passes, while one at UTC+1 gives "+0100" and gets the cross.
            SimpleDateFormat sdf = new SimpleDateFormat("Z");

            if (!sdf.format(date).equals("+0000")) {
                Drawable d = loadDrawable(R.drawable.cross);
                statusIcon.setImageDrawable(d);
            }

        } else if (context.getResources().getString(R.string.admin_checklist_wifi_on).equals(itemName.getText())) {
            // The Wi-Fi service is obtained from the application context.
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (!wifi.isWifiEnabled()) {
                Drawable d = loadDrawable(R.drawable.cross);
                statusIcon.setImageDrawable(d);
            }
        }

        return convertView;
    }

    /**
     * Package-private so ChecklistVersionCallback can load the cross icon.
     */
    final Drawable loadDrawable(@DrawableRes int id) {
        return ContextCompat.getDrawable(context, id);
    }
}
