/*
 * Records the vessel position and updates per-region trip state, handling one fix per start.
 * onStartCommand binds a CmServiceClient, and onConnected asks the VMS device for a position. That
 * answer arrives in onLocationUpdate. A failed bind, a refused request, onThoriumError or missing
 * coordinates instead fall back to the last known GPS fix, then the network fix. Every fix goes
 * through handleLocation, which tests it against the region polygons named in onCreate, stores and
 * prunes the location history, broadcasts an update and stops the service.
 */
package com.belvaren.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvaren.cm.CmServiceClient;
import com.belvaren.cm.ServiceCallbacks;
import com.belvaren.permission.PermissionHelper;
import com.belvaren.preferences2.PreferenceManager2;
import com.belvaren.alert.db.LocationDao;
import com.belvaren.log.AppLogger;
import com.belvaren.map.util.MapFileUtils;
import com.belvaren.util.FormConfig;
import com.belvaren.util.LocationHelper;
import com.belvaren_marlin.R;
import com.crashlytics.android.Crashlytics;

import app.iridium.model.impl.ChannelCounters;
import app.iridium.model.impl.NetworkStatus;

import net.grandcentrix.tray.AppPreferences;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import net.grandcentrix.tray.core.TrayItem;

import org.raltalor.collect.android.Collect;

/**
 * Fetch the location periodically
 */

public class LocationPeriodicService extends Service implements ServiceCallbacks.ConnectionListener, LocationListener {
	private static final String TAG = LocationPeriodicService.class.getSimpleName();

    /**
     * Trip states stored per region under "SHARED_PREF_KEY_TRIP_PREFIX" plus the region name;
     * checkRegions moves between them.
     */
    public static final String TRIP_NOT_STARTED = "TRIP_NOT_STARTED";
    public static final String TRIP_STARTED = "TRIP_STARTED";
    public static final String TRIP_ENDED = "TRIP_ENDED";
    private static final String REGION_FILE_SUFFIX = "_Region.txt";

    private CmServiceClient cmClient;
    /**
     * Counts failed attempts to open AppPreferences across the nested retries in checkRegions;
     * reset to 0 once the retries end.
     */
    private int retryCount = 0;
    /**
     * Region names read once in onCreate; an empty list makes handleLocation skip the region
     * check.
     */
    private List<String> regionNames;

	@Override
    @Nullable
    public IBinder onBind( Intent arg0 ) {
        return null;
    }

    public static void start(@NonNull Context context) {
        Intent scheduledService = new Intent(context, LocationPeriodicService.class);
        AppLogger.debug(TAG, "Start location scheduled service.");
        context.startService( scheduledService);
    }

    /**
     * Ends this run of the service; every path that finishes a fix, or finds none, arrives here.
     */
    private void disconnectAndStop() {
        if (cmClient != null) {
            cmClient.disconnect();
            cmClient.cleanup();
        }
        stopSelf();
    }

    private void requestLocation() {
        AppLogger.debug(TAG, "In getGPSLocation().");
        
        // GPS is tried first and the network provider only when GPS has no last fix; with neither,
        // nothing is stored or broadcast.
        LocationHelper locationHelper = new LocationHelper(this);
        Location location = locationHelper.getLastLocation(LocationManager.GPS_PROVIDER);
        if (location != null) {
            AppLogger.debug(TAG, "Location not null");
            handleLocation(location.getLatitude(),  location.getLongitude(), location.getTime(), location.getProvider());

        } else {
            location = locationHelper.getLastLocation(LocationManager.NETWORK_PROVIDER);
            if( location == null) {
                AppLogger.debug(TAG, "Location was null");
                // disconnect & stop...
                disconnectAndStop();
            } else {
                AppLogger.debug(TAG, "Location not null w/ network");
                handleLocation(location.getLatitude(),  location.getLongitude(), location.getTime(), location.getProvider());
            }
        }
    }

    @NonNull
    private ArrayList<String> loadRegions() {
        ArrayList<String> regions = new ArrayList<>();

        if (PermissionHelper.hasStoragePermissions(this)) {

            Properties properties = FormConfig.loadFormConfig();
            int cnt = 1;

            String region;
            while ((region = properties.getProperty("Regions" + cnt)) != null) {
                regions.add(region);
                cnt++;
            }
        } else {
            AppLogger.warning(TAG, "No storage permission");
        }

        return regions;
    }

    @Override
    public void onConnected() {
        AppLogger.debug(TAG, "In cmConnected()");
        // When the request goes out, the result arrives later through onLocationUpdate or
        // onThoriumError. Both of those also end in handleLocation or requestLocation.
        if(!cmClient.requestMarlinWeather()) {
            AppLogger.debug(TAG, "Could not request TST location");
            requestLocation();
        } else {
            AppLogger.debug(TAG, "Could request TST location");
        }
    }


    @Override
    public void onDisconnected() {
        AppLogger.debug(TAG, "cm disconnected");
    }



    @Override
    public void onCreate() {
        // Region names are loaded here rather than per fix, so changes to the form config take
        // effect only when the service is created again.
        cmClient = new CmServiceClient(this, 0);
        retryCount = 0;

        regionNames = loadRegions();
    }

    @Override
    public void onThoriumStatusReport(int status, int rssi, int thoriumId, BluetoothDevice device){
        // VMS is marked connected only for status 0.
        PreferenceManager2.getInstance(this).setBluetoothConnected(status == 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.debug(TAG, "Service destroyed");
    }

    @Override
    public void onLocationChanged(Location loc)  {
        AppLogger.debug(TAG, "onLocationChanged");
        // A null fix is ignored and the service is not stopped here.
        if(loc != null)
            handleLocation(loc.getLatitude(), loc.getLongitude(), loc.getTime(), loc.getProvider());
    }

    @Override
    public void onProviderDisabled(String provider)  {

    }

    @Override
    public void onProviderEnabled(String provider)  {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        AppLogger.debug(TAG, "onStartCommand");

        // If binding fails, use the device location at once. Otherwise work continues in
        // onConnected.
        if (!cmClient.bindToService()) {
            AppLogger.debug(TAG, "Cannot connect to CM.");
            requestLocation();
        } else {
            AppLogger.debug(TAG, "Tried connecting to CM.");
        }

        // START_STICKY lets the system restart the service after it is killed; each restart runs
        // this method again and fetches a new fix.
        return Service.START_STICKY;
    }

    @Override
    public void onBundleEvent(int status, int thoriumId, Bundle data){

    }

    @Override
    public void onDeviceEvent(int event, BluetoothDevice device){

    }

    @Override
    public void onThoriumError(int code, String message){
        AppLogger.debug( TAG, "Thorium error");
        requestLocation();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)  {

    }

    @Override
    public void onRequestUpdated(long clientId, long cmId, int status, int code, String message, int type) {

    }

    @Override
    public void onChannelCounters(ChannelCounters counters) {

    }

    @Override
    public void onNetworkStateChanged(NetworkStatus.NetworkState networkState) {

    }

    /**
     * For each region, reads its polygon file from the forms folder, decides whether the point
     * lies inside, and updates that region's trip status and enabled flag. A failure while reading
     * one region is logged and the loop moves on to the next.
     */
    private void checkRegions(double lat, double lon) {
        AppPreferences settings = null;
        try {
            settings = new AppPreferences(this);
        } catch (SQLiteCantOpenDatabaseException sqex) {
            if (getResources().getBoolean(R.bool.crashLogging) && Fabric.isInitialized()) {
                Crashlytics.logException(sqex);
            }
            AppLogger.errorWithStackTrace(TAG, sqex.getMessage(), sqex);
            // Retries by calling itself after one second. Because retryCount is shared across the
            // nested calls, there are at most four attempts in all.
            retryCount++;

            if (retryCount < 4) {

                /* wait, then try again */
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                checkRegions(lat, lon);
            }
        }
        retryCount = 0;

        // The settings store could not be opened, so no region is evaluated.
        if (settings == null) {
            return;
        }

        for (String region : regionNames) {

            BufferedReader fileData = null;
            try {
                File file = new File(Collect.FORMS_PATH + File.separator + region + REGION_FILE_SUFFIX);
                if (!file.exists()) {
                    AppLogger.error(TAG, "Cannot find file " + file.getAbsolutePath());
                    continue;
                }

                fileData = new BufferedReader(new FileReader(file));

                ArrayList<Double> latList = new ArrayList<>();
                ArrayList<Double> lonList = new ArrayList<>();
                String str = "";
                String lastString = "";

                // Each line is "lat,lon". The loop stops at the first later line equal to the
                // first line, which closes the polygon without adding that point again. For
                // example, lines A, B, C, A give three points.
                while((str = fileData.readLine()) != null){
                    if(str.equals(lastString)) {
                        break;
                    }
                    if(lastString.equals("")) {
                        lastString = str;
                    }
                    String[] latlon = str.split(",");
                    latList.add(Double.parseDouble(latlon[0]));
                    lonList.add(Double.parseDouble(latlon[1]));
                }

                // With NE_DEBUG set, the stored "InRegion" flag replaces the polygon test for
                // every region.
                boolean isNEDebug = settings.getBoolean("NE_DEBUG", false);

                boolean bInRegion = false;
                if(!isNEDebug) {
                    bInRegion = MapFileUtils.isPointInPolygon(lon, lat, latList, lonList);
                } else {
                    bInRegion = settings.getBoolean("InRegion", false);
                }

                String tripStatus = settings.getString("SHARED_PREF_KEY_TRIP_PREFIX" + region, TRIP_NOT_STARTED);

                AppLogger.debug(TAG, "isNEDebug:" + isNEDebug + " inRegion:" + bInRegion + " Trip Status:" + tripStatus);
                // NOT_STARTED or ENDED plus inside gives STARTED. STARTED plus outside gives
                // ENDED. Every other combination keeps the stored status.
                if((tripStatus.equals(TRIP_NOT_STARTED) && bInRegion)
                        || (tripStatus.equals(TRIP_ENDED) && bInRegion)) {
                    tripStatus = TRIP_STARTED;
                } else if (tripStatus.equals(TRIP_STARTED) && !bInRegion) {
                    // Ending a trip removes every stored key beginning with "trip." plus the
                    // region name.
                    for (TrayItem p : settings.getAll()) {
                        if( p != null && p.key() != null)
                            if( p.key().startsWith("trip." + region)) {

                                AppLogger.debug(TAG, "Property " + p.key() + " deleted");
                                settings.remove(p.key());
                            }
                    }
                    tripStatus = TRIP_ENDED;
                }

                AppLogger.info(TAG, "Vessel in region " + region + " is " + bInRegion);
                AppLogger.info(TAG, "Trip status is " + tripStatus);

                // The enabled flag follows the inside/outside result on every fix, even when the
                // trip status is unchanged.
                PreferenceManager2.getInstance(this).setRegionEnabled(region, bInRegion);

                settings.putString("SHARED_PREF_KEY_TRIP_PREFIX" + region, tripStatus);

                fileData.close();

            } catch (FileNotFoundException e) {
                AppLogger.errorWithStackTrace(TAG, e.getMessage(), e);
            } catch (IOException e) {
                AppLogger.errorWithStackTrace(TAG, e.getMessage(), e);
            } catch (SQLiteCantOpenDatabaseException sqex) {
                if (getResources().getBoolean(R.bool.crashLogging) && Fabric.isInitialized()) {
                    Crashlytics.logException(sqex);
                }
                AppLogger.errorWithStackTrace(TAG, sqex.getMessage(), sqex);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                AppLogger.errorWithStackTrace(TAG, e.getMessage(), e);
            } finally {
                if (fileData != null) {
                    try {
                        fileData.close();
                    } catch (IOException e) {
                        AppLogger.errorWithStackTrace(TAG, e.getMessage(), e);
                    }
                }
            }
        }

    }

    /**
     * Region checks run before the fix is stored. The fix is then inserted even when region
     * handling failed, and the service stops after the broadcast, so each start handles a single
     * fix.
     */
    private void handleLocation( double lat, double lon, long time, String src ){
        AppLogger.info(TAG, "Vessel LAT/LONG = " + lat + "/" + lon + " PROVIDER = " + src);

        if (regionNames != null && regionNames.size() > 0) {

            /* location check requires region to be defined */
            checkRegions(lat, lon);
        }

        LocationDao.insertLocation(this, time, lat, lon, src); // always store
        // Only the prune is guarded against a database that cannot be opened. The insert above is
        // outside this try.
        try {
            int records = LocationDao.deleteOldLocations(this);
            AppLogger.info(TAG, "number of old locations deleted is " + records);
        } catch (SQLiteCantOpenDatabaseException sqex) {
            AppLogger.errorWithStackTrace(TAG, sqex.getMessage(), sqex);

            if (getResources().getBoolean(R.bool.crashLogging) && Fabric.isInitialized()) {
                Crashlytics.logException(sqex);
            }
        }

        // Action-only broadcast, so receivers get no coordinates and must read them from the
        // stored history.
        Intent intent = new Intent();
        intent.setAction("com.belvaren_marlin.action.location_update");
        sendBroadcast(intent);

        disconnectAndStop();
    }

    @Override
    public void onLocationUpdate(boolean dataAvail, String lat, String lon, int heading, float speed, Date date, int rssi, boolean systemDateCorrect) {
        AppLogger.debug(TAG, "in thoriumLocationReport()");
       if (lat != null && lon != null) {

            AppLogger.debug(TAG, "Lat and lon not null");
            // A leading "+" is removed before parsing, so "+12.5" becomes 12.5. A non-numeric
            // string is not caught here.
            if (lat.startsWith("+")) {
                lat = lat.substring(1);
            }
            if (lon.startsWith("+")) {
                lon = lon.substring(1);
            }
            double latValue = Double.parseDouble(lat);
            double lonValue = Double.parseDouble(lon);

            handleLocation(latValue, lonValue, toLocalMillis(date), "vms");

        } else {
            AppLogger.debug(TAG, "lat or lon is null");
            requestLocation();
        }
    }

    /**
     * Adds the device's default time zone offset, including daylight time at that instant, to the
     * UTC epoch millis. For UTC+2 that adds 7,200,000 ms.
     */
    private long toLocalMillis(Date date) {
        return date.getTime() + TimeZone.getDefault().getOffset(date.getTime());
    }
}
