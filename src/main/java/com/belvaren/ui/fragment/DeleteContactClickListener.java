/*
 * Forwards a positive click in ContactEditFragment's delete confirmation dialog to deleteContact,
 * ignoring which button was pressed.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class DeleteContactClickListener implements DialogInterface.OnClickListener
{
    final ContactEditFragment fragment;

    DeleteContactClickListener(ContactEditFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        fragment.deleteContact();
    }
}
