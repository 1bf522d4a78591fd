package com.belvaren.ui;

import com.belvaren.console.DefaultMapPreferences;
import com.belvaren.ui.fragment.FilePickerDialog;
import com.belvaren_marlin.R;

/**
 * Stores the picked file as the marine map and shows the marine layer.
 */
class MapLayerSelectListener implements FilePickerDialog.FilePickedListener
{
    final MapActivity activity;

    MapLayerSelectListener(MapActivity $activity)
    {
        activity = $activity;
    }

    @Override
    public void onFilePicked(String filename)
    {
        // The file name is saved before the layer switch, and the marine layer is chosen by its
        // localized name string.
        new DefaultMapPreferences(activity.getApplicationContext())
                .setMarineMapFileName(filename);
        activity.selectMapLayer(activity.getString(R.string.map_layer_marine));
    }
}
