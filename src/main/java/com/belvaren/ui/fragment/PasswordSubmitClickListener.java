/*
 * Dialog button handler that reads the password field at click time and passes its text to the
 * fragment's cmClient.sendStopRequest, whatever button value which holds.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;
import android.widget.EditText;

class PasswordSubmitClickListener implements DialogInterface.OnClickListener {
    final AdminConsoleFragment fragment;
    final EditText passwordInput;

    PasswordSubmitClickListener(AdminConsoleFragment adminConsoleFragment, EditText passwordInput) {
        this.fragment = adminConsoleFragment;
        this.passwordInput = passwordInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.cmClient.sendStopRequest(passwordInput.getText().toString());
    }
}
