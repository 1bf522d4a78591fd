/*
 * Handles the result of the pending sync lookup run by LoadSyncTask and decides what
 * ArgosSearchFragment shows next. An error is logged and shown as a message. A loaded active
 * record shows its sync details. Any other outcome clears errors, then either asks for the
 * disclaimer or goes straight on to a search.
 */
package com.belvaren.argos.search;

import androidx.annotation.Nullable;

import com.belvaren.argos.model.ArgosSyncRecord;
import com.belvaren.log.AppLogger;
import com.belvaren.map.argos.util.ArgosPrefs;
import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

class PendingRequestCallback implements LoadSyncTask.LoadCallback {

        final ArgosSearchFragment owner;

        PendingRequestCallback(ArgosSearchFragment owner) {
            this.owner = owner;
        }

        @Override
        public void onLoadError(Exception error) {
            AppLogger.error(ArgosSearchFragment.TAG, "Error while checking for pending request:" + error.toString());
            owner.showMessage(R.string.argos_search_error_while_checking_pending_sync_request);
        }

        @Override
        public void onLoadStart() {
            AppLogger.debug(ArgosSearchFragment.TAG, "Check pending sync transmitter request...");
        }

        @Override
        public void onLoaded(@Nullable ArgosSyncRecord record) {
            // Details are visible whenever a record exists, even when it is not an active one.
            if (record != null) {
                owner.setSyncDetailsVisible(true);
            } else {
                owner.setSyncDetailsVisible(false);
            }
            if (record != null && owner.isActiveRequest(record)) {
                owner.setSyncDetailsVisible(true);
                owner.showSyncDetails(record);
            } else {
                // Reached both for a null record and for an inactive one. When the disclaimer is
                // due, it is shown in the fragment's child manager under DISCLAIMER_TAG, and no
                // search is started here.
                owner.clearErrors();
                if(ArgosPrefs.shouldShowDisclaimer(owner.getActivity())) {
                    DialogUtils.showDialog(owner.getChildFragmentManager(), DisclaimerDialogFragment.newInstance(), DisclaimerDialogFragment.DISCLAIMER_TAG);
                }else{
                    owner.onSearchClicked();
                }
            }
        }
    };
