/*
 * Dismisses the dialog when its button is clicked.
 */
package com.belvaren.ui;

import android.content.DialogInterface;

class ExportWhitelistCancelListener implements DialogInterface.OnClickListener {

    final WhiteListActivity activity;
    ExportWhitelistCancelListener(WhiteListActivity activity){this.activity=activity;}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
