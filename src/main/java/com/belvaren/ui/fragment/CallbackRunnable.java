package com.belvaren.ui.fragment;

/**
 * {@link Runnable} for notifying the fragment's listener.
 */
class CallbackRunnable implements Runnable {
    /**
     * Fragment whose listener is notified.
     */
    final DataConsumptionFragment owner;

    CallbackRunnable(final DataConsumptionFragment fragment) {
        owner = fragment;
    }

    @Override
    public void run() {
        // owner.listener must be set before this runs; it is not checked for null.
        owner.listener.onDataLoadFailed();
    }
}
