/*
 * Lets the user pick a beacon (modem) type from a single-choice list and applies it through a
 * CmServiceClient. The client is created and bound in onResume and then disconnected and released
 * in onPause, so a selection can take effect only while the fragment is resumed and connected. The
 * checked index and whether the loading layout is showing survive recreation through the saved
 * state bundle. On confirm, the button handler calls showLoadingView and then
 * handleBeaconSelection; if the choice differs from the stored preference, restartCmService sets
 * it on the service and ToastRunnable reports the result on the UI thread.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.iridium.model.ModemType;
import app.iridium.model.impl.ChannelCounters;
import app.iridium.model.impl.NetworkStatus.NetworkState;
import com.belvaren.cm.CmServiceClient;
import com.belvaren.cm.ServiceCallbacks;
import com.belvaren.log.AppLogger;
import com.belvaren.util.BeaconPreferences;
import com.belvaren_marlin.R;

import java.util.Date;

public class BeaconTypeDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, ServiceCallbacks.ConnectionListener {
    private static final String TAG = "BeaconTypeDialogFragment";
    private static final String KEY_CHECKED_ITEM_INDEX = "CHECKED_ITEM_INDEX";
    private static final String KEY_SHOW_LOADING = "SHOW_LOADING";
    private CmServiceClient beaconService;
    /**
     * Zero-based list position, while stored beacon type ids are one-based (see onCreateDialog).
     */
    private int selectedIndex;
    private boolean showLoading;
    /**
     * Assigned by handleBeaconSelection just before restartCmService reads it.
     */
    private ModemType pendingBeaconType;

    public static BeaconTypeDialogFragment newInstance() {
        Bundle args = new Bundle();
        BeaconTypeDialogFragment fragment = new BeaconTypeDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private int getCurrentBeaconIndex() {
        return BeaconPreferences.getBeaconType(getActivity()).getId();
    }

    /**
     * The service call runs on the calling thread, but the toast is posted with runOnUiThread and
     * is skipped when getActivity() returns null.
     */
    private void restartCmService() {
        boolean success = this.beaconService.setBeaconType(this.pendingBeaconType);
        AppLogger.debug(TAG, "Re-instantiating CMService with new beacon type : " + success);
        if (getActivity() != null) {
            getActivity().runOnUiThread(new ToastRunnable(this, success));
        }
    }

    /**
     * showLoading is set even when no dialog exists yet, so onCreateDialog can reapply the loading
     * layout after recreation.
     */
    final void showLoadingView() {
        if (getDialog() != null) {
            getDialog().setContentView(R.layout.dialog_set_beacon_type_loading);
        }
        this.showLoading = true;
    }

    /**
     * Among the connection callbacks, only onConnected does anything, and that is a log line; none
     * of them applies the pending type.
     */
    @Override
    public void onBundleEvent(int status, int thoriumId, Bundle data) {
    }

    @Override
    public void onThoriumError(int code, String message) {
    }

    @Override
    public void onChannelCounters(ChannelCounters counters) {
    }

    @Override
    public void onNetworkStateChanged(NetworkState networkState) {
    }

    @Override
    public void onLocationUpdate(boolean dataAvail, String lat, String lon, int heading, float speed, Date date, int rssi, boolean systemDateCorrect) {
    }

    @Override
    public void onRequestUpdated(long clientId, long cmId, int status, int code, String message, int type) {
    }

    @Override
    public void onThoriumStatusReport(int status, int rssi, int thoriumId, BluetoothDevice device) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDeviceEvent(int event, BluetoothDevice device) {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnected() {
        AppLogger.debug(TAG, "CM connected");
    }

    /**
     * Tapping a list item only records its position, and nothing is applied until the positive
     * button is pressed.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.selectedIndex = which;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.selectedIndex = savedInstanceState.getInt(KEY_CHECKED_ITEM_INDEX);
            this.showLoading = savedInstanceState.getBoolean(KEY_SHOW_LOADING);
        } else {
            // Turns the stored one-based type id into a list position, so an id of 1 checks item
            // 0; the order of the array entries must match the order of the ids.
            this.selectedIndex = getCurrentBeaconIndex() - 1;
            this.showLoading = false;
        }

        // The positive button's null listener is replaced when the dialog shows, by
        // BeaconTypeShowListener.
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.beacon_type_dialog_title).setIcon(R.drawable.icn_settings_beacon).setSingleChoiceItems(R.array.entries_beacon_prefs, this.selectedIndex, this).setPositiveButton(17039370, null).setNegativeButton(17039360, null).create();
        // Puts the loading layout back if it was showing when the state was saved.
        if (this.showLoading) {
            dialog.setContentView(R.layout.dialog_set_beacon_type_loading);
        }
        dialog.setOnShowListener(new BeaconTypeShowListener(this));
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss message means that tearing down the view
        // does not deliver the dialog's dismiss message.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        if (this.beaconService != null) {
            if (this.beaconService.isConnected()) {
                this.beaconService.disconnect();
            }
            this.beaconService.cleanup();
            this.beaconService = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new client is created and bound on every resume, matching its release in onPause.
        this.beaconService = new CmServiceClient(getActivity(), 0, this);
        this.beaconService.bindToService();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CHECKED_ITEM_INDEX, this.selectedIndex);
        outState.putBoolean(KEY_SHOW_LOADING, this.showLoading);
    }

    void handleBeaconSelection(DialogInterface dialog) {
        ListView lv = ((AlertDialog) dialog).getListView();
        if (lv != null) {
            // Reads the label at the selected position and maps it back to a ModemType by its
            // name.
            String beaconName = lv.getAdapter().getItem(this.selectedIndex).toString();
            AppLogger.debug(TAG, "Beacon: " + beaconName);
            ModemType newBeacon = ModemType.fromName(beaconName);
            // Choosing the type already stored only logs a message.
            if (newBeacon != BeaconPreferences.getBeaconType(getActivity())) {
                this.pendingBeaconType = newBeacon;
                // When there is no connection, the pending type is recorded but not applied, and
                // the dialog still dismisses below.
                if (this.beaconService == null || !this.beaconService.isConnected()) {
                    AppLogger.warning(TAG, "Dialog not connected to CMService - Do nothing.");
                } else {
                    restartCmService();
                }
            } else {
                AppLogger.debug(TAG, "Same selected beacon type : " + newBeacon.getName() + ". Do nothing.");
            }
        } else if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.error_occured, Toast.LENGTH_LONG).show();
            dismiss();
        }
        // isAdded keeps dismiss from being called on a fragment that is no longer attached.
        if (isAdded()) {
            dismiss();
        }
    }
}
