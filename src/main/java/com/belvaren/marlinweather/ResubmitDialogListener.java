/*
 * Positive-button handler of the submission-failure dialog. It marks the session pending through
 * CmdbUtils, then sets the stored submission for the report and session to status 0 through
 * SubmissionDao, and finally dismisses the dialog.
 */
package com.belvaren.marlinweather;

import android.content.DialogInterface;

import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.alert.db.SubmissionDao;

class ResubmitDialogListener implements DialogInterface.OnClickListener {
    private final MarlinWeatherActivity activity;
    private final long reportId;
    private final long sessionId;

    ResubmitDialogListener(MarlinWeatherActivity activity, long reportId, long sessionId) {
        this.activity = activity;
        this.reportId = reportId;
        this.sessionId = sessionId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        CmdbUtils.markPending(activity.getApplicationContext(), sessionId);
        // Status 0 with a null last argument, written after the session is marked pending.
        SubmissionDao.updateSubmissionStatus(activity, reportId,
                sessionId, 0, null);

        dialog.dismiss();
    }
}
