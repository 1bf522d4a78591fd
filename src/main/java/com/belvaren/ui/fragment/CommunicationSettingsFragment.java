/*
 * Lets the user switch Bluetooth on or off, scan for devices, and connect to or disconnect from
 * one through a CmServiceClient, showing progress in a SetupStepper, a header and a signal icon.
 * onCreate builds the adapter, service client, preferences and stepper. onResume registers a
 * BluetoothStateReceiver and onPause unregisters it. onStart binds to the service or asks it for
 * status, and onStop disconnects and cancels a scan. Service callbacks keep connection state in
 * volatile fields and pass view changes to the UI thread through runOnUi. Row taps in
 * BluetoothDeviceAdapter start a connect or disconnect.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.UiThread;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.espresso.IdlingResource;

import com.belvaren.cm.CmServiceClient;
import com.belvaren.cm.ServiceCallbacks;
import com.belvaren.espresso.EspressoUtils;
import com.belvaren.featureflags.FeatureFlag;
import com.belvaren.featureflags.FeatureFlags;
import com.belvaren.log.AppLogger;
import com.belvaren.datacounter.AppPreferences;
import com.belvaren.ui.RegistrationActivity;
import com.belvaren.ui.adapter.BluetoothDeviceAdapter;
import com.belvaren.ui.widget.LoadingHelper;
import com.belvaren.util.DialogUtils;
import com.belvaren.util.SetupStepper;
import com.belvaren_marlin.R;
import app.iridium.model.impl.NetworkStatus.NetworkState;
import app.iridium.model.impl.ChannelCounters;
import fr.mellaren.thorium.services.impl.BluetoothConnection;

import java.util.ArrayList;
import java.util.Date;

public class CommunicationSettingsFragment extends BaseFragment implements
        CompoundButton.OnCheckedChangeListener,
        ServiceCallbacks.ConnectionListener,
        BluetoothDeviceAdapter.OnDeviceClickListener {

    private Switch bluetoothSwitch;

    private TextView headerText;
    private TextView logsHeaderText;
    private TextView stepText;
    private TextView statusText;
    /**
     * May be null on hardware without Bluetooth; onCheckedChanged retries getting it, and most
     * other methods check it before use.
     */
    BluetoothAdapter bluetoothAdapter;
    /**
     * Bound to the layout in onViewCreated; step 0 carries the bond message and step 1 the
     * connection message.
     */
    SetupStepper statusManager;

    private MenuItem refreshMenuItem;

    RecyclerView devicesList;
    BluetoothDeviceAdapter devicesAdapter;
    private LinearLayout progressLayout;
    private CmServiceClient connectionManager;

    /**
     * Created lazily by getConnectionHelper and handed out as an Espresso IdlingResource.
     */
    @Nullable private FeatureFlag connectionHelper;

    /**
     * THEME_PRIMARY until registration is complete, THEME_SETTINGS after; it picks the separator
     * drawable, the row text colors and whether the up arrow shows.
     */
    private int colorScheme;
    private AppPreferences preferences;

    private Listener listener;

    /**
     * These values are compared directly with status ints from the service, so a service status of
     * 0 is treated as connected.
     */
    static final int STATUS_CONNECTED = 0;
    static final int STATUS_DISCONNECTED = 1;
    static final int STATUS_CONNECTING = 2;
    public static final int THEME_PRIMARY = 1;
    public static final int THEME_SETTINGS = 2;

    /**
     * Set to the reported device only when a status report says connected, and cleared otherwise
     * or when Bluetooth goes off; a tap compares against it to choose between connect and
     * disconnect.
     */
    volatile BluetoothDevice connectedDevice;

    private ArrayList<LoadingHelper> devices;

    static final String TAG = "CommunicationSettingsFragment";

    /**
     * Starts at STATUS_CONNECTED, becomes STATUS_CONNECTING on bind or status request, and is then
     * set from each bundle event.
     */
    int connectionState = STATUS_CONNECTED;

    /**
     * True from onStart until onPause; while false, a keep-trying dialog is deferred through
     * pendingConfirm instead of shown.
     */
    boolean isStarted;
    boolean scanning = false;

    /**
     * Last status from onThoriumStatusReport, or STATUS_DISCONNECTED after showBluetoothOff; it
     * selects the step text and the icon family.
     */
    volatile int connectionStatus;
    /**
     * -1 means disconnected, 0 means zero bars and 1 to 5 are bar counts, as read by
     * updateSignalIcon.
     */
    volatile int signalStrength;
    /**
     * Blocks a second keep-trying dialog until setScanFinished clears it.
     */
    volatile boolean confirmShown = false;
    /**
     * Set when a keep-trying dialog was requested while stopped; onStart shows it and
     * showKeepTryingDialog clears it.
     */
    private volatile boolean pendingConfirm = false;

    /**
     * Implemented by the host activity; it is notified on each status report that says connected.
     */
    public interface Listener {
        void onConnectionChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement Listener is only logged; listener stays null and
        // onThoriumStatusReport checks for that.
        try {
            this.listener = (Listener) context;
        } catch (ClassCastException cce) {
            AppLogger.warning(TAG, "onAttach: Parent activity does not implement CommunicationSettingsListener");
        }
    }

    /**
     * True only when an adapter exists and the instrumentation runner is absent.
     */
    private boolean isBluetoothAvailable() {
        return bluetoothAdapter != null && !EspressoUtils.isAndroidJUnitRunnerPresent();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // onCreate may have found no adapter, so it is fetched again here; if there is still none,
        // the switch is forced off.
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothConnection.getBluetoothAdapter(getActivity().getApplicationContext());
            if (bluetoothAdapter == null) {
                AppLogger.error(TAG, "Unable to get bluetooth adapter!");
                // This call re-enters the listener only if the switch was on; on that second pass
                // the switch is already off, so setChecked(false) fires nothing and there is no
                // loop.
                bluetoothSwitch.setChecked(false);
                return;
            }
        }

        switch (buttonView.getId()) {
            case R.id.switch_communicationSettings_bluetooth:
                // Stays true when no change is needed, for example the switch turned on while the
                // adapter is already enabled, so the toast appears only when enable() or disable()
                // returns false.
                Boolean bsState = true;
                if (isChecked && !bluetoothAdapter.isEnabled()) {
                    bsState = bluetoothAdapter.enable();
                    showProgress();
                } else if (!isChecked && bluetoothAdapter.isEnabled()) {
                    bsState = bluetoothAdapter.disable();
                }

                if (!bsState) {
                    Toast.makeText(getActivity(), R.string.toast_communicationSettings_bluetoothToggleFailed, Toast.LENGTH_LONG).show();
                }

                // The off state is shown at once, clearing the list and stepper without waiting
                // for the adapter's state broadcast.
                if (!isChecked) {
                    showBluetoothOff();
                } else {
                    // Null while onViewCreated's initial setChecked runs, because this view is
                    // looked up after the switch.
                    if (logsHeaderText != null) {
                        logsHeaderText.setVisibility(View.VISIBLE);
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bluetoothAdapter = BluetoothConnection.getBluetoothAdapter(getActivity().getApplicationContext());
        // The fragment is passed as the ServiceCallbacks listener, so every service callback below
        // comes through this client.
        connectionManager = new CmServiceClient(getActivity(), 16, this);
        setHasOptionsMenu(true);
        preferences = new AppPreferences(getActivity().getApplicationContext());
        statusManager = new SetupStepper();

        // The scheme is chosen before the view exists so onViewCreated and getTextColors see the
        // final value.
        if (DialogUtils.isRegistrationComplete(getActivity())) {
            this.colorScheme = THEME_SETTINGS;
        } else {
            this.colorScheme = THEME_PRIMARY;
        }
        applyTheme();

        // When feature flags are on, the helper is created at once and set to disabled.
        if (FeatureFlags.enabled)
            getConnectionHelper(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The scan item exists only when there is an adapter, which is why onOptionsItemSelected
        // uses the adapter without a null check.
        if (bluetoothAdapter != null) {
            inflater.inflate(R.menu.activity_communicationsettings, menu);
            this.refreshMenuItem = menu.findItem(R.id.menuItem_communicationSettings_scanBluetoothDevices);

            if (bluetoothAdapter.isDiscovering()) {
                setRefreshing(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_communicationsettings, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (connectionManager != null) {
            // Nulled after cleanup so a later onDestroy does not clean up twice.
            connectionManager.cleanup();
            connectionManager = null;
        }

        if (bluetoothAdapter != null) {
            // Discovery belongs to the shared adapter rather than this fragment, so it is stopped
            // explicitly.
            bluetoothAdapter.cancelDiscovery();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menuItem_communicationSettings_scanBluetoothDevices:
                // A scan is started only with Bluetooth on; the tap is consumed either way.
                if (bluetoothAdapter.isEnabled()) {
                    setRefreshing(true);
                    startBluetoothScan();
                }
                return true;

            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(getActivity());
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // The receiver is registered only when an adapter exists, so unregistering can throw
            // IllegalArgumentException, which is ignored.
            if (receiver != null) {
                getActivity().unregisterReceiver(receiver);
            }
        } catch (IllegalArgumentException iae) {
            //ignore
        }

        if (bluetoothAdapter != null) {
            cancelScan();
        }

        // Cleared on pause rather than stop, so keep-trying dialogs raised while paused are
        // deferred.
        this.isStarted = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bluetoothAdapter != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED); //Bluetooth On/Off
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED); //Bluetooth scan start
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED); //Bluetooth scan finish
            filter.addAction(BluetoothDevice.ACTION_FOUND); //Bluetooth device found

            // Registered on each resume and balanced by the unregister in onPause.
            getActivity().registerReceiver(receiver, filter);

            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            if (toolbar != null) {
                // attachToolbar inflates the menu only when the scan item is missing, so repeated
                // resumes do not add duplicates.
                attachToolbar(toolbar);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // If not bound yet, onConnected follows the bind and asks for status. If already bound,
        // status is requested directly and the state is marked as connecting.
        if (!connectionManager.isConnected()) {
            connectionManager.bindToService();
        } else {
            setStatusText(R.string.communicationSettings_bluetoothDevicesList_checking_status);
            connectionState = STATUS_CONNECTING;
            connectionManager.requestSendingStatus();
        }
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            setHeaderText(R.string.communicationSettings_header);
        } else {
            showBluetoothOff();
        }

        this.isStarted = true;
        // Shows a dialog that onBundleEvent deferred while the fragment was not started.
        if (pendingConfirm && !confirmShown) {
            showKeepTryingDialog();
        }
    }

    @Override
    public void onStop() {
        if (connectionManager.isConnected()) {
            connectionManager.disconnect();
        }
        // Runs even without an adapter because cancelScan does its own availability check.
        cancelScan();
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bluetoothSwitch = view.findViewById(R.id.switch_communicationSettings_bluetooth);
        // The listener is set before setChecked, so with Bluetooth already on the next line runs
        // onCheckedChanged: nothing is toggled, bsState stays true and no toast appears.
        bluetoothSwitch.setOnCheckedChangeListener(this);
        bluetoothSwitch.setChecked(bluetoothAdapter != null && bluetoothAdapter.isEnabled());

        headerText = view.findViewById(R.id.text_communication_settings_header);

        stepText = view.findViewById(R.id.text_communicationSettings_step_3);
        statusText = view.findViewById(R.id.text_status);
        logsHeaderText = view.findViewById(R.id.text_communication_settings_logs_list_header);

        progressLayout = view.findViewById(R.id.layout_connection_progress);
        devicesList = view.findViewById(R.id.recycler_devices_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        devicesList.setLayoutManager(layoutManager);

        DividerItemDecoration separator = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);

        int separatorImage;
        if (colorScheme == THEME_PRIMARY) {
            separatorImage = R.drawable.clsa_listseparator_primary;
        } else {
            separatorImage = R.drawable.clsa_listseparator_settings;
        }

        Drawable separatorDrawable = ContextCompat.getDrawable(getActivity(), separatorImage);

        // Insets the separator 15 pixels on the left and right; the top and bottom are not inset.
        InsetDrawable insetDrawable = new InsetDrawable(separatorDrawable, 15, 0, 15, 0);

        separator.setDrawable(insetDrawable);
        devicesList.addItemDecoration(separator);

        // Rows get the scheme's text colors and report taps to onDeviceClicked.
        devicesAdapter = new BluetoothDeviceAdapter(getTextColors(), this);
        devicesList.setAdapter(devicesAdapter);
        // Later reset, startStep and message calls all work on the views bound here.
        statusManager.init(view);
    }

    /**
     * Add last connected device (if cached) to the list of discovered devices.
     *
     * NOTE: We don't check if the cached device is also one returned from a scan.
     */
    protected void addCachedDevice() {
        String cachedAddress = preferences.getBluetoothMac();
        if (cachedAddress != null && cachedAddress.length() > 0) {
            //Skip the cached device if it is the connected one.
            if (connectedDevice != null && (!(connectedDevice != null) || cachedAddress.equals(connectedDevice.getAddress()))) {
                return;
            }
            try {
                if (bluetoothAdapter != null) {
                    // getRemoteDevice throws IllegalArgumentException for a malformed address,
                    // which the catch below logs.
                    BluetoothDevice cachedDevice = bluetoothAdapter.getRemoteDevice(cachedAddress);
                    devicesAdapter.addDevice(cachedDevice);
                    AppLogger.debug(TAG, "Added cached device to list: " + cachedAddress);
                }
            } catch (IllegalArgumentException iae) {
                AppLogger.errorWithStackTrace(TAG, "Bad device MAC address: " + cachedAddress, iae);
            }
        }
    }

    public void applyTheme() {
        // Only the settings scheme turns the up arrow on; the primary scheme leaves it as it is.
        if (colorScheme == THEME_SETTINGS) {
            setHomeUpEnabled(true);
        }
    }

    @NonNull
    private ColorStateList getTextColors() {
        // Any unknown scheme falls back to the primary text colors.
        switch (colorScheme) {
            case THEME_PRIMARY:
                return getResources().getColorStateList(R.color.clsa_textcolor_primary_text);

            case THEME_SETTINGS:
                return getResources().getColorStateList(R.color.clsa_textcolor_settings_text);

            default:
                return getResources().getColorStateList(R.color.clsa_textcolor_primary_text);
        }
    }

    /**
     * Returns every view and field to the off state: the list, progress, stepper and status line
     * are cleared or hidden, the device is dropped and signalStrength becomes -1. With
     * STATUS_DISCONNECTED set, updateConnectionStatus shows the disconnected text and the disabled
     * no-signal icon whatever the signal value.
     */
    protected void showBluetoothOff() {
        setHeaderText(R.string.communicationSettings_header_bluetooth_off);
        setStatusText(R.string.communicationSettings_header_bluetooth_off);
        logsHeaderText.setVisibility(View.GONE);
        devicesAdapter.clearDevices();
        progressLayout.setVisibility(View.GONE);

        statusManager.reset();

        statusText.setVisibility(View.GONE);
        devicesList.setVisibility(View.GONE);

        // Connect and disconnect disable the list; it is enabled again here so a later scan's rows
        // can be tapped.
        devicesList.setEnabled(true);

        connectedDevice = null;
        signalStrength = -1;

        connectionStatus = STATUS_DISCONNECTED;
        updateConnectionStatus();
    }

    private void showProgress() {
        progressLayout.setVisibility(View.VISIBLE);
    }

    @VisibleForTesting
    public void showKeepTryingDialog() {
        com.belvaren.permission.dialog.CustomDialogFragment dialog = ConfirmDeleteDialogFragment.createDialog(R.string.comm_confirm_keep_trying, R.string.ok);

        DialogUtils.showDialog(getFragmentManager(), dialog, "CONFIRM_DIALOG");
        // Marks the dialog as shown so another status-3 bundle event does not open a second one
        // until setScanFinished clears the flag.
        confirmShown = true;
        this.pendingConfirm = false;
    }

    protected void showEmptyList() {
        devicesList.setVisibility(View.GONE);
        setStatusText(R.string.text_communicationSettings_bluetoothDevicesList_empty);
        devicesAdapter.clearDevices();
    }

    /**
     * Returns false when Bluetooth is unavailable and true when a new discovery starts. Otherwise
     * it returns whether a discovery is already running: a scan in progress gives true, a disabled
     * adapter gives false.
     */
    public boolean startBluetoothScan() {

        AppLogger.debug(TAG, "startBluetoothScan");
        if (!isBluetoothAvailable()) {
            return false;
        }

        boolean scanning = bluetoothAdapter.isDiscovering();
        if (bluetoothAdapter.isEnabled() && !scanning) {

            AppLogger.debug(TAG, "startBluetoothScan: isEnabled");
            cancelScan();

            appendStatusResource(R.string.communicationSettings_progress_scan_started);
            bluetoothAdapter.startDiscovery();
            AppLogger.debug(TAG, "startBluetoothScan: starting Discovery");

            // The list is emptied and hidden before any results arrive, so it holds only rows
            // added after this point.
            this.devicesAdapter.clearDevices();
            devicesList.setVisibility(View.GONE);
            devicesList.setEnabled(true);
            setStatusText(R.string.text_communicationSettings_bluetoothDevicesList_scanning);

            return true;
        }

        return scanning;
    }

    public void cancelScan() {
        if (!isBluetoothAvailable()) {
            return;
        }

        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * A newline is added only between lines: appending "A" to an empty status gives "A", then
     * appending "B" gives "A\nB".
     */
    void appendStatus(String statusMsg) {
        CharSequence currStatus = statusText.getText();
        if (!currStatus.toString().isEmpty()) {
            statusText.append("\n");
        }
        statusText.append(statusMsg);
    }

    final void setHeaderText(@StringRes int textId) {
        headerText.setText(textId);
    }

    /**
     * Writes the header, not statusText. statusText only receives lines from appendStatus or is
     * cleared on a device tap.
     */
    final void setStatusText(@StringRes int textId) {
        setHeaderText(textId);
    }

    final void appendStatusResource(@StringRes int resId) {
        appendStatus(getString(resId));
    }

    @NonNull
    @VisibleForTesting
    public IdlingResource getConnectionHelper(boolean enabled) {
        // The helper is fetched once and then reused; each call resets its enabled state to the
        // argument before returning it.
        if (connectionHelper == null) {
            connectionHelper = (FeatureFlag) FeatureFlags.getCommunicationSettings();
        }
        connectionHelper.setEnabled(enabled);
        return connectionHelper;
    }

    /**
     * Set the refreshing state of the menu item.
     * @param isRefreshing {@code true} if the menu item should display as refreshing, {@code false} otherwise.
     */
    public void setRefreshing(boolean isRefreshing) {
        // Does nothing before a menu exists or without an adapter. true puts the menuitem_refresh
        // layout in place of the item, and false restores the plain item.
        if (refreshMenuItem != null) {
            if (isRefreshing) {
                refreshMenuItem.setActionView(R.layout.menuitem_refresh);
            } else {
                refreshMenuItem.setActionView(null);
            }
        }
    }

    // MARK: -- Status steps states (Bonding/Connecting)
    final void updateBondStatus(int connectingStatus, BluetoothDevice device) {
        // Status 0 marks step 0 bonded and complete and moves step 1 to connecting. Statuses 1 and
        // 2 show no bond. Any other value reads the device's bond state, so device must be
        // non-null for those values.
        switch (connectingStatus) {
            case STATUS_CONNECTED:
                statusManager.setStepMessageResource(0, R.string.communicationSettings_status_connected);
                statusManager.completeStep(0);
                statusManager.setStepMessageResource(1, R.string.text_communicationSettings_thoriumStatus_connecting);
                break;
            case STATUS_DISCONNECTED:
            case STATUS_CONNECTING:
                //step 1 not done.
                statusManager.setStepMessageResource(0, R.string.communicationSettings_status_no_bond);
                break;
            default:
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_NONE:
                        statusManager.setStepMessageResource(0, R.string.communicationSettings_status_no_bond);
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        statusManager.setStepMessageResource(0, R.string.communicationSettings_status_bonding);
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        statusManager.setStepMessageResource(0, R.string.communicationSettings_status_bonded);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Updates the status of the device.
     */
    final void updateConnectionStatus() {
        // STATUS_CONNECTING changes no text here; only the icon is refreshed.
        switch (connectionStatus) {
            case STATUS_DISCONNECTED:
                stepText.setText(R.string.communicationSettings_thoriumStatus_disconnected);
                break;
            case STATUS_CONNECTED:
                //update step
                statusManager.setStepMessageResource(1, R.string.communicationSettings_status_connected);
                statusManager.completeStep(1);
                stepText.setText(R.string.communicationSettings_status_connected);
                stepText.setAlpha(1.0f);

                // Static flag on RegistrationActivity, set once the connected state is reached.
                RegistrationActivity.isFormReady = true;
                break;
        }

        updateSignalIcon(signalStrength);
    }

    /**
     * Connected picks an icon by bar count: 3 gives three bars, -1 gives no signal, and 0 or any
     * value outside -1 to 5 gives zero bars. Disconnected always gives the disabled icon, and any
     * other status gives zero bars.
     */
    private void updateSignalIcon(int rssi) {
        AppLogger.debug(TAG, "Update connection strength icon. RSSI = " + rssi);
        Drawable icon;

        int iconId;
        switch (connectionStatus) {
            case STATUS_CONNECTED:
                switch (rssi) {
                    case 1:
                        iconId = R.drawable.thorium_signal_1_bar;
                        break;
                    case 2:
                        iconId = R.drawable.thorium_signal_2_bars;
                        break;
                    case 3:
                        iconId = R.drawable.thorium_signal_3_bars;
                        break;
                    case 4:
                        iconId = R.drawable.thorium_signal_4_bars;
                        break;
                    case 5:
                        iconId = R.drawable.thorium_signal_5_bars;
                        break;
                    case -1: // special case: disconnected.
                        iconId = R.drawable.thorium_no_signal;
                        break;
                    case 0: // special case: 0 bars.
                    default:
                        iconId = R.drawable.thorium_signal_0_bars;
                        break;
                }
                break;

            case STATUS_DISCONNECTED:
                iconId = R.drawable.thorium_no_signal_disabled;
                break;

            default:
                iconId = R.drawable.thorium_signal_0_bars;
                break;
        }

        icon = ContextCompat.getDrawable(getActivity(), iconId);
        Drawable cd = stepText.getCompoundDrawables()[0];
        Rect bounds = null;
        if (cd != null) {
            bounds = cd.getBounds();
        }

        // setCompoundDrawables draws nothing without bounds, so the previous icon's bounds are
        // reused or 40 by 40 is set.
        if (bounds == null || bounds.width() == 0) {
            bounds = new Rect(0, 0, 40, 40);
        }
        icon.setBounds(bounds);
        stepText.setCompoundDrawables(icon, null, null, null);
    }

    /**
     * false asks the service for requestThoriumXCompat; both values clear confirmShown so the next
     * status-3 event can show the keep-trying dialog again.
     */
    public void setScanFinished(boolean finished) {
        if (!finished) {
            connectionManager.requestThoriumXCompat();
        }

        this.confirmShown = false;
    }

    public void attachToolbar(Toolbar toolbar) {
        if (bluetoothAdapter != null) {

            if (toolbar.getMenu().findItem(R.id.menuItem_communicationSettings_scanBluetoothDevices) == null) {
                toolbar.inflateMenu(R.menu.activity_communicationsettings);
                this.refreshMenuItem = toolbar.getMenu().findItem(R.id.menuItem_communicationSettings_scanBluetoothDevices);
            }

            if (bluetoothAdapter.isDiscovering()) {
                setRefreshing(true);
            }
        }
    }

    public void disconnectDevice(BluetoothDevice device) {
        connectionManager.disconnectDevice();
        // The list stays disabled until showBluetoothOff or a new scan enables it again.
        devicesList.setEnabled(false);
        devicesAdapter.setConnectedDevice((BluetoothDevice) null);
    }

    public void setSwitchState(boolean enabled, boolean checked) {
        // Calls off the main thread are ignored. A change of checked state runs onCheckedChanged,
        // which can enable or disable the adapter.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bluetoothSwitch.setEnabled(enabled);
            bluetoothSwitch.setChecked(checked);
        }
    }

    /**
     * Registered in onResume for adapter state, discovery and found-device broadcasts, and gets
     * this fragment to act on them.
     */
    private BroadcastReceiver receiver = new BluetoothStateReceiver(this);


    @Override
    public void onConnected() {
        connectionState = STATUS_CONNECTING;

        // The checking-status update is posted only when Bluetooth is on and the fragment is
        // attached, but status is requested in every case.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && isAdded()) {
            runOnUi(new CheckingStatusRunnable(this));
        }

        connectionManager.requestSendingStatus();

        AppLogger.debug(TAG, "cmConnected");
    }

    @Override
    public void onDisconnected() {
        AppLogger.debug(TAG, "cmDisconnected");
    }

    @Override
    public void onBundleEvent(int status, int thoriumId, Bundle data) {
        AppLogger.debug(TAG, "thoriumConnectionUpdated. Status: " + status + ". TID: " + thoriumId);

        // Statuses 1, 2 and 3 count as disconnected and every other value as connected.
        if (status == 2 || status == 1 || status == 3) {
            this.connectionState = STATUS_DISCONNECTED;
        } else {
            this.connectionState = STATUS_CONNECTED;
        }

        // Status 3 raises the keep-trying dialog once: at once while started, or on the next
        // onStart when pendingConfirm is set here.
        if (status == 3 && !confirmShown) {
            if (isStarted) {
                showKeepTryingDialog();
            } else {
                pendingConfirm = true;
            }
        }

        // Every status except 6 to 9 leads to a fresh status request.
        if (status != 6 && status != 8 && status != 7 && status != 9) {

            connectionManager.requestSendingStatus();
        }

        // Only positive ids are saved, so 0 or a negative id keeps the stored one.
        if (thoriumId > 0) {
            preferences.setThoriumId(thoriumId);
        }

        runOnUi(new ConnectionStateRunnable(this, status, data, thoriumId));
    }

    @Override
    public void onThoriumStatusReport(int status, int rssi, int thoriumId, BluetoothDevice device) {
        AppLogger.debug(TAG, "thoriumStatusReport. Status: " + status + isAdded());

        if (device != null) {
            AppLogger.debug(TAG, "Device: " + device.getAddress());
        }

        if (thoriumId > 0) {
            preferences.setThoriumId(thoriumId);
        }

        // Status 0 equals STATUS_CONNECTED: the host is told and the reported device becomes
        // connectedDevice; any other status clears it.
        if (status == STATUS_CONNECTED) {
            if (listener != null) {
                listener.onConnectionChanged();
            }
            this.connectedDevice = device;
        } else {
            this.connectedDevice = null;
        }

        this.connectionStatus = status;
        runOnUi(new RssiUpdateRunnable(this));

        if (connectionManager != null) {
            connectionManager.requestMarlinWeather();
        }
    }

    private void runOnUi(@NonNull Runnable runnable) {
        // Work posted after the fragment is detached is dropped, not queued.
        if (getActivity() != null && isAdded()) {
            getActivity().runOnUiThread(runnable);
        }
    }

    @Override
    public void onNetworkStateChanged(NetworkState networkState) {

    }

    @Override
    public void onChannelCounters(ChannelCounters counters) {

    }

    @Override
    public void onLocationUpdate(boolean dataAvail, String lat, String lon, int heading, float speed, Date date, int rssi, boolean systemDateCorrect) {
        AppLogger.debug(TAG, "thoriumLocationReport");
        if (dataAvail) {

            // The field still holds the previous value. The icon is redrawn right away only when the
            // previous value was 0 or less and the stepper is on step 2.
            if (this.signalStrength <= 0 && statusManager.getCurrentStep() == 2) {
                // The runnable gets a final copy of this callback's rssi, because the field is
                // overwritten below before the runnable runs.
                final int strength = rssi;
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        updateSignalIcon(strength);
                    }
                });
            }

            this.signalStrength = rssi;

        } else {
            // With no data the value is 0 while connected, which shows zero bars, and -1
            // otherwise.
            this.signalStrength = connectionStatus == STATUS_CONNECTED ? 0 : -1;
        }

        runOnUi(new RssiUpdateRunnable2(this));
    }

    @Override
    public void onThoriumError(int code, String message) {
        AppLogger.debug(TAG, "thoriumError");
    }

    @Override
    public void onRequestUpdated(final long clientId, long cmId, final int status, int code, final String message, final int type) {
        AppLogger.debug(TAG, "onRequestUpdated");
        // The string constant is on the left, so a null message does not throw here.
        if (status == 2
                && !"Eform size over 2kb".equals(message) &&
                type == 6) {
            // Without an activity the failure dialog cannot be built, so it is skipped.
            if (getActivity() == null) {
                return;
            }

            //dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.form_submission_failure_dialog_title);
            builder.setMessage(message)
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setNegativeButton(R.string.form_submission_failure_dialog_negative, new CommunicationCancelClickListener(this))
                    .setPositiveButton(R.string.form_submission_failure_dialog_positive, new CommunicationClickListener(this, cmId, clientId));
            AlertDialog alert = builder.create();
            // Any exception from show() is swallowed so the service callback does not throw.
            try {
                alert.show();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onDeviceEvent(int event, BluetoothDevice device) {
        if (device != null) {
            AppLogger.debug(TAG, "bluetoothConnectionUpdated: device = " + device.getName() + " status = " + event);

            // The result is posted before the preferences are written.
            postConnectResult(device, event);

            // Every update with a device overwrites the saved name and MAC, whatever the event.
            // addCachedDevice reads this MAC later.
            preferences.setBluetoothName(device.getName()); // Save the name of this device
            preferences.setBluetoothMac(device.getAddress()); // Save the address of this device
        } else {
            AppLogger.debug(TAG, "Null pointer returned in bluetoothConnectionUpdated.  Status: " + event);
        }
    }

    @UiThread
    public void postConnectResult(@NonNull BluetoothDevice device, int connectingStatus) {
        // Posted through runOnUi, so it is dropped when the fragment is detached.
        runOnUi(new BluetoothConnectResultRunnable(this, connectingStatus, device));
    }

    public void connectToDevice(BluetoothDevice device) {
        if (FeatureFlags.enabled)
            getConnectionHelper(false);
        connectionManager.connectToDevice(device);
        // Disabled so another row cannot be tapped while this connection is in progress.
        devicesList.setEnabled(false);
    }

    @Override
    public void onDeviceClicked(BluetoothDevice device, View touchedView) {
        AppLogger.debug(TAG, "onDeviceClicked: " + device.getName());

        if (bluetoothAdapter != null) {
            // Discovery is stopped before connecting or disconnecting.
            bluetoothAdapter.cancelDiscovery();
        }

        statusText.setVisibility(View.VISIBLE);
        // The status line is cleared here so only progress lines for this tap remain in it.
        statusText.setText("");

        TextView state = touchedView.findViewById(R.id.text_communication_settings_device_status);

        //Clicked on a device that's connected already.
        if (connectedDevice != null && device.getAddress().equals(connectedDevice.getAddress())) {
            statusManager.reset();
            appendStatusResource(R.string.communicationSettings_progress_disconnecting);
            disconnectDevice(device);
            state.setText(R.string.communicationSettings_status_disconnecting);
        } else { //Clicked on a device different or not connected.
            if (connectedDevice != null) {
                // Any other connected device is dropped before connecting to the tapped one.
                disconnectDevice(connectedDevice);
            }
            showProgress();

            statusManager.reset();
            statusManager.startStep(0);

            state.setText("");
            touchedView.findViewById(R.id.progress_communication_settings_device).setVisibility(View.VISIBLE);

            connectToDevice(device);
        }
    }
}
