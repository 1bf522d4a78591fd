package com.belvaren.cm;

import java.util.TimerTask;

class ServiceTimeoutTask extends TimerTask {
    final
    CmServiceClient owner;

    ServiceTimeoutTask(CmServiceClient owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Once the handler exists, stop the timer, register and connect to any pending device
        if (owner.handler != null) {
            // Cancel first so a later tick cannot register a second time. While handler is null,
            // each tick does nothing and waits for the next one.
            cancel();
            owner.registerWithService();
            if (owner.pendingDevice != null) {

                owner.connectToDevice(owner.pendingDevice);
            }
        }
    }
}
