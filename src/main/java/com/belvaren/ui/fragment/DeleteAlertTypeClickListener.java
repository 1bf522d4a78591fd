/*
 * Handles the Delete button of DeleteAlertTypeDialogFragment. It removes the alert type with the
 * stored id from AlertDb, shows a confirmation toast, then reports the id to the fragment's
 * listener.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;
import android.widget.Toast;

import com.belvaren.alert.db.AlertDb;
import com.belvaren_marlin.R;

class DeleteAlertTypeClickListener implements android.content.DialogInterface.OnClickListener
{
    final DeleteAlertTypeDialogFragment fragment;

    final int alertTypeId;

    DeleteAlertTypeClickListener(DeleteAlertTypeDialogFragment fragment, int alertTypeId)
    {
        this.fragment = fragment;
        this.alertTypeId = alertTypeId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        AlertDb.deleteAlertType(this.fragment.getActivity(), alertTypeId);
        Toast.makeText(this.fragment.getActivity(), R.string.alert_toast_alert_type_deleted, Toast.LENGTH_LONG).show();

        // Deletion and the toast happen even when no listener is set; only the callback is
        // skipped.
        if (this.fragment.listener != null)
        {
            this.fragment.listener.onAlertTypeDeleted(alertTypeId);
        }
    }
}
