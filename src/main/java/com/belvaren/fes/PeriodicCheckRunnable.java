/*
 * Adapts FesService.runFileCheck to Runnable, calling it once per run() on the held service.
 */
package com.belvaren.fes;

class PeriodicCheckRunnable implements Runnable {
    final FesService service;

    PeriodicCheckRunnable(FesService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.runFileCheck();
    }

}
