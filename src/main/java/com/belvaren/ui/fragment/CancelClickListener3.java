/*
 * Dialog button handler for EmailComposeFragment that cancels the dialog, which also triggers any
 * cancel listener set on it, unlike dismiss.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class CancelClickListener3 implements android.content.DialogInterface.OnClickListener
{
    final EmailComposeFragment fragment;

    CancelClickListener3(EmailComposeFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }
}
