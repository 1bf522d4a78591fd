/*
 * Hosts every alert screen in one container, swapping fragments by string tag. It tracks the
 * current and previous tag to drive Back and Up, and caches each shown fragment so going back can
 * reuse an earlier instance. Short-lived selection state lives as extras on the activity's own
 * Intent: fragments clear them through listener callbacks, and the save/restore hooks copy them to
 * and from the bundle. The service client binds in onStart and disconnects in onStop. On
 * connection it resends pending ids, and each request update is written to AlertDb and pushed to
 * the visible alert screen. Menu items gate full history behind a password dialog, open alert-type
 * management, or start the contacts screen for a result.
 */
package com.belvaren.ui;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belvaren.alert.password.PasswordChangeActivity;
import com.belvaren.alert.password.PasswordSetupDialogFragment;
import com.belvaren.alert.db.AlertDb;
import com.belvaren.contact.model.Alert;
import com.belvaren.log.AppLogger;
import com.belvaren.ui.fragment.AlertMainFragment;
import com.belvaren_marlin.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;

public class AlertActivity extends BaseActivity implements AlertMainFragment.AlertFragmentListener,
        com.belvaren.cm.ServiceCallbacks.ConnectionListener,
        com.belvaren.ui.fragment.DeleteAlertTypeDialogFragment.DeleteAlertTypeListener,
        com.belvaren.alert.password.AlertPasswordListener {

    private static final String TAG = "AlertActivity";

    public static final String ALERT_MAIN_FRAGMENT_TAG = "alert_main_fragment";
    public static final String ALERT_HISTORY_FRAGMENT_TAG = "alert_history_fragment";
    public static final String ALERT_HISTORY_ITEM_FRAGMENT_TAG = "alert_history_item_fragment";
    public static final String ALERT_CHOOSE_TYPE_FRAGMENT_TAG = "alert_choose_type_fragment";
    public static final String ALERT_CHOOSE_CONTACTS_FRAGMENT_TAG = "alert_choose_contacts_fragment";
    public static final String ALERT_MANAGE_TYPES_FRAGMENT_TAG = "alert_manage_types_fragment";
    public static final String CLICK_TRACKER_CHOOSE_TYPES_KEY = "click_tracker_choose_types";
    public static final String CLICK_TRACKER_CHOOSE_CONTACTS_KEY = "click_tracker_choose_contacts";
    public static final String WAS_ALERT_TYPE_CHECKED_KEY = "was_alert_type_checked";
    public static final String WAS_OTHER_ALERT_TYPE_SELECTED_KEY = "was_other_alert_type_selected";
    public static final String OTHER_ALERT_TYPE_ENTRY_KEY = "other_alert_type_entry";
    public static final String ALERT_HISTORY_ITEM_INDEX_KEY = "alert_history_item_index";
    public static final String ALERT_TYPE_SELECTION_ID_KEY = "alert_type_selection_id";
    public static final String SILENT_ALERT_SELECTION_KEY = "silent_alert_selection";

    public static final int REQUEST_CODE_CONTACTS = 1;

    private static final String CURRENT_FRAGMENT_KEY = "current_fragment";
    private static final String LAST_FRAGMENT_KEY = "last_fragment";
    private static final String SHOW_MENU_KEY = "show_menu_key";

    /**
     * Tag of the screen shown before currentFragment. It changes only when a different tag is
     * shown, so showing the same tag again keeps it. The manage-types Back path returns to it.
     */
    private String lastFragment;
    private String currentFragment;
    /**
     * Fragments keyed by tag, filled by showFragment. A later show of the same tag overwrites the
     * entry. onBackPressed looks up its target tag here and prefers the cached instance over the
     * one it just built.
     */
    private HashMap<String, Fragment> fragments;
    private com.belvaren.cm.CmServiceClient alertManager;
    /**
     * Click counts keyed by contact id. It is replaced by the Intent's click-tracker extra, when
     * present, after the contacts screen returns, and then has deleted contacts removed.
     */
    private TreeMap<Integer,Integer> clickTrackerContacts;

    /**
     * Set in onCreateOptionsMenu and null before then, so setPdrEnabled only touches items once
     * the menu exists.
     */
    private Menu optionsMenu;

    /**
     * Last value passed to setPdrEnabled. It is saved across recreation and reapplied when the
     * menu is inflated, so a call made before the menu exists still takes effect.
     */
    private boolean showMenu;

    private com.belvaren.alert.AlertPreferences contactsHelper;

    @Override
    public com.belvaren.cm.CmServiceClient getReportingManager() {
        return alertManager;
    }

    @Override
    public void showToast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Removes both click-tracker extras from the Intent. onSaveInstanceState copies only extras
     * that are present, so the removed choices are not carried into a recreated activity.
     */
    @Override
    public void removeUnsetReminder() {
        if (getIntent().hasExtra(CLICK_TRACKER_CHOOSE_TYPES_KEY)) {
            getIntent().removeExtra(CLICK_TRACKER_CHOOSE_TYPES_KEY);
        }

        if (getIntent().hasExtra(CLICK_TRACKER_CHOOSE_CONTACTS_KEY)) {
            getIntent().removeExtra(CLICK_TRACKER_CHOOSE_CONTACTS_KEY);
        }
    }

    /**
     * Only removes the alert-type selection extra, if present; nothing is reloaded here.
     */
    @Override
    public void refreshAlertRecipients() {
        if (getIntent().hasExtra(ALERT_TYPE_SELECTION_ID_KEY)) {
            getIntent().removeExtra(ALERT_TYPE_SELECTION_ID_KEY);
        }
    }

    /**
     * Only removes the was-alert-type-checked extra, if present.
     */
    @Override
    public void refreshAlertState() {
        if (getIntent().hasExtra(WAS_ALERT_TYPE_CHECKED_KEY)) {
            getIntent().removeExtra(WAS_ALERT_TYPE_CHECKED_KEY);
        }
    }

    /**
     * Only removes the silent-alert selection extra, if present.
     */
    @Override
    public void refreshAlertHistory() {
        if (getIntent().hasExtra(SILENT_ALERT_SELECTION_KEY)) {
            getIntent().removeExtra(SILENT_ALERT_SELECTION_KEY);
        }
    }

    /**
     * Only removes the history-item index extra. refreshAlertView reads that index, so the
     * history-item screen stops matching an alert until the extra is set again.
     */
    @Override
    public void onAlertUpdated() {
        if (getIntent().hasExtra(ALERT_HISTORY_ITEM_INDEX_KEY)) {
            getIntent().removeExtra(ALERT_HISTORY_ITEM_INDEX_KEY);
        }
    }

    /**
     * Only removes the other-alert-type-selected flag, if present.
     */
    @Override
    public void clearOtherAlertTypeSelected() {
        if (getIntent().hasExtra(WAS_OTHER_ALERT_TYPE_SELECTED_KEY)) {
            getIntent().removeExtra(WAS_OTHER_ALERT_TYPE_SELECTED_KEY);
        }
    }

    /**
     * Only removes the typed other-alert-type text, if present.
     */
    @Override
    public void refreshLastAlert() {
        if (getIntent().hasExtra(OTHER_ALERT_TYPE_ENTRY_KEY)) {
            getIntent().removeExtra(OTHER_ALERT_TYPE_ENTRY_KEY);
        }
    }

    /**
     * When the service connects, sends the cm ids that AlertDb still lists as pending, so their
     * status updates can arrive through onRequestUpdated. A null or empty list sends nothing.
     */
    @Override
    public void onConnected() {
        ArrayList<Long> sessions = AlertDb.getPendingCmIds(this);

        if ((sessions != null) && (sessions.size() > 0)) {
            alertManager.sendTransactionIds(sessions);
        }
    }

    /**
     * The flag is stored before the menu check, so a call made before onCreateOptionsMenu is
     * applied once the menu is inflated. Every item of the inflated menu is shown or hidden
     * together.
     */
    @Override
    public void setPdrEnabled(boolean enable) {
        showMenu = enable;

        if (optionsMenu != null) {
            for(int index = 0; index < optionsMenu.size(); index++) {
                MenuItem menuItem = optionsMenu.getItem(index);
                menuItem.setVisible(enable);
            }
        }
    }

    /**
     * Clears the stored selection only when it is the type just deleted. With no extra, the
     * default of -1 is what gets compared.
     */
    @Override
    public void onAlertTypeDeleted(int alertTypeId) {
        int currentSelection = getIntent().getIntExtra(ALERT_TYPE_SELECTION_ID_KEY, -1);
        if (currentSelection == alertTypeId) {
            getIntent().removeExtra(ALERT_TYPE_SELECTION_ID_KEY);
        }
    }

    /**
     * Replaces the activity_alert container's content, using key as the fragment tag, which is
     * what findFragmentByTag uses later. Example: on main, showing manage types sets last to main
     * and current to manage types. Showing manage types again leaves last as main.
     */
    @Override
    public void showFragment(Fragment f, String key) {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.activity_alert, f, key);
        trans.commit();

        if ((currentFragment == null) || !key.equals(currentFragment)) {
            lastFragment = currentFragment;
        }

        currentFragment = key;
        fragments.put(key, f);

        AppLogger.debug(TAG,"last: "+lastFragment+" current: "+currentFragment);
    }

    /**
     * Opens the password prompt when AlertPreferences returns a stored password, otherwise the
     * setup dialog, so first use creates a password before history can be opened.
     */
    private void showFullHistory() {
        String password = contactsHelper.getPassword();

        if (password != null) {
            com.belvaren.ui.fragment.PasswordDialogFragment.show(getSupportFragmentManager());
        }
        else {
            PasswordSetupDialogFragment.show(getSupportFragmentManager());
        }
    }

    /**
     * Builds a fresh fragment for a tag. The manage-types tag and any unknown tag fall to the main
     * fragment, so Back from manage types never returns to manage types itself.
     */
    private Fragment createFragment(String tag) {
        switch (tag) {
            case ALERT_MAIN_FRAGMENT_TAG:
                return new AlertMainFragment();
            case ALERT_HISTORY_FRAGMENT_TAG: {
                return new com.belvaren.ui.fragment.AlertHistoryFragment();
            }
            case ALERT_HISTORY_ITEM_FRAGMENT_TAG:
                return new com.belvaren.ui.fragment.AlertHistoryItemFragment();
            case ALERT_CHOOSE_TYPE_FRAGMENT_TAG:
                return new com.belvaren.ui.fragment.AlertTypeFragment();
            case ALERT_CHOOSE_CONTACTS_FRAGMENT_TAG:
                return new com.belvaren.ui.fragment.ChooseContactsFragment();
            default:
                return new AlertMainFragment();
        }
    }

    /**
     * Back follows a fixed parent chain. History and choose-type go to main. History item goes to
     * history, and choose-contacts goes to choose-type. Manage types goes to lastFragment. From
     * main the activity navigates up to its parent, and the default Back behavior is not invoked.
     */
    @Override
    public void onBackPressed() {
        if (currentFragment != null) {
            Fragment f = null, clickTrackerFragment;
            String key = "";
            switch (currentFragment) {
                case ALERT_MAIN_FRAGMENT_TAG:
                    androidx.core.app.NavUtils.navigateUpFromSameTask(this);
                    break;
                case ALERT_HISTORY_FRAGMENT_TAG:
                    f = new AlertMainFragment();
                    key = ALERT_MAIN_FRAGMENT_TAG;
                    break;
                case ALERT_HISTORY_ITEM_FRAGMENT_TAG:
                    f = new com.belvaren.ui.fragment.AlertHistoryFragment();
                    key = ALERT_HISTORY_FRAGMENT_TAG;
                    break;
                case ALERT_CHOOSE_TYPE_FRAGMENT_TAG: {
                    f = new AlertMainFragment();
                    key = ALERT_MAIN_FRAGMENT_TAG;
                    break;
                }
                case ALERT_CHOOSE_CONTACTS_FRAGMENT_TAG: {
                    f = new com.belvaren.ui.fragment.AlertTypeFragment();
                    key = ALERT_CHOOSE_TYPE_FRAGMENT_TAG;
                    break;
                }
                case ALERT_MANAGE_TYPES_FRAGMENT_TAG: {
                    // Returns to whichever screen opened manage types. Example: lastFragment is
                    // the choose-contacts tag, so a new ChooseContactsFragment is built, then
                    // replaced by the cached instance if one exists.
                    f = createFragment(lastFragment);
                    key = lastFragment;
                    break;
                }
            }

            // An empty key means the main case or an unmatched tag, and then no fragment is shown.
            if ((f != null) && !key.equals("")) {
                // Prefers the instance cached under the target tag, so the screen comes back as
                // the same fragment object shown before.
                clickTrackerFragment = fragments.get(key);
                if (clickTrackerFragment != null) {
                    f = clickTrackerFragment;
                }

                showFragment(f, key);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Both collections must exist before showFragment below, because showFragment writes into
        // fragments.
        fragments = new HashMap<>();
        clickTrackerContacts = new TreeMap<>();

        // currentFragment is always null on a fresh instance, so main is shown first.
        // onRestoreInstanceState later replaces it when there is saved state.
        if (currentFragment == null) {
            Fragment f = new AlertMainFragment();
            showFragment(f, ALERT_MAIN_FRAGMENT_TAG);
        }

        // The client is only constructed here; binding waits for onStart and is undone in onStop.
        alertManager = new com.belvaren.cm.CmServiceClient(this, 128);
        contactsHelper = new com.belvaren.alert.AlertPreferences(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds only when not already connected, so repeated onStart calls do not bind twice.
        if ((alertManager != null) && !alertManager.isConnected()) {
            alertManager.bindToService();
        }
    }

    @Override
    protected void onStop() {
        // Disconnects before super.onStop, so no status callbacks arrive while the activity is
        // stopped.
        if ((alertManager != null) && alertManager.isConnected()) {
            alertManager.disconnect();
        }

        super.onStop();
    }

    /**
     * Saves the menu flag and both tags, then copies each Intent extra only when present. Absent
     * extras stay absent, and the restore hook's containsKey checks rely on that.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(SHOW_MENU_KEY, showMenu);
        outState.putString(LAST_FRAGMENT_KEY, lastFragment);
        outState.putString(CURRENT_FRAGMENT_KEY, currentFragment);

        Intent i = getIntent();
        if (i.hasExtra(CLICK_TRACKER_CHOOSE_TYPES_KEY)) {
            Serializable s = i.getSerializableExtra(CLICK_TRACKER_CHOOSE_TYPES_KEY);
            outState.putSerializable(CLICK_TRACKER_CHOOSE_TYPES_KEY, s);
        }

        if (i.hasExtra(CLICK_TRACKER_CHOOSE_CONTACTS_KEY)) {
            Serializable s = i.getSerializableExtra(CLICK_TRACKER_CHOOSE_CONTACTS_KEY);
            outState.putSerializable(CLICK_TRACKER_CHOOSE_CONTACTS_KEY, s);
        }

        if (i.hasExtra(WAS_ALERT_TYPE_CHECKED_KEY)) {
            boolean b = i.getBooleanExtra(WAS_ALERT_TYPE_CHECKED_KEY, false);
            outState.putBoolean(WAS_ALERT_TYPE_CHECKED_KEY, b);
        }

        if (i.hasExtra(WAS_OTHER_ALERT_TYPE_SELECTED_KEY)) {
            boolean b = i.getBooleanExtra(WAS_OTHER_ALERT_TYPE_SELECTED_KEY, false);
            outState.putBoolean(WAS_OTHER_ALERT_TYPE_SELECTED_KEY, b);
        }

        if (i.hasExtra(OTHER_ALERT_TYPE_ENTRY_KEY)) {
            String s = i.getStringExtra(OTHER_ALERT_TYPE_ENTRY_KEY);
            outState.putString(OTHER_ALERT_TYPE_ENTRY_KEY, s);
        }

        if (i.hasExtra(ALERT_TYPE_SELECTION_ID_KEY)) {
            int g = i.getIntExtra(ALERT_TYPE_SELECTION_ID_KEY, -1);
            outState.putInt(ALERT_TYPE_SELECTION_ID_KEY, g);
        }

        if (i.hasExtra(SILENT_ALERT_SELECTION_KEY)) {
            int g = i.getIntExtra(SILENT_ALERT_SELECTION_KEY, 0);
            outState.putInt(SILENT_ALERT_SELECTION_KEY, g);
        }
    }

    /**
     * Restores the menu flag, defaulting to visible when missing, and both tags, which are set
     * only when saved non-null. Saved values are copied back onto the Intent, so callbacks and
     * fragments read them as before. Finally a fresh fragment is shown for the restored current
     * tag.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        Fragment f = null;

        showMenu = savedInstanceState.getBoolean(SHOW_MENU_KEY, true);

        if (savedInstanceState.getString(CURRENT_FRAGMENT_KEY) != null) {
            currentFragment = savedInstanceState.getString(CURRENT_FRAGMENT_KEY);
        }

        if (savedInstanceState.getString(LAST_FRAGMENT_KEY) != null) {
            lastFragment = savedInstanceState.getString(LAST_FRAGMENT_KEY);
        }

        Intent i = getIntent();

        if (savedInstanceState.containsKey(CLICK_TRACKER_CHOOSE_TYPES_KEY)) {
            Serializable s = savedInstanceState.getSerializable(CLICK_TRACKER_CHOOSE_TYPES_KEY);
            i.putExtra(CLICK_TRACKER_CHOOSE_TYPES_KEY, s);
        }

        if (savedInstanceState.containsKey(CLICK_TRACKER_CHOOSE_CONTACTS_KEY)) {
            Serializable s = savedInstanceState.getSerializable(CLICK_TRACKER_CHOOSE_CONTACTS_KEY);
            i.putExtra(CLICK_TRACKER_CHOOSE_CONTACTS_KEY, s);
        }

        if (savedInstanceState.containsKey(WAS_ALERT_TYPE_CHECKED_KEY)) {
            boolean b = savedInstanceState.getBoolean(WAS_ALERT_TYPE_CHECKED_KEY);
            i.putExtra(WAS_ALERT_TYPE_CHECKED_KEY, b);
        }

        if (savedInstanceState.containsKey(WAS_OTHER_ALERT_TYPE_SELECTED_KEY)) {
            boolean b = savedInstanceState.getBoolean(WAS_OTHER_ALERT_TYPE_SELECTED_KEY);
            i.putExtra(WAS_OTHER_ALERT_TYPE_SELECTED_KEY, b);
        }

        if (savedInstanceState.containsKey(OTHER_ALERT_TYPE_ENTRY_KEY)) {
            String s = savedInstanceState.getString(OTHER_ALERT_TYPE_ENTRY_KEY);
            i.putExtra(OTHER_ALERT_TYPE_ENTRY_KEY, s);
        }

        if (savedInstanceState.containsKey(ALERT_TYPE_SELECTION_ID_KEY)) {
            int g = savedInstanceState.getInt(ALERT_TYPE_SELECTION_ID_KEY);
            i.putExtra(ALERT_TYPE_SELECTION_ID_KEY, g);
        }

        if (savedInstanceState.containsKey(SILENT_ALERT_SELECTION_KEY)) {
            int g = savedInstanceState.getInt(SILENT_ALERT_SELECTION_KEY);
            i.putExtra(SILENT_ALERT_SELECTION_KEY, g);
        }

        // The main tag has no case, so f stays null and the main fragment shown in onCreate
        // remains.
        if ((currentFragment != null) && !currentFragment.equals("")) {
            switch (currentFragment) {
                case ALERT_HISTORY_FRAGMENT_TAG:
                    f = new com.belvaren.ui.fragment.AlertHistoryFragment();
                    break;
                case ALERT_HISTORY_ITEM_FRAGMENT_TAG:
                    f = new com.belvaren.ui.fragment.AlertHistoryItemFragment();
                    break;
                case ALERT_MANAGE_TYPES_FRAGMENT_TAG:
                    f = new com.belvaren.ui.fragment.AlertManageTypesFragment();
                    break;
                case ALERT_CHOOSE_TYPE_FRAGMENT_TAG: {
                    f = new com.belvaren.ui.fragment.AlertTypeFragment();
                    break;
                }
                case ALERT_CHOOSE_CONTACTS_FRAGMENT_TAG: {
                    f = new com.belvaren.ui.fragment.ChooseContactsFragment();
                    break;
                }
            }

            if (f != null) {
                // The key equals the restored currentFragment, so showFragment keeps the restored
                // lastFragment.
                showFragment(f, currentFragment);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_alert, menu);
        optionsMenu = menu;
        // Reapplies the saved or last-set flag to the new menu, so items hidden before recreation
        // stay hidden.
        setPdrEnabled(showMenu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_CONTACTS:
                // Runs only for the contacts request with RESULT_OK. It loads any stored click map
                // from the Intent, otherwise keeping the current map. It then removes each id in
                // the returned deleted_contact_ids_list.
                if (resultCode == Activity.RESULT_OK) {
                    // grab any clicks that may have been previously stored, and drop the deleted contacts from it
                    if (getIntent().hasExtra(CLICK_TRACKER_CHOOSE_CONTACTS_KEY)) {
                        AppLogger.debug(TAG, "Has click tracker");
                        // Unchecked cast: the stored extra must be a TreeMap of Integer to
                        // Integer.
                        clickTrackerContacts = (TreeMap<Integer, Integer>) getIntent().getSerializableExtra(CLICK_TRACKER_CHOOSE_CONTACTS_KEY);
                    }

                    ArrayList<Integer> deletedContacts = data.getIntegerArrayListExtra("deleted_contact_ids_list");

                    for (Integer contactId : deletedContacts) {
                        clickTrackerContacts.remove(contactId);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        switch (mi.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Decides Up by the view tree. It takes the content root's first child, then that
                // child's first child, and compares it with the main fragment's view. If main is
                // showing, it navigates up; otherwise it acts as Back. An empty content root also
                // navigates up. An empty inner container does nothing, but the event is still
                // consumed.
                ViewGroup v = findViewById(android.R.id.content);

                if (v.getChildCount() != 0) {
                    v = (ViewGroup) v.getChildAt(0);

                    if (v.getChildCount() != 0) {
                        View fragment = v.getChildAt(0);
                        View mainFragment = v.findViewById(R.id.fragment_alert_main);

                        if (fragment == mainFragment) {
                            androidx.core.app.NavUtils.navigateUpFromSameTask(this);
                        }
                        else {
                            onBackPressed();
                        }
                    }
                }
                else {
                    androidx.core.app.NavUtils.navigateUpFromSameTask(this);
                }

                return true;
            case R.id.menuItem_full_alert_history:
                showFullHistory();
                return true;
            case R.id.menuItem_manage_alert_types: {
                // Skips when manage types is already showing, so the visible instance is not
                // replaced by a new one.
                if (!currentFragment.equals(ALERT_MANAGE_TYPES_FRAGMENT_TAG)) {
                    Fragment f = new com.belvaren.ui.fragment.AlertManageTypesFragment();
                    showFragment(f, ALERT_MANAGE_TYPES_FRAGMENT_TAG);
                }
                return true;
            }
            case R.id.menuItem_manage_emergency_contacts: {
                Intent contactsIntent = new Intent(this, ContactActivity.class);
                // The result comes back to onActivityResult under REQUEST_CODE_CONTACTS, which
                // prunes deleted contacts from the click map.
                startActivityForResult(contactsIntent, REQUEST_CODE_CONTACTS);
                return true;
            }
            default:
                return super.onOptionsItemSelected(mi);
        }
    }

    /**
     * Of the listener callbacks in this class, only onConnected and onRequestUpdated do work; the
     * rest are left empty.
     */
    @Override
    public void onBundleEvent(int status, int thoriumId, Bundle data) {
        // no-op
    }

    /**
     * Finds the record by client id as an alert first, then as a message. It maps the service
     * status to a stored processed code and refreshes the visible screen. Statuses 3 and anything
     * unlisted are ignored. Example: status 4 stores 5 and refreshes with 5.
     */
    @Override
    public void onRequestUpdated(long clientId, long cmId, int status, int code, String message, int type) {
        AppLogger.debug(TAG, "onRequestUpdated");
        Alert alert = AlertDb.getAlertByClientId(this, clientId);

        if (alert == null) {
            alert = AlertDb.getMessageByClientId(this, clientId);
        }

        // Mapping traced by case: 0 gives 1, 1 gives 2, 2 gives 6, 4 gives 5, and 5 gives 3.
        switch (status) {
            case 0:
                updateAlertRecord(alert, clientId, cmId, 1);
                refreshAlertView(alert, 1);
                break;
            case 1:
                updateAlertRecord(alert, clientId, cmId, 2);
                refreshAlertView(alert, 2);
                break;
            case 2:
                updateAlertRecord(alert, clientId, cmId, 6);
                refreshAlertView(alert, 6);
                break;
            case 4:
                updateAlertRecord(alert, clientId, cmId, 5);
                refreshAlertView(alert, 5);
                break;
            case 5:
                updateAlertRecord(alert, clientId, cmId, 3);
                // For status 5 the referenced start alert is updated to 4 and refreshed before
                // this record's own refresh with 3.
                onSessionEvent(alert);
                refreshAlertView(alert, 3);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDisconnected() {
        // no-op
    }

    @Override
    public void onThoriumError(int code, String message) {
        // no-op
    }

    @Override
    public void onThoriumStatusReport(int status, int rssi, int thoriumId, BluetoothDevice device) {
        // no-op
    }

    @Override
    public void onChannelCounters(app.iridium.model.impl.ChannelCounters counters) {
        // no-op
    }

    @Override
    public void onNetworkStateChanged(app.iridium.model.impl.NetworkStatus.NetworkState networkState) {
        // no-op
    }

    @Override
    public void onDeviceEvent(int event, BluetoothDevice device) {
        // no-op
    }

    @Override
    public void onLocationUpdate(boolean dataAvail, String lat, String lon, int heading, float speed, Date date, int rssi, boolean systemDateCorrect) {
        // no-op
    }

    /**
     * Does nothing for a null alert. Normal alerts are written to the alert table, except when
     * their status is already 5, which this method then never overwrites. Other records are
     * written to the message table with no such check.
     */
    private void updateAlertRecord(Alert alert, long clientId, long cmId, int processed) {
        if (alert != null) {
            if (alert.isNormal()) {
                if (alert.getAlertStatus() != 5) {
                    AlertDb.updateAlertCmIdAndStatus(this, clientId, cmId, processed);
                }
            }
            else {
                AlertDb.updateMessageCmIdAndStatus(this, clientId, cmId, processed);
            }
        }
    }

    /**
     * Picks the alert the visible screen shows. Main uses the latest alert. History item uses the
     * id in the Intent's index extra, where -1 means none. History uses a silent alert itself when
     * normal, or its start-referenced alert when it is a silent message of type 1. On any other
     * screen a stays null and nothing updates.
     */
    private void refreshAlertView(Alert alert, int processed) {
        String fragment = currentFragment;
        Alert a = null;

        switch (fragment) {
            case ALERT_MAIN_FRAGMENT_TAG:
                a = AlertDb.getLatestAlert(this);
                break;
            case ALERT_HISTORY_ITEM_FRAGMENT_TAG: {
                long index = getIntent().getLongExtra(ALERT_HISTORY_ITEM_INDEX_KEY, -1);
                if (index != -1) {
                    a = AlertDb.getAlertById(this, index);
                }
                break;
            }
            case ALERT_HISTORY_FRAGMENT_TAG:
                if ((alert != null) && alert.isSilent()) {
                    if (alert.isNormal()) {
                        a = alert;
                    }
                    else {
                        if (alert.getMessageType() == 1) {
                            a = AlertDb.getAlertById(this, alert.getStartRefId());
                        }
                    }
                }
                break;
        }

        // update current fragment
        if ((alert != null) && (a != null)) {
            if (alert.isNormal() && alert.getRowId().equals(a.getRowId())) {
                switch (processed) {
                    case 1:
                    case 3:
                    case 5:
                    case 6:
                        updateVisibleFragment(alert, processed);
                        break;
                }
            }
            else {  // dealing with respond type
                if ((alert.getMessageType() == 1)
                    && alert.getStartRefId().equals(a.getRowId())) {
                    postAlertUpdate(a, alert, processed);
                }
            }
        }
    }

    /**
     * Acts only on the main, history-item and history screens, finding the fragment by the tag
     * showFragment gave it. runOnUiThread runs the update at once on the main thread, otherwise
     * posts it. The view may be null if the fragment's view is not created yet.
     */
    private void updateVisibleFragment(final Alert alert, final int processed) {
        if (currentFragment.equals(ALERT_MAIN_FRAGMENT_TAG) || currentFragment.equals(ALERT_HISTORY_ITEM_FRAGMENT_TAG)
                || currentFragment.equals(ALERT_HISTORY_FRAGMENT_TAG)) {
            final String fragmentTag = currentFragment;
            final Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);

            if (fragment != null) {
                final View fragmentView = fragment.getView();

                runOnUiThread(new AlertStatusUpdateRunnable(this, fragmentView, fragmentTag, fragment, alert, processed));
            }
        }
    }

    /**
     * No-op when the fragment has no view. Otherwise the view must contain alert_history_listView,
     * whose adapter is a BaseAdapter told to redraw.
     */
    void notifyListAdapter(Fragment f) {
        View v = f.getView();

        if (v != null) {
            ListView lv = v.findViewById(R.id.alert_history_listView);
            BaseAdapter adapter = (BaseAdapter) lv.getAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Passes the stored status of the original alert, def, together with the response record, ack,
     * and the new processed code to the UI-thread update.
     */
    private void postAlertUpdate(Alert def, Alert ack, int processed) {
        if (currentFragment.equals(ALERT_MAIN_FRAGMENT_TAG) || currentFragment.equals(ALERT_HISTORY_ITEM_FRAGMENT_TAG)
                || currentFragment.equals(ALERT_HISTORY_FRAGMENT_TAG)) {
            final String fragmentTag = currentFragment;
            final Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);

            if (fragment != null) {
                final View fragmentView = fragment.getView();
                final int status = def.getAlertStatus();
                final Alert notificationAlert = ack;

                runOnUiThread(new AckAlertUpdateRunnable(this, fragmentView, fragmentTag, fragment, status, processed, notificationAlert));
            }
        }
    }

    /**
     * For a type-1 response, moves its start-referenced alert to processed 4 unless it is already
     * 4, then refreshes the screen for it. updateAlertRecord's status-5 check still applies to
     * that write.
     */
    private void onSessionEvent(Alert alert) {
        if ((alert != null) && (alert.getMessageType() == 1)) {
            Alert a = AlertDb.getAlertById(this, alert.getStartRefId());

            if (a != null) {
                int status = a.getAlertStatus();
                if (status != 4) {
                    updateAlertRecord(a, a.getClientId(), a.getCmId(), 4);
                    refreshAlertView(a, 4);
                }
            }
        }
    }

    /**
     * Shows again the dialog whose class has the same simple name. Classes other than the three
     * listed are ignored.
     */
    @Override
    public void popFragmentByClass(Class c) {
        String name = c.getSimpleName();

        if (name.equals(PasswordSetupDialogFragment.class.getSimpleName())) {
            PasswordSetupDialogFragment.show(getSupportFragmentManager());
        }
        else if (name.equals(com.belvaren.ui.fragment.PasswordDialogFragment.class.getSimpleName())) {
            com.belvaren.ui.fragment.PasswordDialogFragment.show(getSupportFragmentManager());
        }
        else if (name.equals(PasswordChangeActivity.class.getSimpleName())) {
            PasswordChangeActivity.show(getSupportFragmentManager());
        }
    }

    /**
     * Stores the given string as the password through AlertPreferences. showFullHistory reads that
     * value to choose between the password prompt and setup.
     */
    @Override
    public void notifyStatus(String status) {
        contactsHelper.setPassword(status);
    }
}
