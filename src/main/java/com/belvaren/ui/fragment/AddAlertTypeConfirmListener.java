/*
 * Checks and saves a new alert type when the Add Alert Type dialog's positive button is pressed,
 * and keeps the dialog open when the input is blank.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.belvaren.alert.db.AlertDb;
import com.belvaren_marlin.R;

class AddAlertTypeConfirmListener implements View.OnClickListener {
    final AddAlertTypeShowListener showListener;
    final DialogInterface dialog;

    AddAlertTypeConfirmListener(AddAlertTypeShowListener showListener, DialogInterface dialog) {
        this.showListener = showListener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The input is trimmed first, so "  Storm " is stored as "Storm" and an entry of only
        // spaces counts as empty; in that case the dialog stays open so the user can retry.
        if (!showListener.fragment.input.getText().toString().trim().equals("")) {
            AlertDb.addAlertType(showListener.fragment.getActivity(),
                    showListener.fragment.input.getText().toString().trim());
            Toast.makeText(showListener.fragment.getActivity(), R.string.alert_toast_alert_type_added,
                    Toast.LENGTH_LONG).show();
            dialog.dismiss();
        } else {
            Toast.makeText(showListener.fragment.getActivity(), R.string.alert_toast_alert_type_add_no_entry,
                    Toast.LENGTH_LONG).show();
        }
    }
}
