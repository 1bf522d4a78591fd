package com.belvaren.ui.fragment;

import android.content.DialogInterface;

import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.alert.db.SubmissionDao;

class CommunicationClickListener implements android.content.DialogInterface.OnClickListener {
    final long alertId;
    final CommunicationSettingsFragment fragment;
    final long typeId;

    CommunicationClickListener(CommunicationSettingsFragment fragment, long alertId, long typeAlertId) {
        this.fragment = fragment;
        this.alertId = alertId;
        this.typeId = typeAlertId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Marks the alert pending, then resets the submission status for this typeId and alertId
        // to 0 before closing.
        CmdbUtils.markPending(this.fragment.getActivity().getApplicationContext(), alertId);
        SubmissionDao.updateSubmissionStatus(this.fragment.getActivity(), typeId, Long.valueOf(alertId), 0, null);
        dialog.dismiss();
    }

}
