package com.belvaren.cm.service;

import android.content.DialogInterface;

import com.belvaren.contact.model.Alert;

/**
 * Cancels the alert when the user clicks the dialog button.
 */
class FormClickListener implements DialogInterface.OnClickListener {
    final CMService service ;
    final Alert alert ;

    FormClickListener(CMService service, Alert alert){
        this.service = service ;
        this.alert = alert ;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        service.cancelAlert(alert.getClientId()) ;
    }
}
