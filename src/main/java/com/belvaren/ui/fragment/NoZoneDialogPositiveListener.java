/*
 * Handles the positive button of the no-zone dialog by opening SetDisplayedZoneActivity from the
 * dialog fragment.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;

import com.belvaren.map.activities.SetDisplayedZoneActivity;

class NoZoneDialogPositiveListener implements DialogInterface.OnClickListener{
    final NoZoneDisplayedDialogFragment dialog;

    NoZoneDialogPositiveListener(NoZoneDisplayedDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Uses this.dialog because the onClick parameter named dialog shadows the field.
        Intent intent = new Intent(this.dialog.getActivity(), SetDisplayedZoneActivity.class);
        this.dialog.startActivity(intent);
    }
}
