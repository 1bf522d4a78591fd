/*
 * Click handler that ends or cancels the fragment's current alert, then hands the resulting alert
 * URI to an InstanceSaveTask.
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

class SendAlertClickListener2 implements View.OnClickListener {

    private final AlertMainFragment fragment;

    SendAlertClickListener2(AlertMainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {

        // An id of 0 or less means there is no alert to act on, so the click does nothing.
        if(fragment.alertId > 0L) {

            Uri alertId = fragment.endOrCancelAlert();

            if(alertId != null) {

                // On that model, PDR reporting returns to its regular settings only when no
                // pending alert without a message remains.
                if (DialogUtils.isIxModel() && !AlertDb.hasPendingAlertWithoutMessage(fragment.getActivity())) {

                    AppLogger.info(AlertMainFragment.TAG, "PDR reporting is set to the old version" +
                            "because an alert has been ended or canceled.");
                    fragment.restorePdrReporting();
                }

                new InstanceSaveTask(fragment.getContext(), fragment.reportingManager, 1).execute(alertId);
                // Hiding the button stops a second click from queuing another end or cancel.
                view.setVisibility(View.GONE);

            } else {

                AppLogger.error(AlertMainFragment.TAG, "Error inserting the Alert in database.");
                Toast.makeText(fragment.getActivity(), R.string.alert_choose_contacts_fragment_error_while_inserting_alert, Toast.LENGTH_LONG).show();

            }

        }

    }
}
