package com.belvaren.cm.service;

import android.content.DialogInterface;

/**
 * Does nothing when user clicks dialog button.
 */
class NoOpClickListener implements DialogInterface.OnClickListener {
    final CMService service ;
    NoOpClickListener(CMService service){
        this.service = service ;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
