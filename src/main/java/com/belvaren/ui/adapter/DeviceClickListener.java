/*
 * Handles a tap on a Bluetooth device row. It stores the row's address as the adapter's
 * selectedAddress, so the next bind shows that row's spinner, then reports the device and the row
 * view to the adapter's listener if one is set. It does not refresh the list itself.
 */
package com.belvaren.ui.adapter;

import android.view.View;

class DeviceClickListener implements View.OnClickListener {
    final BluetoothDeviceAdapter adapter;
    final BluetoothDeviceAdapter.DeviceItem item;
    final BluetoothDeviceAdapter.DeviceViewHolder holder;

    DeviceClickListener(BluetoothDeviceAdapter adapter, BluetoothDeviceAdapter.DeviceItem item, BluetoothDeviceAdapter.DeviceViewHolder holder) {
        this.adapter = adapter;
        this.item = item;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        adapter.selectedAddress = item.getDevice().getAddress();
        if (adapter.listener != null) {
            adapter.listener.onDeviceClicked(item.getDevice(), holder.itemView);
        }
    }
}
