package com.belvaren.ui.fragment;

import android.widget.Toast;

import com.belvaren.tasks.VersionCheckTask;
import com.belvaren_marlin.R;

/**
 * Result of the admin console's app update check: a newer version opens the market page, the
 * other outcomes are shown as a toast.
 */
class AdminConsoleListener implements VersionCheckTask.VersionCallback {

    private final AdminConsoleFragment fragment;

    AdminConsoleListener(AdminConsoleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLatest() {
        if (fragment.getActivity() != null) {
            Toast.makeText(fragment.getActivity(), R.string.toast_app_up_to_date, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onUpdateAvailable(int last) {
        fragment.openMarketPage();
    }

    @Override
    public void onError() {
        if (fragment.getActivity() != null) {
            Toast.makeText(fragment.getActivity(), R.string.toast_app_update_check_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
