/*
 * Adapts FesService.checkIridiumStatus to Runnable; each run() makes one call on the service given
 * at construction.
 */
package com.belvaren.fes;

class CheckIridiumStatusRunnable implements java.lang.Runnable {
    final FesService service;

    CheckIridiumStatusRunnable(FesService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.checkIridiumStatus();
    }
}
