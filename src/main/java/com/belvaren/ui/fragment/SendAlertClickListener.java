/*
 * Click handler for the end-alert button. For an alert whose id is not -1 it creates an end-alert
 * URI, may restore PDR reporting, starts an InstanceSaveTask on that URI and hides the button. A
 * null URI is logged and shown as a toast instead.
 */
package com.belvaren.ui.fragment;

import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.belvaren.alert.db.AlertDb;
import com.belvaren.log.AppLogger;
import com.belvaren.tasks.InstanceSaveTask;
import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

class SendAlertClickListener implements View.OnClickListener {
    final AlertHistoryItemFragment alertFragment;

    SendAlertClickListener(AlertHistoryItemFragment alertHistoryItemFragment) {
        this.alertFragment = alertHistoryItemFragment;
    }

    @Override
    public void onClick(View v) {
        // update the database
        if (alertFragment.alertId != -1) {
            // A null result means the row was not inserted; the button then stays visible and no
            // task starts.
            Uri alertUri = alertFragment.createEndAlertUri();
            if (alertUri != null) {
                // On IX models the old PDR reporting is restored once no pending alert without a message is left.
                if (DialogUtils.isIxModel() && !AlertDb.hasPendingAlertWithoutMessage(alertFragment.getActivity())) {
                    AppLogger.info(AlertHistoryItemFragment.LOG_TAG, "PDR reporting is set to the oldversion because an alert has been ended or canceled.");
                    alertFragment.restorePdrReporting();
                }
                // Started after the PDR check, with the fragment's pdrReporter and the URI just
                // inserted.
                new InstanceSaveTask(alertFragment.getContext(), alertFragment.pdrReporter,
                        1).execute(alertUri);
                // Hide the button after insertion
                v.setVisibility(View.GONE);
            } else {
                // The insertion failed.
                AppLogger.error(AlertHistoryItemFragment.LOG_TAG, "Error inserting the Alert in database.");
                Toast.makeText(alertFragment.getActivity(), R.string.alert_choose_contacts_fragment_error_while_inserting_alert, Toast.LENGTH_LONG).show();
            }
        }
    }
}
