/*
 * Dialog button handler for EmailComposeFragment. On any button it marks the contact as pending,
 * updates the email's submission status for that contact with 0 and null, and then dismisses the
 * dialog.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.alert.db.SubmissionDao;

class ConfirmActionClickListener implements android.content.DialogInterface.OnClickListener
{
    final EmailComposeFragment fragment;
    final long contactId;
    final long emailId;

    ConfirmActionClickListener(EmailComposeFragment fragment, long contactId, long emailId)
    {
        this.fragment = fragment;
        this.contactId = contactId;
        this.emailId = emailId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Uses the application context; getActivity() must still be non-null when the click
        // arrives.
        CmdbUtils.markPending(fragment.getActivity().getApplicationContext(), contactId);

        SubmissionDao.updateSubmissionStatus(
                fragment.getActivity(),
                emailId,
                Long.valueOf(contactId),
                0,
                null
        );

        dialog.dismiss();
    }
}
