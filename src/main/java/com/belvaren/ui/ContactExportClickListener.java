/*
 * Exports contacts to CSV when a dialog button is clicked and reports the outcome in a long toast.
 */
package com.belvaren.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import com.belvaren.alert.db.ContactDbUtil;
import com.belvaren_marlin.R;

class ContactExportClickListener implements DialogInterface.OnClickListener {
    final ContactActivity activity;

    ContactExportClickListener(ContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The export's boolean result alone picks the message: true shows the success string and
        // false shows the failure string.
        if (ContactDbUtil.exportContactsToCsv(activity)) {
            Toast.makeText(activity, R.string.admin_export_contact_success,
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, R.string.admin_export_contact_fail, Toast.LENGTH_LONG).show();
        }
    }
}
