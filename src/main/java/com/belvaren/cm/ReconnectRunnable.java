/*
 * Binds the owner's context to CMService, with the owner as the connection callback, but only when
 * a bind was requested and a context is set.
 */
package com.belvaren.cm;

import android.content.Intent;

import com.belvaren.cm.service.CMService;
import com.belvaren.log.AppLogger;

class ReconnectRunnable implements Runnable {
    final CmServiceClient owner;

    ReconnectRunnable(CmServiceClient owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.bindRequested && owner.context != null) {
            // Bind to CMService
            Intent serviceAPI = new Intent(owner.context, CMService.class);
            AppLogger.debug(CmServiceClient.TAG, "Sending bind");
            // Flags of 0 leave out BIND_AUTO_CREATE, so this call does not create the service
            // itself.
            owner.context.bindService(serviceAPI, owner, 0);
        }
    }
}
