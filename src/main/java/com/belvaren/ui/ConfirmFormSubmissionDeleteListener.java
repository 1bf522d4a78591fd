/*
 * Handles a click in a confirmation dialog for one submission. It marks the request pending
 * through CmdbUtils, then resets the stored submission status, then closes the dialog.
 */
package com.belvaren.ui;

import android.content.DialogInterface;

import com.belvaren.alert.db.SubmissionDao;
import com.belvaren.cmdb.CmdbUtils;

class ConfirmFormSubmissionDeleteListener implements DialogInterface.OnClickListener {
    final WeatherActivity activity;
    final long requestId;
    final long clientId;

    ConfirmFormSubmissionDeleteListener(WeatherActivity activity,
                                 long requestId,
                                 long clientId) {
        this.activity = activity;
        this.requestId = requestId;
        this.clientId = clientId;
    }

    /**
     * The which argument is ignored, so any button wired to this listener runs the full update and
     * dismisses the dialog.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Marks the request pending, then updates the status. updateSubmissionStatus takes
        // clientId before requestId.
        CmdbUtils.markPending(activity.getApplicationContext(), this.requestId);
        SubmissionDao.updateSubmissionStatus(activity, this.clientId, this.requestId, 0, null);
        dialog.dismiss();
    }
}
