/*
 * Dialog listener that deletes the stored weather alert matching the fragment's selected typhoon
 * name, whichever button was pressed.
 */
package com.belvaren.marlinweather.typhoon;

import android.content.DialogInterface;

import com.belvaren.cmdb.CmdbUtils;

class DialogConfirmClickListener implements DialogInterface.OnClickListener {
    final TyphoonFragment fragment;

    DialogConfirmClickListener(TyphoonFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The name is read at click time, not when the listener is built.
        CmdbUtils.deleteWeatherAlertByName(fragment.context, fragment.selectedTyphoonName);
    }
}
