package com.belvaren.ui;

import android.content.DialogInterface;

import com.belvaren.alert.db.SubmissionDao;
import com.belvaren.cmdb.CmdbUtils;

/**
 * Confirms re-sending a failed request.
 */
class ConfirmClickListener implements DialogInterface.OnClickListener {
    final long requestId;
    final HomeActivity activity;
    final long clientId;

    ConfirmClickListener(HomeActivity homeActivity, long requestId, long clientId) {
        this.activity = homeActivity;
        this.requestId = requestId;
        this.clientId = clientId;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The request is marked pending first. Then the submission status is reset to 0, and the
        // dialog closes.
        CmdbUtils.markPending(this.activity.getApplicationContext(), this.requestId);
        SubmissionDao.updateSubmissionStatus(this.activity, this.clientId, Long.valueOf(this.requestId), 0, null);
        dialogInterface.dismiss();
    }
}
