/*
 * Dismisses the given fragment, cast to DialogFragment, when run; PermissionHelper posts it to the
 * UI thread to close its permission dialog.
 */
package com.belvaren.permission;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

class DismissRunnable implements Runnable {

    final PermissionHelper helper;
    final Fragment fragment;

    DismissRunnable(PermissionHelper helper, Fragment fragment) {
        this.helper = helper;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        ((DialogFragment) fragment).dismiss();
    }
}
