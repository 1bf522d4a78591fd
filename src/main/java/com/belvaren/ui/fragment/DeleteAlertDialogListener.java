/*
 * Dialog button handler that marks the given alert pending through CmdbUtils, using the
 * application context, and sets the matching submission's status to 0 with a null last argument,
 * then dismisses the dialog.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

import com.belvaren.alert.db.SubmissionDao;
import com.belvaren.cmdb.CmdbUtils;

class DeleteAlertDialogListener implements DialogInterface.OnClickListener {

    private final AdminConsoleFragment fragment;
    private final long alertId;
    private final long submissionId;

    DeleteAlertDialogListener(AdminConsoleFragment fragment, long alertId, long submissionId) {
        this.fragment = fragment;
        this.alertId = alertId;
        this.submissionId = submissionId;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {

        CmdbUtils.markPending(fragment.getActivity().getApplicationContext(), alertId);
        SubmissionDao.updateSubmissionStatus(fragment.getActivity(), submissionId, alertId, 0, null);
        dialog.dismiss();

    }
}
