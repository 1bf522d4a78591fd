/*
 * Handles a tap on a swatch in the edit dialog's color grid. It writes that swatch's color
 * straight into the dialog's transmitter, then re-marks the grid selection and redraws the grid.
 */
package com.belvaren.map.argos.settings.transmitters;

import android.view.View;
import android.widget.AdapterView;

class ColorItemClickListener implements AdapterView.OnItemClickListener {

    final EditTransmitterDialogFragment dialog;
    final EditTransmitterDialogFragment.ColorPickerAdapter adapter;

    ColorItemClickListener(EditTransmitterDialogFragment fragment, EditTransmitterDialogFragment.ColorPickerAdapter adapter) {
        this.dialog = fragment;
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EditTransmitterDialogFragment.ColorOption option = (EditTransmitterDialogFragment.ColorOption)adapter.getItem(position);
        dialog.transmitter.setColor(option.getColor());
        // Selection is recomputed from the stored color, so every option equal to it is marked and
        // all others are cleared; notifyDataSetChanged then redraws the white frame around the
        // chosen swatch.
        adapter.selectColor(dialog.transmitter.getColor());
        adapter.notifyDataSetChanged();
    }
}
