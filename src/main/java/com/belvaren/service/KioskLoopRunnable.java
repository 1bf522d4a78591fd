/*
 * Keeps bringing the kiosk screen back to the front, sleeping KioskService.RESTART_DELAY_MILLIS
 * between checks, until the service's running flag turns false, then stops the service.
 */
package com.belvaren.service;

import com.belvaren.log.AppLogger;

class KioskLoopRunnable implements Runnable {

    final KioskService service;

    KioskLoopRunnable(KioskService service) {
        this.service = service;
    }

    @Override
    public void run() {

        do {

            service.launchScreenIfBackgrounded();

            try {
                // An interrupted sleep is only logged; the loop still re-checks running and keeps
                // going while it is true.
                Thread.sleep(KioskService.RESTART_DELAY_MILLIS);
            } catch (InterruptedException ie) {
                AppLogger.info(KioskService.TAG, "Thread interrupted: KioskService");
            }

        } while( service.running );

        service.stopSelf();
    }
}
