/*
 * Cancel button for ProjectPropertyFragment that calls dismiss on the dialog fragment itself, so
 * the fragment is removed along with its dialog.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class DismissClickListener6 implements android.content.DialogInterface.OnClickListener
{
    final ProjectPropertyFragment dialog;

    DismissClickListener6(ProjectPropertyFragment dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which)
    {
        dialog.dismiss();
    }
}
