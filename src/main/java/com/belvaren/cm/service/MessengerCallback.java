package com.belvaren.cm.service;

import android.os.Messenger;

import fr.mellaren.thorium.services.impl.BaseThoriumService.Listener;

/**
 * Callback for connection status updates.
 */
class MessengerCallback implements Listener {
    final CMService service ;
    final Messenger messenger ;
    MessengerCallback(CMService service, Messenger messenger){
        this.service = service ;
        this.messenger = messenger ;
    }

    @Override
    public void onEvent(int rc) {
        service.sendConnectionUpdate(messenger, 6, -1, rc);
    }
}
