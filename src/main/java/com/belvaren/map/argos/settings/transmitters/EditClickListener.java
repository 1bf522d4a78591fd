/*
 * Handles a row's edit button by passing that row's transmitter to the adapter's edit listener;
 * the adapter creates one per bind, so it carries the row's current item.
 */
package com.belvaren.map.argos.settings.transmitters;

import android.view.View;

class EditClickListener implements View.OnClickListener {

    final TransmitterListAdapter adapter;
    final TransmitterItem item;

    EditClickListener(TransmitterListAdapter adapter, TransmitterItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        adapter.editListener.onEditRequested(item.getTransmitter());
    }
}
