/*
 * Handles the end of a disk sync for DeveloperModeActivity. It hides the loading text, rebuilds
 * the options menu and sets developer mode visibility from the saved setting.
 */
package com.belvaren.ui;

import android.view.View;

import org.raltalor.collect.android.listeners.DiskSyncListener;

class DeveloperModeSyncListener implements DiskSyncListener {
    final DeveloperModeActivity activity;

    DeveloperModeSyncListener(DeveloperModeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void SyncComplete(String result) {
        // The flag is set before invalidateOptionsMenu so the rebuilt menu already sees it. The
        // result string is ignored.
        this.activity.showEnableItem = true;
        this.activity.loadingText.setVisibility(View.GONE);
        this.activity.invalidateOptionsMenu();
        this.activity.setDeveloperModeVisible(this.activity.developerModeSettings.isDeveloperModeEnabled());
    }
}
