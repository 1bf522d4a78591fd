/*
 * Snackbar retry action that clears the rationale flag and asks again for the permissions given at
 * construction. The raw list is turned into a String array, so every element must be a String.
 */
package com.belvaren.ui;

import android.view.View;

import java.util.List;

class PermissionRetryClickListener implements View.OnClickListener {
    final BaseActivity activity;
    final List permissions;

    PermissionRetryClickListener(BaseActivity baseActivity, List permissions) {
        this.activity = baseActivity;
        this.permissions = permissions;
    }

    @Override
    public void onClick(View view) {
        this.activity.permissionHelper.setRationaleShown(false);
        this.activity.permissionHelper.requestPermissionsSilently((String[]) this.permissions.toArray(new String[0]));
    }
}
