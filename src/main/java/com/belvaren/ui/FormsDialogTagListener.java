/*
 * Records which list item was tapped in a dialog so that FormsDialogClickListener can read the
 * choice later.
 */
package com.belvaren.ui;

import android.content.DialogInterface;

class FormsDialogTagListener implements android.content.DialogInterface.OnClickListener {

     final FormsActivity activity;

    FormsDialogTagListener(FormsActivity activity) {
        this.activity = activity;
    }

    /**
     * Tapping the third item (which 2) stores tag 3, replacing any earlier choice.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
         // remember the chosen item (1-based) on the dialog's view
         ((androidx.appcompat.app.AlertDialog) dialog).getListView().setTag(which + 1);


    }
}
