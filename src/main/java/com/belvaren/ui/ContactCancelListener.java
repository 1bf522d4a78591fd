/*
 * Dialog click listener whose handler changes nothing in the activity, the dialog or stored data.
 */
package com.belvaren.ui;

import android.content.DialogInterface;

class ContactCancelListener implements DialogInterface.OnClickListener {
    final ContactActivity activity;

    ContactCancelListener(ContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // do nothing
    }
}
