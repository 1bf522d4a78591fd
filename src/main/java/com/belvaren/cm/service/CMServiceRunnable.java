package com.belvaren.cm.service;

/**
 * Runs the service's ThoriumX connection handling.
 */
class CMServiceRunnable implements Runnable {
    final CMService service ;


    CMServiceRunnable(CMService service){
        this.service = service ;
    }

    @Override
    public void run() {
        service.handleThoriumXConnection() ;
    }
}
