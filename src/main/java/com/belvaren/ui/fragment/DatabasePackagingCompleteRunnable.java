/*
 * Switches the owning upload fragment's progress area to its finished state: the completion
 * header, a full determinate bar and a visible result message. It touches views, so it must run on
 * the main thread.
 */
package com.belvaren.ui.fragment;

import android.view.View;

import com.belvaren_marlin.R;

class DatabasePackagingCompleteRunnable implements Runnable {

    final AdminUploadDatabasesFragment fragment;
    final String message;

    DatabasePackagingCompleteRunnable(AdminUploadDatabasesFragment fragment, String message) {
        this.fragment = fragment;
        this.message = message;
    }

    @Override
    public void run() {
        fragment.headerView.setText(R.string.subheader_admin_uploadDatabases_packagingDatabaseComplete);
        fragment.progressBar.setIndeterminate(false);
        // Filling the bar to getMax shows it complete whatever maximum was set.
        fragment.progressBar.setProgress(fragment.progressBar.getMax());
        fragment.resultView.setText(message);
        fragment.resultView.setVisibility(View.VISIBLE);
    }
}
