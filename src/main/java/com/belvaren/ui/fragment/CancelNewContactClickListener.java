/*
 * Cancel button for CreateNewContactDialogFragment. It empties the owner's emails list in place,
 * then dismisses the dialog, whichever button index arrives.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class CancelNewContactClickListener implements android.content.DialogInterface.OnClickListener
{
    final CreateNewContactDialogFragment owner;

    CancelNewContactClickListener(CreateNewContactDialogFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        owner.emails.clear();
        dialog.dismiss();
    }
}
