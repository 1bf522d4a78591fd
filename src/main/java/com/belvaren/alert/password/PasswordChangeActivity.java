package com.belvaren.alert.password;

import androidx.fragment.app.FragmentManager;

import com.belvaren.util.DialogUtils;

/**
 * Replaces the alert password: the current one must be entered first. Opened from the password
 * dialog.
 */
public class PasswordChangeActivity extends PasswordSetupDialogFragment {

    public static final String TAG = "alert_password_change";

    public static void show(FragmentManager manager) {
        DialogUtils.showDialog(manager, new PasswordChangeActivity(), TAG);
    }

    @Override
    protected boolean asksCurrentPassword() {
        return true;
    }
}
