package com.belvaren.cm.service;

import android.os.Messenger;

/**
 * Asynchronously sends status updates to a client via Messenger, for the next index.
 */
class MessengerIndexedRunnable implements Runnable {

    final CMService service ;
    final Messenger messenger ;
    final int index ;
    final boolean hasTextMessages ;

    MessengerIndexedRunnable(CMService service, Messenger messenger,int index, boolean hasTextMessages){
        this.service = service ;
        this.messenger = messenger ;
        this.index = index ;
        this.hasTextMessages = hasTextMessages ;
    }

    @Override
    public void run() {
        service.sendConnectionState(messenger,index+1,hasTextMessages) ;
    }
}
