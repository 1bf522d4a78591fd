/*
 * Reports the outcome of a beacon type change as a toast, showing a short confirmation string on
 * success or a long error string on failure, and uses the owner's activity as it is at run time.
 */
package com.belvaren.ui.fragment;

import android.widget.Toast;

import com.belvaren_marlin.R;

/**
 * Posted to the UI thread by restartCmService.
 */
class ToastRunnable implements Runnable {
    final boolean success;
    final BeaconTypeDialogFragment owner;

    ToastRunnable(BeaconTypeDialogFragment owner, boolean success) {
        this.owner = owner;
        this.success = success;
    }

    @Override
    public void run() {
        if (this.success) {
            Toast.makeText(this.owner.getActivity(), R.string.beacon_preference, Toast.LENGTH_SHORT).show();
            // Returning here ensures that only one of the two toasts is shown.
            return;
        }
        Toast.makeText(this.owner.getActivity(), R.string.error_occured, Toast.LENGTH_LONG).show();
    }
}
