/*
 * Opens the edit dialog for the pin tapped in the pins list, reading the pin from the fragment's
 * adapter so the position matches the filtered rows on screen.
 */
package com.belvaren.map.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.belvaren.contact.model.Waypoint;
import com.belvaren.ui.fragment.EditPinDialogFragment;
import com.belvaren.util.DialogUtils;

class PinItemClickListener implements AdapterView.OnItemClickListener {
    final ManagePinsFragment owner;

    PinItemClickListener(ManagePinsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The position indexes the adapter's current rows, and the cast needs the adapter to hold
        // Waypoint items.
        Waypoint pin = (Waypoint) owner.adapter.getItem(position);
        // show the edit pin dialog
        EditPinDialogFragment f = EditPinDialogFragment.newInstance(pin.getPoint(),
                pin.getName(), pin.getDescription(),
                pin.getTimestamp(), position,
                pin.getAddress(), false);
        DialogUtils.showDialog(owner.getActivity().getSupportFragmentManager(), f, "pinInfoDialog");
    }
}
