/*
 * Turns one connection-progress code, with optional extras and a TID, into status text on
 * CommunicationSettingsFragment. run switches on the code, and most cases append one line to the
 * progress log. The TID cases also update step 1 of the statusManager. The tid is read only for
 * codes 0 and 2, and any code not listed is ignored.
 */
package com.belvaren.ui.fragment;

import android.os.Bundle;

import com.belvaren.config.Constants;
import com.belvaren.util.BeaconPreferences;
import com.belvaren_marlin.R;

class ConnectionStateRunnable implements Runnable {
    final CommunicationSettingsFragment fragment;
    final Bundle extras;
    final int state, tid;

    ConnectionStateRunnable(CommunicationSettingsFragment fragment, int state, Bundle extras, int tid) {
        this.fragment = fragment;
        this.state = state;
        this.extras = extras;
        this.tid = tid;
    }

    @Override
    public void run() {
        switch (state) {
            case 3:
                com.belvaren.log.AppLogger.info(CommunicationSettingsFragment.TAG, "thoriumConnectionUpdated: Connection to cache device failed");
                fragment.appendStatusResource(R.string.communicationSettings_progress_last_device_failed);
                break;
            case 9:
                com.belvaren.log.AppLogger.info(CommunicationSettingsFragment.TAG, "thoriumConnectionUpdated: Exception retrieving TID");
                fragment.appendStatusResource(R.string.communicationSettings_progress_retrieve_tid_failed);
                break;
            case 8:
                com.belvaren.log.AppLogger.info(CommunicationSettingsFragment.TAG, "thoriumConnectionUpdated: Retrieving TID");
                fragment.appendStatusResource(R.string.communicationSettings_progress_retrieving_tid);
                // Step 1 shows a placeholder resource while the TID is retrieved; case 0 later
                // overwrites it with text holding the found TID.
                fragment.statusManager.setStepMessageResource(1, R.string.communicationSettings_step_retrieving_tid);
                break;
            case 0:
                com.belvaren.log.AppLogger.info(CommunicationSettingsFragment.TAG, "thoriumConnectionUpdated: Found TID " + tid);
                // The TID goes into both the progress line and the step text, e.g. a tid of 1234
                // appears in each message.
                fragment.appendStatus(fragment.getString(R.string.communicationSettings_progress_tid_retrieved, tid));
                fragment.statusManager.setStepText(1, fragment.getString(R.string.communicationSettings_step_tid_found, tid));
                break;
            case 6:
                com.belvaren.log.AppLogger.info(CommunicationSettingsFragment.TAG, "thoriumConnectionUpdated: TRYING");
                String trying = null;
                // The count is used only when extras hold a positive value under
                // CONNECTION_UPDATE_KEY. A missing key reads as -1, and 0 also falls back, so 3
                // gives the multiple-tries message and 0 gives the plain one.
                if (extras != null && extras.getInt(Constants.CONNECTION_UPDATE_KEY, -1) > 0) {
                    int numberTries = extras.getInt(Constants.CONNECTION_UPDATE_KEY);
                    com.belvaren.log.AppLogger.info(CommunicationSettingsFragment.TAG, "thoriumConnectionUpdated: TRYING #" + numberTries);
                    // Both messages name the beacon type from BeaconPreferences; this variant adds
                    // the try count as a second format argument.
                    trying = fragment.getString(R.string.communicationSettings_progress_connecting_multiple_tries,
                            BeaconPreferences.getBeaconType(fragment.getActivity()), numberTries);
                } else {

                    trying = fragment.getString(R.string.communicationSettings_progress_connecting,
                            BeaconPreferences.getBeaconType(fragment.getActivity()));
                }
                fragment.appendStatus(trying);
                break;
            case 2:
                com.belvaren.log.AppLogger.info(CommunicationSettingsFragment.TAG, "thoriumConnectionUpdated: Disconnected from " + tid);
                fragment.appendStatus(fragment.getString(R.string.communicationSettings_progress_disconnected, tid));

                break;
            case 7:
                com.belvaren.log.AppLogger.info(CommunicationSettingsFragment.TAG, "thoriumConnectionUpdated: Other API");
                fragment.appendStatus(fragment.getString(R.string.communicationSettings_progress_connecting_other_api,
                        BeaconPreferences.getBeaconType(fragment.getActivity())));
                break;
        }
    }
}
