/*
 * Dialog button handler that opens the system app-details settings screen for the service package.
 * It then finishes the host activity and ends the app's own process.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class OpenAppSettingsListener2 implements DialogInterface.OnClickListener {
    final CantConnectIridiumDialogFragment fragment;

    OpenAppSettingsListener2(CantConnectIridiumDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:cls.thoriumx.iridiumNomadService"));
        // The settings screen is started first so that the request goes out before the activity
        // finishes and the process is killed.
        fragment.startActivity(intent);
        fragment.getActivity().finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

}
