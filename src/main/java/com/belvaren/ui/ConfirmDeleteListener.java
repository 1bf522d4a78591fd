package com.belvaren.ui;

import android.content.DialogInterface;

import com.belvaren.alert.db.SubmissionDao;
import com.belvaren.cmdb.CmdbUtils;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    final EmailActivity emailActivity;
    final long contactId;
    final long recordId;

    ConfirmDeleteListener(EmailActivity emailActivity, long cId, long rId){
        this.emailActivity = emailActivity;
        this.contactId = cId;
        this.recordId = rId;
    }

    /**
     * Marks the contact pending and resets the submission status to 0 with null before closing the
     * dialog.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        CmdbUtils.markPending(this.emailActivity.getApplicationContext(), contactId);
        SubmissionDao.updateSubmissionStatus(this.emailActivity, recordId, contactId,
                0, null);
        dialog.dismiss();
    }
}
