/*
 * Weather screen that switches between a reports fragment and a requests fragment through action
 * bar list navigation. It also talks to a CmServiceClient, which is bound in onStart and
 * disconnected in onStop; each connection resends pending weather request ids from WeatherDb and
 * requests GPRS status. Request status callbacks are mapped to local status codes and written to
 * WeatherDb, and received forecasts are saved there too. Fragment switches are refused between
 * onSaveInstanceState and onResumeFragments, and a saved navigation position is reapplied on the
 * first resume after a restore.
 */
package com.belvaren.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belvaren.AppConstants;
import com.belvaren.alert.db.WeatherDb;
import com.belvaren.cm.CmServiceClient;
import com.belvaren.cm.ServiceCallbacks;
import com.belvaren.payload.EmailMessage;
import com.belvaren.log.AppLogger;
import com.belvaren.ui.fragment.WeatherReportsFragment;
import com.belvaren.ui.fragment.WeatherRequestsFragment;
import com.belvaren_marlin.R;
import app.iridium.model.impl.NetworkStatus.NetworkState;
import app.iridium.model.impl.ChannelCounters;

import java.util.ArrayList;
import java.util.Date;

import org.raltalor.collect.android.activities.CounterActivity;
import org.raltalor.collect.android.utilities.CounterUtils;

public class WeatherActivity extends BaseActivity implements ActionBar.OnNavigationListener,
        ServiceCallbacks.ConnectionListener, ServiceCallbacks.TransferListener {

    private final static String TAG = "WeatherActivity";

    /**
     * Key shared by onSaveInstanceState, which writes the list position, and onResumeFragments,
     * which reads it back.
     */
    private static final String navigationStateKey = "selected_navigation_item";

    /**
     * Shown at navigation position 0; created once in onCreate and reused on every switch rather
     * than rebuilt.
     */
    private WeatherReportsFragment primaryFragment;

    /**
     * Shown at navigation position 1; like the reports fragment, it is kept for the life of the
     * activity.
     */
    private WeatherRequestsFragment secondaryFragment;

    /**
     * Created in onCreate, bound and disconnected with the start/stop cycle, and cleaned up in
     * onDestroy.
     */
    private CmServiceClient forecastRequestManager;

    /**
     * The Bundle passed to onCreate, held only until the first onResumeFragments applies and
     * clears it.
     */
    private Bundle savedState;

    /**
     * False from onSaveInstanceState until the next onResumeFragments, while fragment commits
     * are not allowed
     */
    private boolean fragmentCommitAllowed;

    @Override
    public void onRequestUpdated(long clientId, long cmId, int status, int code,
            String message, int type) {
        AppLogger.debug(TAG,
                "Status for request: " + cmId + " client id: " + clientId + " status: " + status);

        // Status 1 maps to 102, and status 4 maps to 107. Status 2 maps to 106, except a type 6
        // failure whose message is not the over-2KB one, which shows a dialog and maps to 101. Any
        // other status maps to 101. Example: status 2, type 6 and any other message shows the
        // dialog and stores 101.
        int l_status;
        if (status == 1) {
            l_status = 102;
        } else if (status == 2) {
            // check the status code
            if (!AppConstants.EFORM_SIZE_OVER_2KB_MESSAGE.equals(message)
                    && (type == 6)) {
                // this one we prompt the user for deletion of the record
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.form_submission_failure_dialog_title);
                // The dialog cannot be cancelled, so the user must press one of its two buttons;
                // the positive one gets cmId and clientId to act on this request.
                builder.setMessage(message)
                       .setCancelable(false)
                       .setIcon(android.R.drawable.ic_dialog_alert)
                       .setNegativeButton(R.string.form_submission_failure_dialog_negative,
                               new FormSubmitCancelListener(this))
                       .setPositiveButton(R.string.form_submission_failure_dialog_positive,
                               new ConfirmFormSubmissionDeleteListener(this, cmId, clientId));

                AlertDialog alert = builder.create();
                // Any failure to show the dialog is swallowed, and the 101 status is still
                // recorded below.
                try {
                    alert.show();
                } catch (Exception err) {
                    // can't show pop-up
                }
                l_status = 101;
            } else {
                l_status = 106;
            }
        } else if (status == 4) {
            l_status = 107;
        } else {
            l_status = 101;
        }

        // Every branch reaches this write, keyed by clientId and cmId.
        WeatherDb.updateWeatherStatus(this, clientId, cmId, l_status, null);
    }

    @Override
    public void onChannelCounters(ChannelCounters counters) {
    }

    @Override
    public void onConnected() {
        // resubmit any pending weather requests
        ArrayList<Long> rIds = WeatherDb.getPendingRequestIds(this);
        // A null or empty list skips the resend, but GPRS status is requested on every connection.
        if (rIds != null && rIds.size() > 0) {
            this.forecastRequestManager.sendTransactionIds(rIds);
        }
        this.forecastRequestManager.requestGprsStatus();
    }

    /**
     * Configures the action bar
     */
    public void configureActionBar() {
        ActionBar actionBar = getSupportActionBar();

        // Without an action bar, no navigation is set up and no fragment is ever shown by
        // onNavigationItemSelected.
        if (actionBar != null) {
            actionBar.setIcon(R.drawable.clsa_ic_launcher);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            String[] titles = getResources().getStringArray(R.array.array_weather_navList);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    R.layout.clsa_spinner_item, android.R.id.text1, titles);
            // The entries come from array_weather_navList, and the chosen position goes to
            // onNavigationItemSelected, which handles only positions 0 and 1.
            actionBar.setListNavigationCallbacks(adapter, this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureActionBar();
        setContentView(R.layout.activity_weather);

        // Both fragments are built after configureActionBar; they are reused on each navigation
        // switch rather than recreated.
        primaryFragment = new WeatherReportsFragment();

        secondaryFragment = new WeatherRequestsFragment();

        forecastRequestManager = new CmServiceClient(this, 4);
        // Kept so onResumeFragments can restore the list position once the fragment manager can
        // commit.
        savedState = savedInstanceState;

        // Commits start out allowed; onSaveInstanceState clears this flag and onResumeFragments
        // sets it again.
        fragmentCommitAllowed = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Reuses the home screen menu, hiding its settings and refresh email items.
        menuInflater.inflate(R.menu.activity_home, menu);
        menu.findItem(R.id.menuItem_home_settings).setVisible(false);
        menu.findItem(R.id.menuItem_refresh_email).setVisible(false);
        // The counter item appears only when CounterUtils reports the counter enabled;
        // onOptionsItemSelected opens CounterActivity for it.
        menu.findItem(R.id.menu_counter).setVisible(CounterUtils.isCounterEnabled(this));
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.forecastRequestManager != null) {
            // Null check guards the client before cleanup.
            this.forecastRequestManager.cleanup();
        }
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Committing after onSaveInstanceState would throw an IllegalStateException, so the switch
        // is refused and false returned. Positions other than 0 and 1 also return false, and their
        // begun transaction is never committed.
        if (fragmentCommitAllowed) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

            switch (itemPosition) {
                case 0:
                    // Replacing, not adding, keeps at most one of the two fragments in the
                    // container at a time.
                    transaction.replace(R.id.root_activity_weather, primaryFragment);
                    transaction.commit();
                    return true;
                case 1:
                    transaction.replace(R.id.root_activity_weather, secondaryFragment);
                    transaction.commit();
                    return true;
                default:
                    return false;
            }
        } else {
            AppLogger.warning(TAG, "After onSaveInstanceState. Fragment commit not allowed");
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // app icon in action bar clicked; goto parent activity.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        } else if (id == R.id.menu_counter) {
            Intent intent = new Intent(this, CounterActivity.class);
            startActivity(intent);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        // Commits are allowed again here. The selection from savedState is applied on the first
        // resume only.
        fragmentCommitAllowed = true;
        if (savedState != null && savedState.containsKey(navigationStateKey)) {
            // The flag is set to true above before this call, so any fragment switch that follows
            // the restored selection can commit.
            getSupportActionBar().setSelectedNavigationItem(savedState.getInt(navigationStateKey));
        }
        savedState = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Commits are blocked from here until onResumeFragments, and the current list index is
        // saved under the key read there.
        fragmentCommitAllowed = false;
        outState.putInt(navigationStateKey, getSupportActionBar().getSelectedNavigationIndex());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds on start and disconnects on stop, so the connection lasts only while the activity
        // is started. Each reconnect resends pending requests through onConnected.
        if (forecastRequestManager != null && !forecastRequestManager.isConnected()) {
            forecastRequestManager.bindToService();
        }
    }

    @Override
    public void onStop() {
        // Disconnects only a connected client, before super.onStop, so the next onStart binds
        // again.
        if (forecastRequestManager != null && forecastRequestManager.isConnected()) {
            forecastRequestManager.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onItemSaved(long weatherId, String forecast) {
        // Stores the forecast text keyed by weatherId, using the application context.
        WeatherDb.saveReport(getApplicationContext(), weatherId, forecast);
        AppLogger.debug(TAG, "Added forecast for client request: " + weatherId);
    }

    @Override
    public void onFormIdChanged(long recommendationId) {

    }

    @Override
    public void onEmailReceived(EmailMessage emailMessage) {

    }

    @Override
    public void onNetworkStateChanged(NetworkState networkState) {

    }

    @Override
    public void onPathSelected(String fileName) {

    }

    @Override
    public void onProgress(int sendingOrDownloading) {

    }

    @Override
    public void onMarlinWeatherReceived(int status) {

    }

    @Override
    public void onBundleEvent(int status, int thoriumId, Bundle data) {

    }

    @Override
    public void onDeviceEvent(int event, BluetoothDevice device) {

    }

    @Override
    public void onThoriumError(int code, String message) {

    }

    @Override
    public void onDisconnected() {
        // Not used
    }

    @Override
    public void onThoriumStatusReport(int status, int rssi, int thoriumId,
            BluetoothDevice device) {
        // Not used
    }

    @Override
    public void onLocationUpdate(boolean dataAvail, String lat, String lon,
            int heading, float speed, Date date, int rssi, boolean systemDateCorrect) {
        // Not used
    }
}
