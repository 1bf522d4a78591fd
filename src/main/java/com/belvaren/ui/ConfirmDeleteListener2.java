/*
 * On confirmation, marks the request pending through CmdbUtils, then sets the stored submission's
 * status to 0 with a null last argument for the same request, and finally dismisses the dialog.
 * Both ids are fixed when the listener is built.
 */
package com.belvaren.ui;

import android.content.DialogInterface;

import com.belvaren.alert.db.SubmissionDao;
import com.belvaren.cmdb.CmdbUtils;

class ConfirmDeleteListener2 implements DialogInterface.OnClickListener
{
    final FormsActivity activity;
    final long requestId;
    final long submissionId;

    ConfirmDeleteListener2(FormsActivity $activity, long $requestId, long $submissionId)
    {
        activity = $activity;
        requestId = $requestId;
        submissionId = $submissionId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
	    CmdbUtils.markPending(activity.getApplicationContext(), requestId);
        SubmissionDao.updateSubmissionStatus(activity, submissionId, requestId, 0, null);
        dialog.dismiss();
    }
}
