/*
 * Hosts the alert history screen in silent display mode. It switches between a history list
 * fragment and a single-item fragment, and passes status reports from a CM service connection into
 * the alert database and the visible view. showFragment and onRestoreInstanceState set
 * currentFragment, and back presses, restores and status refreshes all branch on that tag. The CM
 * client is bound in onStart, disconnected in onStop and cleaned up in onDestroy. On connect,
 * pending CM ids from AlertDb are resent. Each onRequestUpdated call then writes a mapped alert
 * status and, when the changed alert matches the one on screen, posts a view refresh to the UI
 * thread.
 */
package com.belvaren.ui;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.belvaren.alert.db.AlertDb;
import com.belvaren.contact.model.Alert;
import com.belvaren.cm.CmServiceClient;
import com.belvaren.cm.ServiceCallbacks;
import com.belvaren.ui.fragment.AlertHistoryFragment;
import com.belvaren.ui.fragment.AlertHistoryItemFragment;
import com.belvaren.ui.fragment.AlertMainFragment;
import com.belvaren_marlin.R;

import app.iridium.model.impl.ChannelCounters;
import app.iridium.model.impl.NetworkStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the alert fragments' listener and as the CM connection listener; only the CM status
 * path and navigation do real work.
 */
public class AlertSilentHistoryActivity extends BaseActivity implements AlertMainFragment.AlertFragmentListener, ServiceCallbacks.ConnectionListener {

    /**
     * Read as a long intent extra in refreshAlertFragment to find the alert shown by the item
     * fragment.
     */
    public static final String itemIndexExtra = "alert_history_item_index";
    /**
     * Put as true into the arguments of every AlertHistoryFragment passed to showFragment.
     */
    public static final String silentDisplayExtra = "silent_alert_history_display";
    /**
     * These tags name fragments in the fragment manager, are the values held by currentFragment,
     * and are switch labels, so they must stay compile-time constants.
     */
    public static final String itemFragmentTag = "alert_history_item_fragment";
    public static final String historyFragmentTag = "alert_history_fragment";

    /**
     * Bundle key under which currentFragment survives recreation.
     */
    private static final String currentFragmentKey = "current_fragment";
    /**
     * Tag of the fragment last shown; null until showFragment or a restore sets it, and then back
     * presses do nothing.
     */
    private String currentFragment;

    /**
     * Last instance shown for each tag; rebuilt empty in onCreate, so after recreation it holds
     * only fragments shown since then.
     */
    private Map<String, Fragment> fragmentsByTag;
    private CmServiceClient cmClient;

    /**
     * The fragment-listener refresh callbacks are empty in this activity.
     */
    @Override
    public void refreshAlertState() {

    }

    @Override
    public void refreshAlertHistory() {

    }

    @Override
    public void removeUnsetReminder() {

    }

    @Override
    public void clearOtherAlertTypeSelected() { }

    @Override
    public void refreshLastAlert() { }

    @Override
    public void refreshAlertRecipients() { }

    @Override
    public void onAlertUpdated() {
        // With the extra gone, later status updates read index -1 and no longer match the item
        // fragment's alert.
        if(getIntent().hasExtra(itemIndexExtra)) {
            getIntent().removeExtra(itemIndexExtra);
        }
    }

    @Override
    public CmServiceClient getReportingManager() {
        // Null only before onCreate has run.
        return cmClient;
    }

    @Override
    public void onBackPressed() {
        // From the list, default back behaviour; from an item, back to the list (reusing the
        // stored list instance if there is one); any other tag navigates up to the parent
        // activity.
        if(currentFragment != null) {

            switch(currentFragment) {
                case historyFragmentTag:
                    super.onBackPressed();
                    break;
                case itemFragmentTag:
                    Fragment newFragment = fragmentsByTag.get(historyFragmentTag) == null ? new AlertHistoryFragment() : fragmentsByTag.get(historyFragmentTag);
                    showFragment(newFragment, historyFragmentTag);
                    break;
                default:
                    androidx.core.app.NavUtils.navigateUpFromSameTask(this);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alert_silent_history);

        // The up arrow is routed through onOptionsItemSelected to onBackPressed.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Must exist before showFragment, which writes into it.
        fragmentsByTag = new HashMap<>();

        // On recreation the saved tag is re-shown by onRestoreInstanceState instead, so the list
        // is added only on a fresh start.
        if(savedInstanceState == null && currentFragment == null) {
            showFragment(new AlertHistoryFragment(), historyFragmentTag);
        }

        cmClient = new CmServiceClient(this, 128);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client is created in onCreate, so the check only guards against an earlier failure
        // there.
        if(cmClient != null) {
            cmClient.cleanup();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {

            case android.R.id.home:
                // Makes the up arrow step from item to list the same way the back key does.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState.getString(currentFragmentKey) != null) {
            currentFragment = savedInstanceState.getString(currentFragmentKey);
        }

        // An empty or unknown tag shows no fragment; a known tag gets a fresh instance, not the
        // one saved before.
        if(currentFragment != null && !currentFragment.equals("")) {
            switch(currentFragment) {
                case historyFragmentTag:
                    showFragment(new AlertHistoryFragment(), historyFragmentTag);
                    break;
                case itemFragmentTag:
                    showFragment(new AlertHistoryItemFragment(), itemFragmentTag);
                    break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(currentFragmentKey, currentFragment);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if(cmClient != null) {
            // Binding is skipped when still connected; onConnected follows a successful bind.
            if(!cmClient.isConnected()) {
                cmClient.bindToService();
            }
        }
    }

    @Override
    protected void onStop() {
        // Disconnects before super.onStop so no callback arrives for a stopped screen.
        if(cmClient != null && cmClient.isConnected()) {
            cmClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void showFragment(Fragment fragment, String tag) {
        // Replaces any arguments the list fragment had with a bundle holding only the silent flag.
        if(fragment instanceof AlertHistoryFragment) {
            Bundle args = new Bundle();
            args.putBoolean(silentDisplayExtra, true);
            fragment.setArguments(args);
        }

        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.activity_alert_silent_history, fragment, tag);
        // commit is asynchronous, so findFragmentByTag may not see the new fragment until the
        // transaction runs.
        transaction.commit();

        currentFragment = tag;
        fragmentsByTag.put(tag, fragment);
    }

    /**
     * Reached only for normal alerts. It finds the visible fragment by its tag and posts a
     * SilentAlertViewBinder with its view, which is null if the fragment has no view yet.
     */
    private void updateFragmentStatus(Alert alert, int cmStatus) {
        if(currentFragment.equals(itemFragmentTag) || currentFragment.equals(historyFragmentTag)) {
            String tag = currentFragment;

            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            if(fragment != null) {
                View view = fragment.getView();
                runOnUiThread(new SilentAlertViewBinder(this, view, tag, fragment, alert, cmStatus));
            }
        }
    }

    @Override
    public void onConnected() {
        // Resends every CM id AlertDb still holds as pending, so updates missed while disconnected
        // can be reported again.
        ArrayList<Long> pending = AlertDb.getPendingCmIds(this);
        if(pending != null && pending.size() > 0) {
            cmClient.sendTransactionIds(pending);
        }
    }

    @Override
    public void onDisconnected() { }

    @Override
    public void onRequestUpdated(long clientId, long cmId, int status, int code, String message, int type) {
        // The client id is looked up as an alert first, then as a message; alert may still be
        // null, and the helpers below accept that.
        Alert alert = AlertDb.getAlertByClientId(this, clientId);
        if(alert == null) {
            alert = AlertDb.getMessageByClientId(this, clientId);
        }

        // Map the CM request status to the alert status kept in the database
        switch (status) {
            // Example: status 5 stores 3, then also updates the referenced alert, then refreshes
            // with 3; status 3 or any value outside 0, 1, 2, 4 and 5 changes nothing.
            case 0:
                applyAlertStatus(alert, clientId, cmId, 1);
                refreshAlertFragment(alert, 1);
                break;
            case 1:
                applyAlertStatus(alert, clientId, cmId, 2);
                refreshAlertFragment(alert, 2);
                break;
            case 2:
                applyAlertStatus(alert, clientId, cmId, 6);
                refreshAlertFragment(alert, 6);
                break;
            case 4:
                applyAlertStatus(alert, clientId, cmId, 5);
                refreshAlertFragment(alert, 5);
                break;
            case 5:
                applyAlertStatus(alert, clientId, cmId, 3);
                resolveAlertStatus(alert);
                refreshAlertFragment(alert, 3);
                break;
        }
    }

    private void applyAlertStatus(Alert alert, long requestId, long transactionId, int status) {
        if(alert != null) {
            if (alert.isNormal()) {
                // A normal alert stored with status 5 is never overwritten, so a later status 0
                // leaves it at 5.
                if(!(alert.getAlertStatus() == 5)) {
                    AlertDb.updateAlertCmIdAndStatus(this, requestId, transactionId, status);
                }
            } else {
                AlertDb.updateMessageCmIdAndStatus(this, requestId, transactionId, status);
            }
        }
    }

    private void refreshAlertFragment(Alert alert, int cmStatus) {
        Alert compare = null;

        // Picks the alert to compare against: the item fragment's alert from the intent index, or
        // for the list the alert itself if normal, or the alert it refers to through startRefId if
        // it is an emergency.
        if(currentFragment.equals(itemFragmentTag)) {
            Long index = getIntent().getLongExtra(itemIndexExtra, -1);
            // -1 is the default when the extra is missing, so nothing is compared and no view is
            // refreshed.
            if(index != -1) {
                compare = AlertDb.getAlertById(this, index);
            }
        } else if(currentFragment.equals(historyFragmentTag) && alert != null) {
            if(alert.isNormal()) {
                compare = alert;
            } else if(alert.isEmergency()) {
                compare = AlertDb.getAlertById(this, alert.getStartRefId());
            }
        }

        if(alert != null && compare != null) {

            if(alert.isNormal() && alert.getRowId().equals(compare.getRowId())) {
                // Status 2 and 4 are stored but do not refresh a normal alert's view.
                switch (cmStatus) {
                    case 1:
                    case 3:
                    case 5:
                    case 6:
                        updateFragmentStatus(alert, cmStatus);
                        break;
                }
            } else if(alert.isEmergency() && alert.getStartRefId().equals(compare.getRowId())) {
                // The referenced alert is passed first and the updated emergency alert second.
                postFragmentUpdate(compare, alert, cmStatus);
            }
        }
    }

    /**
     * First argument is the referenced alert whose stored status is sent; second is the emergency
     * alert that changed. Both go with cmStatus to an AlertStatusUpdater on the UI thread.
     */
    private void postFragmentUpdate(Alert alert, Alert parent, int cmStatus) {
        if(currentFragment.equals(itemFragmentTag) || currentFragment.equals(historyFragmentTag)) {
            String tag = currentFragment;

            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            if(fragment != null) {
                View view = fragment.getView();
                int alertStatus = alert.getAlertStatus();
                runOnUiThread(new AlertStatusUpdater(this, view, tag, fragment, alertStatus, cmStatus, parent));
            }
        }
    }

    /**
     * Redraws the history list; expects the fragment's layout to hold alert_history_listView with
     * a BaseAdapter, and does nothing before the view exists.
     */
    void notifyListAdapter(Fragment fragment) {
        View view = fragment.getView();
        if(view != null) {
            ListView listView = view.findViewById(R.id.alert_history_listView);
            BaseAdapter adapter = (BaseAdapter) listView.getAdapter();

            adapter.notifyDataSetChanged();
        }
    }

    private void resolveAlertStatus(Alert response) {
        // Only message type 1 is followed. Its startRefId alert is set to 4 unless already 4, and
        // a stored 5 on a normal alert blocks the write. Example: a normal referenced alert
        // refreshed with 4 reaches no view update, since only 1, 3, 5 and 6 do.
        if (response != null && response.getMessageType() == 1) {
            Alert referredAlert = null;
            referredAlert = AlertDb.getAlertById(this, response.getStartRefId());

            if (referredAlert != null && referredAlert.getAlertStatus() != 4)  {
                applyAlertStatus(referredAlert, referredAlert.getClientId(), referredAlert.getCmId(), 4);
                refreshAlertFragment(referredAlert, 4);
            }
        }
    }

    /**
     * The remaining ConnectionListener callbacks are not needed by this screen and are left empty.
     */
    @Override
    public void onBundleEvent(int status, int thoriumId, Bundle data) { }

    @Override
    public void onThoriumStatusReport(int status, int rssi, int thoriumId, BluetoothDevice device) { }

    @Override
    public void onThoriumError(int code, String message){ }

    @Override
    public void onChannelCounters(ChannelCounters counters){ }

    @Override
    public void onNetworkStateChanged(NetworkStatus.NetworkState networkState){ }

    @Override
    public void onLocationUpdate(boolean dataAvail, String lat, String lon, int heading, float speed, Date date, int rssi, boolean systemDateCorrect) { }

    @Override
    public void onDeviceEvent(int event, BluetoothDevice device) { }

    @Override
    public void setPdrEnabled(boolean enabled) {

    }
}
