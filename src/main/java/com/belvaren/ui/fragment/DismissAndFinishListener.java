/*
 * Button handler for TooManyUpdatesDialog that closes the dialog and then finishes the activity
 * hosting it, leaving that screen altogether.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class DismissAndFinishListener implements DialogInterface.OnClickListener {
    final UserDetailsFragment.TooManyUpdatesDialog fragment;

    DismissAndFinishListener(UserDetailsFragment.TooManyUpdatesDialog tooManyUpdatesDialog) {
        this.fragment = tooManyUpdatesDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        fragment.getActivity().finish();
    }
}
