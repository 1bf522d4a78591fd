/*
 * Finishes the activity hosting the given ExitActivityFragment when its dialog button is clicked,
 * whichever button it was.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener
{
    final ExitActivityFragment dialog;

    FinishOnClickListener(ExitActivityFragment dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        this.dialog.getActivity().finish();
    }
}
