/*
 * Starts form instance processing when a dialog button is pressed. It reads the item choice that
 * FormsDialogTagListener stores, 1-based, as the tag of the dialog's list view.
 */
package com.belvaren.ui;

import android.content.DialogInterface;
import android.content.Intent;

class FormsDialogClickListener implements android.content.DialogInterface.OnClickListener {

     final FormsActivity activity;
     final Intent intent;

    FormsDialogClickListener(FormsActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
       Integer choice;
       choice = (Integer) ((androidx.appcompat.app.AlertDialog) dialog).getListView().getTag();
       // No tag means no list item was tapped, so the first item, 1, is used.
       if (choice == null) {
           choice = Integer.valueOf(1);
       }
       // ProcessInstanceTask is an inner class, so it is created through the FormsActivity instance.
       activity.new ProcessInstanceTask(this.activity, intent, choice).execute();
    }
}
