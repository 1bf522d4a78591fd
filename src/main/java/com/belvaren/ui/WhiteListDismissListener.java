package com.belvaren.ui;

import android.content.DialogInterface;

/**
 * Button handler whose only action is closing the dialog.
 */
class WhiteListDismissListener implements DialogInterface.OnClickListener {

    final WhiteListActivity activity;
    WhiteListDismissListener(WhiteListActivity activity){this.activity=activity;}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
