/*
 * Dialog button handler that, when any button is pressed, marks the request as pending through
 * CmdbUtils, writes status 0 with a null value for the request under its parent id through
 * SubmissionDao, then dismisses the dialog. The which argument is not read.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.alert.db.SubmissionDao;

class DeleteRequestListener implements DialogInterface.OnClickListener {
    final WeatherNewRequestFragment fragment;
    final long requestId;
    final long parentId;

    DeleteRequestListener(WeatherNewRequestFragment fragment, long requestId, long parentId) {
        this.fragment = fragment;
        this.requestId = requestId;
        this.parentId = parentId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CmdbUtils.markPending(fragment.getActivity().getApplicationContext(), requestId);
        SubmissionDao.updateSubmissionStatus(fragment.getActivity(), parentId, requestId, 0, null);
        dialog.dismiss();
    }
}
