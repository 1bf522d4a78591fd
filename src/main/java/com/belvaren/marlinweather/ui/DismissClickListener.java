/*
 * Button listener that dismisses whichever dialog interface reports the click; BaseInfoDialog uses
 * it for its positive button.
 */
package com.belvaren.marlinweather.ui;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final BaseInfoDialog dialog;

    DismissClickListener(BaseInfoDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
