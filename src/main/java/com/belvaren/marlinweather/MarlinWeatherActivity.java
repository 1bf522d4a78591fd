/*
 * Hosts the wave, pressure and typhoon fragments as action-bar tabs, and relays data from a
 * CmServiceClient connection and from phone GPS to all three. onCreate builds the tabs, registers
 * the new-report receiver and creates the client; onResume binds to the service or, if already
 * connected, requests status, and onPause disconnects again. Location fixes reach every fragment
 * through onLocationChanged. Service location reports go out through onLocationUpdate, which also
 * schedules a status poll two minutes later. The refreshPending flag carries a transmitter send
 * that was asked for while disconnected over to onConnected.
 */
package com.belvaren.marlinweather;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.InsetDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belvaren.log.AppLogger;
import com.belvaren.marlinweather.prefs.WeatherPreferences;
import com.belvaren.marlinweather.pressure.MarlinWeatherPressureFragment;
import com.belvaren.marlinweather.typhoon.TyphoonFragment;
import com.belvaren.marlinweather.wave.MarlinWeatherWaveFragment;
import com.belvaren.cm.CmServiceClient;
import com.belvaren.cm.ServiceCallbacks;
import com.belvaren.ui.BaseActivity;
import com.belvaren.util.FormatUtils;
import com.belvaren.util.LocationHelper;
import com.belvaren.util.NotificationHelper;
import com.belvaren_marlin.R;

import app.iridium.model.impl.NetworkStatus.NetworkState;
import app.iridium.model.impl.ChannelCounters;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class MarlinWeatherActivity extends BaseActivity implements ServiceCallbacks.ConnectionListener, LocationListener {

    private static final String logTag = MarlinWeatherActivity.class.getSimpleName();

    /**
     * Int extra naming the tab to open: 1 selects wave, 2 pressure and 3 typhoon. It is read in
     * onCreate and onNewIntent.
     */
    public static final String TAB_EXTRA_KEY = "EXTRA_TAB_TO_SELECT";
    public static final int TAB_WAVE = 1;
    public static final int TAB_PRESSURE = 2;
    public static final int TAB_TYPHOON = 3;

    /**
     * Bundle key under which onSaveInstanceState stores the selected tab index, read back in
     * onRestoreInstanceState.
     */
    private static final String SELECTED_NAV_ITEM_KEY = "selected_navigation_item";

    private MarlinWeatherWaveFragment waveFragment;
    private MarlinWeatherPressureFragment pressureFragment;
    private TyphoonFragment typhoonFragment;

    /**
     * Package-private; RefreshRunnable reads it directly and checks it for null, which it becomes
     * in onDestroy.
     */
    CmServiceClient reportController;

    private Context context;
    private BroadcastReceiver reportReceiver;

    private ActionBar.Tab waveTab;
    private ActionBar.Tab pressureTab;
    private ActionBar.Tab typhoonTab;

    /**
     * Serves both as the deferred-send flag and as the lock object for requestRefresh and
     * onConnected. It is null until onCreate creates it.
     */
    private AtomicBoolean refreshPending;

    private LocationHelper locationHelper;

    /**
     * Created with the activity, so it posts onto the looper of the thread that constructs the
     * activity; it runs the delayed RefreshRunnable tasks.
     */
    private Handler mHandler = new Handler();


    /**
     * Runs for each broadcast delivered to ReportReceiver, and acts only when the action equals
     * "action_notification", ignoring case. The dialog cannot be cancelled, so its Ok button
     * (RestartDialogListener) is the only way out, and that restarts the activity.
     */
    void showNewReportDialog(Intent intent) {
        if (intent.getAction().equalsIgnoreCase("action_notification")) {
            AppLogger.debug(logTag, "onReceive: ACTION_CATCH_NOTIFICATION");
            AppLogger.debug(logTag, "Got Notification");

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Weather");
            builder.setMessage("New weather report received.").setCancelable(false)
                    .setPositiveButton("Ok", new RestartDialogListener(this));
            AlertDialog reminderAlert = builder.create();
            reminderAlert.show();
        }
    }

    /**
     * Sends at once when connected. Otherwise it sets refreshPending, which onConnected
     * consumes. Holding the lock makes the connection check and the flag set atomic against
     * onConnected, so a request cannot fall between them.
     */
    public void requestRefresh(){
        // Synchronizes on refreshPending itself, so onCreate must have run before this is called.
        synchronized (refreshPending) {
            if (reportController != null && reportController.isConnected()) {

                reportController.sendArgosTransmitters();

            } else {

                refreshPending.set(true);

            }
        }
    }

    /**
     * The last known GPS fix, if any, is passed to the fragments at once, so they do not wait up
     * to two minutes for the first update. Updates then come every 120000 ms, with a minimum
     * distance of 0.
     */
    public void requestLocationUpdates() {
        Location location = locationHelper.getLastLocation(LocationManager.GPS_PROVIDER);
        if(location != null) {
            onLocationChanged(location);
        }
        locationHelper.requestUpdates(LocationManager.GPS_PROVIDER, 120000, 0, this);
    }

    public void configureActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Kept for building the new-report dialog and the NotificationHelper in onResume.
        context = this;

        configureActionBar();

        setContentView(R.layout.activity_marlinweather);

        // On recreation the fragment manager restores the old fragment into the container. The
        // tabs below add fresh instances and remove only their own, so the restored one is removed
        // first, and synchronously, or it would stay stacked under the new one.
        if (savedInstanceState != null) {
            Fragment restored = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (restored != null) {
                getSupportFragmentManager().beginTransaction().remove(restored).commitNow();
            }
        }

        // One instance per tab, kept for the life of the activity; location data is forwarded to
        // these fields whether or not their tab is showing.
        waveFragment = new com.belvaren.marlinweather.wave.MarlinWeatherWaveFragment();
        pressureFragment =  new MarlinWeatherPressureFragment();
        typhoonFragment =  new TyphoonFragment();

        ActionBar actionBar = getSupportActionBar();
        // Tab navigation mode
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        waveTab = actionBar.newTab().setText(getString(R.string.wave));
        // The inset of 5 on the right, in pixels, separates the icon from the tab text.
        waveTab.setIcon( new InsetDrawable(getResources().getDrawable(R.drawable.icn_wave), 0, 0, 5, 0));
        waveTab.setTabListener( new FragmentTabListener(waveFragment));

        pressureTab = actionBar.newTab().setText(getString(R.string.pressure));
        pressureTab.setIcon(new InsetDrawable(getResources().getDrawable(R.drawable.icn_pressure), 0, 0, 5, 0));
        pressureTab.setTabListener(new FragmentTabListener(pressureFragment));

        typhoonTab = actionBar.newTab().setText(getString(R.string.typhoon));
        typhoonTab.setIcon(new InsetDrawable(getResources().getDrawable(R.drawable.icn_typhoon), 0, 0, 5, 0));
        typhoonTab.setTabListener(new FragmentTabListener(typhoonFragment));

        // The order of addition fixes the navigation indices: wave 0, pressure 1, typhoon 2. Those
        // are the values saved and restored with SELECTED_NAV_ITEM_KEY, and the first tab added
        // becomes the selected one.
        actionBar.addTab(waveTab);
        actionBar.addTab(pressureTab);
        actionBar.addTab(typhoonTab);

        WeatherPreferences prefs = new WeatherPreferences(getApplicationContext());

        prefs.setMarlinWeather(false);

        // A missing extra reads as -1 and skips selection. Values such as 0 or 4 pass this check
        // but match no case, so the first tab stays selected; 3 selects typhoon.
        if((getIntent() != null) && (getIntent().getExtras() != null) && (getIntent().getExtras().getInt(TAB_EXTRA_KEY, -1) != -1)) {
            int selectedTab = getIntent().getExtras().getInt(TAB_EXTRA_KEY, -1);
            switch(selectedTab){
                case TAB_WAVE: actionBar.selectTab(waveTab);
                    break;
                case TAB_PRESSURE: actionBar.selectTab(pressureTab);
                    break;
                case TAB_TYPHOON: actionBar.selectTab(typhoonTab);
                    break;
            }
        }

        // Registered here and unregistered only in onDestroy, so new-report broadcasts are handled
        // for the whole life of the activity, including while it is paused.
        reportReceiver = new ReportReceiver(this);
        registerReceiver(reportReceiver, new IntentFilter("action_notification"));

        // Only created here; onResume does the binding.
        reportController = new CmServiceClient(this, 32);

        // Created after reportController, so requestRefresh must not be reached before onCreate
        // finishes.
        refreshPending = new AtomicBoolean(false);

        locationHelper = new LocationHelper(this);

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // The fields are nulled so that a RefreshRunnable still queued on mHandler finds no client
        // and does nothing.
        if (reportReceiver != null) {
            unregisterReceiver(reportReceiver);
            reportReceiver = null;
        }

        if (reportController != null) {
            reportController.cleanup();
            reportController = null;
        }

        locationHelper.stop();

    }

    /**
     * Every fix goes to all three fragments, whichever tab is selected.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (pressureFragment != null) {
            pressureFragment.onLocationReceived(location);
        }
        if (waveFragment != null) {
            waveFragment.updateLocation(location);
        }
        if (typhoonFragment != null) {
            typhoonFragment.onLocationReceived(location);
        }

    }

    @Override
    public void onNewIntent(Intent intent) {
        // An intent without the tab extra is ignored entirely. With it, transmitters are sent only
        // if already connected; unlike requestRefresh, nothing is deferred. setIntent is not
        // called, so getIntent keeps returning the launching intent.
        if((intent != null) && (intent.hasExtra(TAB_EXTRA_KEY))) {
            if((reportController != null) && reportController.isConnected()) {
                reportController.sendArgosTransmitters();
            }
            int tabToSelect = intent.getIntExtra(TAB_EXTRA_KEY, -1);
            switch(tabToSelect){
                case TAB_WAVE: getSupportActionBar().selectTab(waveTab);
                    break;
                case TAB_PRESSURE: getSupportActionBar().selectTab(pressureTab);
                    break;
                case TAB_TYPHOON: getSupportActionBar().selectTab(typhoonTab);
                    break;
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return  super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Paired with onResume, which binds again; the client stays disconnected while the
        // activity is not in the foreground.
        if(reportController.isConnected()) {
            reportController.disconnect();
        }
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate, so a saved tab index overrides any tab chosen from the intent
        // extra.
        super.onRestoreInstanceState(savedInstanceState);
        // Restore the previously serialized current tab position.
        if (savedInstanceState.containsKey(SELECTED_NAV_ITEM_KEY)) {
            getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt(SELECTED_NAV_ITEM_KEY));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Entering the screen dismisses the pending weather notification.
        NotificationHelper notificationHelper = new NotificationHelper(context);
        notificationHelper.cancelMarlinWeatherNotification();

        // When not yet connected, the status, transmitter and sync requests are left to
        // onConnected. Only the transmitter send is remembered, and only through
        // refreshPending.
        if(!reportController.isConnected()) {
            reportController.bindToService();
        } else {
            reportController.requestSendingStatus();
            reportController.sendArgosTransmitters();
            reportController.requestArgosSyncState();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Serialize the current tab position.
        outState.putInt(SELECTED_NAV_ITEM_KEY, getSupportActionBar().getSelectedNavigationIndex());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onDeviceEvent(int event, BluetoothDevice device) {

    }

    @Override
    public void onBundleEvent(int status, int thoriumId, Bundle data) {
        // Any received data, whatever its status or thorium id, triggers a fresh sending-status request.
        reportController.requestSendingStatus();
    }

    /**
     * A weather request goes out only when state is 0 and maxDetection is positive; any other
     * combination, for example state 0 with maxDetection 0, falls back to phone GPS through
     * requestLocationUpdates.
     */
    @Override
    public void onThoriumStatusReport(int state, int rssi, int maxDetection, BluetoothDevice device) {
        if(state == 0 && maxDetection > 0) {
            reportController.requestMarlinWeather();
        } else {
            requestLocationUpdates();
        }
    }

    /**
     * Date and time stay null when timestamp is null, and the time uses the 24-hour pattern, for
     * example 14:05:09. When available is true, phone GPS updates are removed, because the service
     * supplied the position; otherwise they are requested again. Each call posts another
     * RefreshRunnable 120000 ms ahead, and earlier posts are not removed.
     */
    @Override
    public void onLocationUpdate(boolean available, String latitude, String longitude, int accuracy, float direction, Date timestamp, int stale, boolean isNAN) {
        String date = null;
        String time = null;
        if (timestamp != null) {
            date = FormatUtils.formatDateWithOptions(this, timestamp, false, true);
            time = DateFormat.format("HH:mm:ss", timestamp).toString();
        }
        if (available == true) {
            //Removing Periodic Location Updates
            LocationManager locationrManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationrManager.removeUpdates(this);
        } else {
            requestLocationUpdates();
        }
        AppLogger.debug(logTag, "thoriumLocationReport");

        if (pressureFragment != null) {
            pressureFragment.showLocationValues(available, date, time, latitude, longitude, direction, accuracy);
        }

        if (waveFragment != null) {
            waveFragment.showAlertMarker(available, date, time, latitude, longitude, direction, accuracy);
        }

        if (typhoonFragment != null) {
            typhoonFragment.showTyphoonNotification(available, date, time, latitude, longitude, direction, accuracy);
        }

        mHandler.postDelayed(new RefreshRunnable(this), 120000);
    }

    @Override
    public void onNetworkStateChanged(NetworkState state) {

    }

    @Override
    public void onChannelCounters(ChannelCounters cc) {

    }

    /**
     * Status and sync state are always requested on connection, while transmitters are sent only
     * for a request deferred by requestRefresh. getAndSet clears the flag, so several deferred
     * requests produce one send.
     */
    @Override
    public void onConnected() {
        reportController.requestSendingStatus();
        reportController.requestArgosSyncState();
        synchronized (refreshPending) {
            if (refreshPending.getAndSet(false)) {
                reportController.sendArgosTransmitters();
            }
        }
    }

    @Override
    public void onRequestUpdated(long reportId, long sessionId, int status, int errorCode, String errorMessage, int errorCount) {
        // A dialog appears only when status is 2, the message is not the size-limit text, and
        // errorCount is exactly 6; counts 5 or 7 show nothing.
        if (status == 2 &&
                !"Eform size over 2kb".equals(errorMessage)) {

            if (errorCount == 6) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MarlinWeatherActivity.this);

                alertDialogBuilder.setTitle(R.string.form_submission_failure_dialog_title);

                alertDialogBuilder
                        .setMessage(errorMessage)
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setNegativeButton(R.string.form_submission_failure_dialog_negative, new CancelDialogListener(MarlinWeatherActivity.this))
                        .setPositiveButton(R.string.form_submission_failure_dialog_positive, new ResubmitDialogListener(MarlinWeatherActivity.this, reportId, sessionId));

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                try {
                    alertDialog.show();
                } catch (Exception e) {
                    // Dialog could not be shown; ignore
                }

            }
        }
    }

    @Override
    public void onThoriumError(int code, String message) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    protected void handleWeatherAlert(Intent intent) {

        // With the typhoon tab showing, an alert triggers a refresh instead of the base handling.
        if (getSupportActionBar().getSelectedTab() == typhoonTab) {
            requestRefresh();
        } else {
            super.handleWeatherAlert(intent);
        }

    }

    /**
     * Adds its fragment to the shared container when its tab is selected and removes it when
     * deselected, using the transaction the action bar supplies; reselecting does nothing, so the
     * fragment is never added twice.
     */
    private class FragmentTabListener implements ActionBar.TabListener {
        private Fragment fragment;

        public FragmentTabListener(Fragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            ft.add(R.id.fragment_container, fragment);
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            ft.remove(fragment);
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }

}
