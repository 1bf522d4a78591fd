package com.belvaren.ui;

import android.content.DialogInterface;

import com.belvaren.alert.db.SubmissionDao;
import com.belvaren.cmdb.CmdbUtils;

/**
 * Confirms re-sending an alert for one notification.
 */
class ConfirmClickListener implements DialogInterface.OnClickListener {
    final long alertId;
    final HomeActivity activity;
    final long notificationId;

    ConfirmClickListener(HomeActivity homeActivity, long alertId, long notificationId) {
        this.activity = homeActivity;
        this.alertId = alertId;
        this.notificationId = notificationId;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The alert is marked pending first. Then the submission status of the notification is
        // reset to 0, and the dialog closes.
        CmdbUtils.markPending(this.activity.getApplicationContext(), this.alertId);
        SubmissionDao.updateSubmissionStatus(this.activity, this.notificationId, Long.valueOf(this.alertId), 0, null);
        dialogInterface.dismiss();
    }
}
