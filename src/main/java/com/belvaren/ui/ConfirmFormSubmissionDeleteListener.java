package com.belvaren.ui;

import android.content.DialogInterface;

import com.belvaren.alert.db.SubmissionDao;
import com.belvaren.cmdb.CmdbUtils;

class ConfirmFormSubmissionDeleteListener implements DialogInterface.OnClickListener {
    final WeatherActivity activity;
    final long startTime;
    final long endTime;

    ConfirmFormSubmissionDeleteListener(WeatherActivity activity,
                                 long startTime,
                                 long endTime) {
        this.activity = activity;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Marks pending by start time, then updates the status. updateSubmissionStatus takes
        // endTime before startTime.
        CmdbUtils.markPending(activity.getApplicationContext(), this.startTime);
        SubmissionDao.updateSubmissionStatus(activity, this.endTime, this.startTime, 0, null);
        dialog.dismiss();
    }
}
