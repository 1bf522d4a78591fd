package com.belvaren.cm.service;

import android.content.DialogInterface;

/**
 * Does nothing in response to user click.
 */
class NoOpDialogListener implements DialogInterface.OnClickListener {
    final CMService service ;
    NoOpDialogListener(CMService service){
        this.service = service ;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
