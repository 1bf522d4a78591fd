/*
 * Builds the settings list and routes taps on its rows. onCreateView picks a string array by
 * device model and beacon type, may insert a demo mode entry, and attaches a SettingsAdapter.
 * onItemClick matches the tapped row's text against string resources to open a screen or dialog. A
 * Thorium-available flag is restored from saved state or asked of the host in onCreate, then
 * overwritten by each status report from the connection client bound in onCreate. Kiosk mode is
 * flipped in onAuthenticated, reached either directly or through an admin authentication dialog.
 */
package com.belvaren.ui.fragment;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.iridium.model.ModemType;
import app.iridium.model.impl.ChannelCounters;
import app.iridium.model.impl.NetworkStatus.NetworkState;
import com.belvaren.cm.CmServiceClient;
import com.belvaren.cm.ServiceCallbacks;
import com.belvaren.datacounter.AppPreferences;
import com.belvaren.kiosk.DeviceOwnerUtil;
import com.belvaren.ui.AboutActivity;
import com.belvaren.ui.AdminConsoleActivity;
import com.belvaren.ui.CommunicationSettingsActivity;
import com.belvaren.ui.DataConsumptionActivity;
import com.belvaren.ui.EmailComposeActivity;
import com.belvaren.ui.ThoriumXSynchronizationSettingsActivity;
import com.belvaren.ui.UpdateUserDetailsActivity;
import com.belvaren.ui.UserPreferencesActivity;
import com.belvaren.ui.adapter.SettingsAdapter;
import com.belvaren.util.BeaconPreferences;
import com.belvaren.util.DemoMode;
import com.belvaren.util.DialogUtils;
import com.belvaren.util.KioskUtils;
import com.belvaren_marlin.R;

import java.util.Arrays;
import java.util.Date;

/**
 * This is a fragment for Settings page.
 * Owning activity needs to confirm it implements SettingsFragmentListener.
 *
 */
public class SettingsFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, SettingsAdapter.KioskToggleListener,
                  AdminConsoleAuthDialogFragment.AuthenticationListener, ServiceCallbacks.ConnectionListener {

    private SettingsAdapter settingsAdapter;

    // UI References
    private ListView settingsList;

    /**
     * Tag for the admin console authentication fragment opened from onItemClick; the kiosk
     * authentication dialog is shown under "KIOSK_DIALOG" instead.
     */
    private static final String ADMIN_AUTH_TAG =
            "ADMINCONSOLE_AUTHENTICATION_DIALOG_TAG";

    /**
     * Set to the host activity in onCreate; showAdminAuthDialog and onAuthenticated use it, so
     * they need onCreate to have run.
     */
    private Context context;

    private SettingsFragmentListener listener;

    /**
     * Decides whether the data consumption row opens its screen or only shows a toast.
     */
    private boolean thoriumAvailable;

    private CmServiceClient connectionManager;

    /**
     * Provided by the owning activity to tell whether the Thorium is available.
     */
    public interface SettingsFragmentListener {
        boolean isThoriumAvailable();
    }

    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the flag in the arguments under the same key that onSaveInstanceState writes;
     * onCreate reads that key from savedInstanceState and otherwise asks the listener.
     */
    public static SettingsFragment newInstance(boolean load) {
        Bundle args = new Bundle();
        args.putBoolean("INTENT_EXTRA_THORIUM_AVAILABLE", load);

        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void showAdminAuthDialog() {

        // The stored GPS date, or an empty string when none is stored, is handed to the
        // authentication dialog together with its title.
        String gpsDate = new AppPreferences(context.getApplicationContext()).getGpsDate("");
        AdminConsoleAuthDialogFragment dialog =
                AdminConsoleAuthDialogFragment.newInstance(gpsDate,
                        getString(R.string.title_dialog_adminConsoleAuthentication));

        // Makes this fragment, which implements AuthenticationListener, the dialog's target
        // fragment.
        dialog.setTargetFragment(this, 0);

        DialogUtils.showDialog(this.getFragmentManager(), dialog, "KIOSK_DIALOG");
    }


    /**
     * Example: status 0 with signalStrength 3 gives true, while status 1 with 3, or status 0 with
     * 0, gives false; the rssi argument is not consulted.
     */
    @Override
    public void onThoriumStatusReport(int status, int rssi, int signalStrength, BluetoothDevice device) {
        // Thorium counts as available only when status is 0 and the signal is positive. Every
        // status report overwrites the value restored in onCreate.
        thoriumAvailable = (status == 0) && (signalStrength > 0);
    }


    @Override
    public void onConnected() {
        // After a reset a new status is requested, so onThoriumStatusReport refreshes
        // thoriumAvailable.
        connectionManager.requestSendingStatus();
    }


    /**
     * This and the remaining empty ConnectionListener callbacks are required by the interface and
     * ignore their events.
     */
    @Override
    public void onDisconnected() {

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
    public void onRequestUpdated(long clientId, long cmId, int status, int code, String message,
                                int type) {

    }

    @Override
    public void onChannelCounters(ChannelCounters counters) {

    }

    @Override
    public void onNetworkStateChanged(NetworkState networkState) {

    }


    @Override
    public void onLocationUpdate(boolean dataAvail, String lat, String lon, int heading,
                                  float speed, Date date, int rssi, boolean systemDateCorrect) {

    }

    /**
     * Called once the admin is authenticated; toggles Kiosk mode.
     */
    @Override
    public void onAuthenticated() {
        // Clears the device-owner defaults, flips kiosk mode to the opposite of its current state,
        // and refreshes the list so the kiosk row redraws.
        DeviceOwnerUtil.clearDefaults(this.context);
        KioskUtils.setKioskMode(this.context, !KioskUtils.isKioskMode(this.context));
        settingsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onToggle() {
        // When demo is available the toggle happens immediately; otherwise it waits until the
        // authentication dialog leads to onAuthenticated.
        if (!DemoMode.isDemoAvailable()) {
            showAdminAuthDialog();
        } else {
            onAuthenticated();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must implement SettingsFragmentListener, because onCreate calls it when
            // there is no saved state.
            listener = (SettingsFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached once, because the authentication paths reuse it after the view is built.
        context = getActivity();

        // A restored value is preferred; on a fresh start the listener, set in onAttach which runs
        // before onCreate, supplies the flag.
        if (savedInstanceState != null) {
            thoriumAvailable = savedInstanceState.getBoolean("INTENT_EXTRA_THORIUM_AVAILABLE", false);
        } else {
            this.thoriumAvailable = listener.isThoriumAvailable();
        }

        // Bound once here and kept until onDestroy, so status reports keep updating
        // thoriumAvailable while the fragment exists.
        connectionManager = new CmServiceClient(getActivity(), 0, this);
        connectionManager.bindToService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings,container,false);
        settingsList = view.findViewById(R.id.listview_settings_settingsList);


        // The row labels come from one of three resource arrays, chosen first by model and then by
        // beacon type.
        String[] array;
        if (DialogUtils.isIxModel()) {
            array = getResources().getStringArray(R.array.array_settings_settingslist_thoriumx);
        } else {
            ModemType beaconType = BeaconPreferences.getBeaconType(getActivity());
            if (beaconType == ModemType.TRITON) {
                array = getResources().getStringArray(R.array.array_settings_settingslist_thorium_mpro_triton);
            } else {
                array = getResources().getStringArray(R.array.array_settings_settingslist_thorium_mpro);
            }
        }

        // Example: [A, B, C] grows to [A, B, C, C], and then the slot before the last becomes the
        // demo entry, giving [A, B, Demo, C]; this needs the chosen array to have at least one
        // entry.
        if (!DialogUtils.isRegistrationComplete(getContext())) {
            array = Arrays.copyOf(array, array.length + 1);
            array[array.length - 1] = array[array.length - 2];
            array[array.length - 2] = getString(R.string.admin_category_demo_mode);
        }

        // Only compatible builds pass this fragment as the KioskToggleListener, so only there can
        // the adapter call onToggle.
        if (!DialogUtils.isCompatibleBuild()) {
            settingsAdapter = new SettingsAdapter(getActivity(),
                    R.layout.item_list_settings,
                     array);

        } else {
            settingsAdapter = new SettingsAdapter(getActivity(),
                    R.layout.item_list_settings,
                    array, this);
        }
        settingsList.setAdapter(settingsAdapter);

        // Set the listener when the list items are clicked.
        settingsList.setOnItemClickListener(this);
        return view;
    }


    @Override
    public void onDestroy() {
        // Disconnects only an active connection but always calls cleanup, and both happen before
        // super.onDestroy.
        if (connectionManager != null) {
            if (connectionManager.isConnected()) {
                connectionManager.disconnect();
            }

            connectionManager.cleanup();
        }

        super.onDestroy();
    }

    /**
     * Handles the tap event for particular item.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows without this text view are ignored.
        TextView textView = view.findViewById(R.id.txt_item_list_settings_item);

        if (textView == null) {
            return;
        }

        String textViewValue = textView.getText().toString();

        // Rows are matched by their displayed text, so a label must equal one of these string
        // resources exactly; unmatched text does nothing.
        if (textViewValue.equals(getString(R.string.admin_kiosk_mode)))
        {
            onToggle();
        }
        else if (textViewValue.equals(getString(R.string.settings_communication))) {
            Intent intent = new Intent(getActivity(), CommunicationSettingsActivity.class);
            startActivity(intent);
        }
        else if(textViewValue.equals(getString(R.string.settings_admin))) {
            // Bypass admin console authentication when in development mode
            if (getActivity().getResources().getBoolean(R.bool.isDevelopment)) {
                // When the development resource flag is set, the authentication step is skipped
                // and the admin console opens directly.
                Intent intent = new Intent(getActivity(), AdminConsoleActivity.class);
                startActivity(intent);

            } else {
                AdminConsoleAuthenticationFragment dialog = AdminConsoleAuthenticationFragment.newInstance();
                dialog.show(getActivity().getSupportFragmentManager(), ADMIN_AUTH_TAG);
            }
        }
        else if(textViewValue.equals(getString(R.string.settings_profile)))
        {
            Intent intent = new Intent(getActivity(), UpdateUserDetailsActivity.class);
            startActivity(intent);
        }
        else if(textViewValue.equals(getString(R.string.settings_user_preferences)))
        {
            Intent intent = new Intent(getActivity(), UserPreferencesActivity.class);
            startActivity(intent);
        }
        else if(textViewValue.equals(getString(R.string.settings_bluetooth)))
        {
            // Skipped when the fragment is detached, since both the kiosk service and the result
            // request need the activity.
            if (getActivity() != null) {
                // The kiosk service is started before the system Bluetooth settings open; the
                // request code 1 result goes to the activity, not to this fragment.
                KioskUtils.startKioskService(getActivity());
                Intent bluetoothSettings = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                getActivity().startActivityForResult(bluetoothSettings, 1);
            }
        }
        else if(textViewValue.equals(getString(R.string.settings_data_consumption))) {
            // Uses the latest status report, or the restored or listener value if no report has
            // arrived yet.
            if (thoriumAvailable) {
                Intent intent = new Intent(getActivity(), DataConsumptionActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), getString(R.string.settings_not_connected_to_thorium), Toast.LENGTH_SHORT)
                        .show();
            }
        }
        else if(textViewValue.equals(getString(R.string.admin_category_thorium_x_synchronization))) {
            Intent intent = new Intent(getActivity(), ThoriumXSynchronizationSettingsActivity.class);
            startActivity(intent);
        }
        else if(textViewValue.equals(getString(R.string.settings_support))) {
            Intent intent = new Intent("INTENT_ACTION_EMAIL_COMPOSE_CUSTOMER_SUPPORT",
                    null, getActivity(), EmailComposeActivity.class);
            startActivity(intent);
        }
        else if(textViewValue.equals(getString(R.string.settings_about))) {
            Intent intent = new Intent(getActivity(), AboutActivity.class);
            startActivity(intent);
        }

        else if (textViewValue.equals(getString(R.string.admin_category_demo_mode))) {
            // An enabled demo mode is switched off at once and the list invalidated; enabling it
            // instead goes through the disclaimer dialog.
            if (DemoMode.isDemoModeEnabled(getContext())) {
                DemoMode.setDemoMode(getContext(), getFragmentManager(), false);
                this.settingsAdapter.notifyDataSetInvalidated();
            } else {
                DemoModeDisclaimerFragment dialog = DemoModeDisclaimerFragment.newInstance();
                DialogUtils.showDialog(getFragmentManager(), dialog, "enableDemoModeDialog");
            }
        }
    }

    /**
     * Update settings list with all the data anytime you access this fragment.
     */
    @Override
    public void onResume() {
        // Forces every visible row to redraw, so state changed on other screens shows on return.
        settingsList.invalidateViews();
        super.onResume();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key that onCreate reads back from savedInstanceState.
        outState.putBoolean("INTENT_EXTRA_THORIUM_AVAILABLE", thoriumAvailable);
    }
}
