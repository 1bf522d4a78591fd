/*
 * Handles the confirm button of a delete dialog by marking a request pending and resetting its
 * stored submission status for the given client.
 */
package com.belvaren.ui;

import android.content.DialogInterface;

import com.belvaren.alert.db.SubmissionDao;
import com.belvaren.cmdb.CmdbUtils;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    final EmailActivity emailActivity;
    final long requestId;
    final long clientId;

    ConfirmDeleteListener(EmailActivity emailActivity, long requestId, long clientId){
        this.emailActivity = emailActivity;
        // Both ids go to the submission update, and requestId also goes to the pending mark.
        this.requestId = requestId;
        this.clientId = clientId;
    }

    /**
     * Marks the request pending and resets the submission status to 0 with null before closing the
     * dialog.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        CmdbUtils.markPending(this.emailActivity.getApplicationContext(), requestId);
        SubmissionDao.updateSubmissionStatus(this.emailActivity, clientId, requestId,
                0, null);
        dialog.dismiss();
    }
}
