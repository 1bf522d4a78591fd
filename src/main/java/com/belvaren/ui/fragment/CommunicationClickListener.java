/*
 * Dialog button handler bound to one request id and one client id for
 * CommunicationSettingsFragment. On click it updates two stores in turn, CmdbUtils for the request
 * and then SubmissionDao for the submission, and then it closes the dialog.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.alert.db.SubmissionDao;

class CommunicationClickListener implements android.content.DialogInterface.OnClickListener {
    /**
     * Identifies the same request in both the CmdbUtils and the SubmissionDao calls.
     */
    final long requestId;
    final CommunicationSettingsFragment fragment;
    final long clientId;

    CommunicationClickListener(CommunicationSettingsFragment fragment, long requestId, long clientId) {
        this.fragment = fragment;
        this.requestId = requestId;
        this.clientId = clientId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Marks the request pending, then resets the submission status for this clientId and requestId
        // to 0 before closing.
        CmdbUtils.markPending(this.fragment.getActivity().getApplicationContext(), requestId);
        // The request id is boxed to Long for the DAO, and the final null argument is passed as
        // given.
        SubmissionDao.updateSubmissionStatus(this.fragment.getActivity(), clientId, Long.valueOf(requestId), 0, null);
        dialog.dismiss();
    }

}
