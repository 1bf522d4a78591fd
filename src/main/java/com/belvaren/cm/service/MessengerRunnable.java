package com.belvaren.cm.service;

import android.os.Messenger;

/**
 * Asynchronously sends status updates to a client via Messenger.
 */
class MessengerRunnable implements Runnable {

    final CMService service ;
    final Messenger messenger ;
    final boolean hasTextMessages ;

    MessengerRunnable(CMService service, Messenger messenger, boolean hasTextMessages){
        this.service = service ;
        this.messenger = messenger ;
        this.hasTextMessages = hasTextMessages ;
    }

    @Override
    public void run() {
        service.sendConnectionState(messenger,1,hasTextMessages);
    }
}
