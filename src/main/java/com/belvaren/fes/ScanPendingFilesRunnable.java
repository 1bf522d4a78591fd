/*
 * Adapts FesService.scanPendingFiles to Runnable, calling it once per run() on the service passed
 * in.
 */
package com.belvaren.fes;

class ScanPendingFilesRunnable implements java.lang.Runnable {
    final FesService service;

    ScanPendingFilesRunnable(FesService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.scanPendingFiles();
    }

}
