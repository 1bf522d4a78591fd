package com.belvaren.ui.fragment;

import android.widget.Toast;

import com.belvaren_marlin.R;

/**
 * Posted to the UI thread by restartCmService. Durations 0 and 1 are Toast.LENGTH_SHORT and
 * Toast.LENGTH_LONG.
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
            Toast mToast = Toast.makeText(this.owner.getActivity(), R.string.beacon_preference, 0);
            mToast.show();
            return;
        }
        Toast mToast = Toast.makeText(this.owner.getActivity(), R.string.error_occured, 1);
        mToast.show();
    }
}
