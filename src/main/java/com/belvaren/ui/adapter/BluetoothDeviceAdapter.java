/*
 * Lists Bluetooth devices in a RecyclerView, one row per address. items holds DeviceItem wrappers,
 * and addresses is a parallel list of MAC strings that setConnectedDevice and addDevice check to
 * avoid adding a device twice; setDevices and clearDevices reset both lists. Each bind attaches a
 * DeviceClickListener, which records selectedAddress and calls the OnDeviceClickListener. bind
 * then chooses the row's spinner and status text from the connected device, the selection, the
 * item's state or the bond state. Each method that changes the list calls notifyDataSetChanged.
 */
package com.belvaren.ui.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import com.belvaren.log.AppLogger;
import com.belvaren.ui.widget.AVLoading;
import com.belvaren_marlin.R;

import java.util.ArrayList;
import java.util.List;

public class BluetoothDeviceAdapter extends RecyclerView.Adapter<BluetoothDeviceAdapter.DeviceViewHolder> {

    private static final String TAG = "BluetoothDeviceAdapter";

    /**
     * Pairs a device with an int status; NO_STATE (-1) makes bind fall back to the device's bond
     * state.
     */
    public class DeviceItem {
        private BluetoothDevice device;
        private int state = NO_STATE;

        public final static int NO_STATE = -1;

        public DeviceItem(BluetoothDevice device) {
            this.device = device;
        }

        public DeviceItem(BluetoothDevice device, int state) {
            this.device = device;
            this.state = state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public int getState() {
            return state;
        }

        /**
         * Two items are equal when their devices have the same address, or when both devices are
         * null.
         */
        @Override
        public boolean equals(Object obj) {

            if (this == obj) return true;
            // The exact class check means subclasses of DeviceItem never compare equal.
            if (obj == null || obj.getClass() != DeviceItem.class)
                return false;

            DeviceItem item = (DeviceItem) obj;
            if (this.device != null)
                return this.device.getAddress().equals(item.device.getAddress());
            else
                return item.device == null;
        }

        @Override
        public int hashCode() {
            return device != null ? device.hashCode() : 0;
        }

        public BluetoothDevice getDevice() {
            return device;
        }

        public void setDevice(BluetoothDevice device) {
            this.device = device;
        }
    }

    private List<DeviceItem> items;
    /**
     * Kept parallel to items, holding each item's address; used only for duplicate checks.
     */
    private List<String> addresses = new ArrayList<>();
    /**
     * The row whose address matches this device is shown as connected, whatever its stored state.
     */
    private BluetoothDevice connectedDevice;

    private ColorStateList colorStates;
    /**
     * Address of the last clicked row; set by DeviceClickListener, which is why it is
     * package-private.
     */
    String selectedAddress;

    public interface OnDeviceClickListener {
        void onDeviceClicked(BluetoothDevice device, View v);
    }

    /**
     * Package-private so DeviceClickListener can reach it.
     */
    OnDeviceClickListener listener;

    public BluetoothDeviceAdapter(ColorStateList states, OnDeviceClickListener listener) {
        items = new ArrayList<>();

        colorStates = states;
        this.listener = listener;
    }

    /**
     * Empties both lists but keeps connectedDevice and selectedAddress.
     */
    public void clearDevices() {
        if (items != null) {
            items.clear();
        } else {
            items = new ArrayList<>();
        }

        if (addresses != null) addresses.clear();

        notifyDataSetChanged();
    }

    public List<DeviceItem> getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        DeviceItem item = items.get(position);
        holder.bind(item);
        // A new listener is attached on every bind, so it always refers to the item now at this
        // position.
        holder.itemView.setOnClickListener(new DeviceClickListener(this, item, holder));
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_communicationsettings_bluetoothdevice, parent, false);
        return new DeviceViewHolder(v);
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    /**
     * Replaces both lists with new ones; a null argument gives an empty list. Unlike addDevice,
     * repeated addresses in the argument are not filtered out.
     */
    public void setDevices(List<BluetoothDevice> devices) {
        items = new ArrayList<>();
        addresses = new ArrayList<>();
        if (devices != null) {
            for (BluetoothDevice device : devices) {
                items.add(new DeviceItem(device));
                addresses.add(device.getAddress());
            }
        }
        notifyDataSetChanged();
    }

    @UiThread
    public void setConnectedDevice(BluetoothDevice device) {
        connectedDevice = device;

        if (connectedDevice != null) {
            if (!addresses.contains(connectedDevice.getAddress())) {
                if (items == null) items = new ArrayList<>();
                items.add(0, new DeviceItem(connectedDevice));
                addresses.add(device.getAddress());
            }
        }
        notifyDataSetChanged();
    }

    public void addDevice(BluetoothDevice device) {
        // Appends only a new address; a null device or a known address returns without a refresh.
        if (device != null && !addresses.contains(device.getAddress())) {
            if (items == null) items = new ArrayList<>();
            items.add(new DeviceItem(device));
            addresses.add(device.getAddress());
            notifyDataSetChanged();
        }
    }

    /**
     * Finds the first item with the device's address and stores the status on it. Returns false,
     * and logs, when there are no items or no match.
     */
    public boolean setDeviceStatus(@NonNull BluetoothDevice device, int status) {
        boolean updated = false;

        if (items == null) return false;

        DeviceItem item = null;
        for (DeviceItem itm : items) {
            if (itm.getDevice().getAddress().equals(device.getAddress())) {
                item = itm;
                break;
            }
        }

        if (item != null) {
            item.setState(status);
            updated = true;
            notifyDataSetChanged();
        } else {
            AppLogger.debug(TAG, "Can't find view! " + device + "(" + device.hashCode() + ")");
        }

        return updated;
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private TextView addressText;
        private TextView statusText;
        private AVLoading progress;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.text_communication_settings_device_name);
            addressText = (TextView) itemView.findViewById(R.id.text_communication_settings_device_mac_address);
            statusText = (TextView) itemView.findViewById(R.id.text_communication_settings_device_status);
            progress = (AVLoading) itemView.findViewById(R.id.progress_communication_settings_device);
        }

        public void bind(@NonNull DeviceItem item) {
            BluetoothDevice device = item.getDevice();
            String text = device.getName();
            String address = device.getAddress();

            // A device with a null or empty name shows its address as the name.
            nameText.setText(text == null || text.isEmpty() ? address : text);

            addressText.setText(address);

            // The connected device always shows the connected text and never the spinner.
            if (connectedDevice != null && connectedDevice.getAddress().equals(address)) {
                statusText.setText(R.string.communicationSettings_status_connected);
                progress.setVisibility(View.GONE);
            } else {
                // The spinner runs only on the row last clicked, until that device becomes the
                // connected one.
                boolean loading = selectedAddress != null && selectedAddress.equals(address);
                progress.setVisibility(loading ? View.VISIBLE : View.GONE);

                // states other than 0, 1 and 2 fall back to the bond state
                int state = item.getState();
                switch (state) {
                    case 0:
                        statusText.setText(R.string.communicationSettings_status_connected);
                        break;
                    case 1:
                    case 2:
                        statusText.setText(R.string.communicationSettings_status_no_bond);
                        break;
                    default:
                        switch (device.getBondState()) {
                            case BluetoothDevice.BOND_BONDED:
                                statusText.setText(R.string.communicationSettings_status_bonded);
                                break;
                            case BluetoothDevice.BOND_BONDING:
                                statusText.setText(R.string.communicationSettings_status_bonding);
                                break;
                            case BluetoothDevice.BOND_NONE:
                                statusText.setText(R.string.communicationSettings_status_no_bond);
                                break;
                        }
                        break;
                }
            }
        }
    }
}
