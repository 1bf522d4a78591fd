/*
 * Dialog button listener that opens the system app-details settings screen for a fixed package
 * through the owner fragment, finishes the host activity and then kills this app's process, so
 * nothing runs after killProcess.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

class IridiumOpenAppListener implements DialogInterface.OnClickListener {
    final IridiumServiceErrorDialogFragment owner;

    IridiumOpenAppListener(IridiumServiceErrorDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + "cls.thoriumx.iridiumNomadService");
        intent.setData(uri);
        owner.startActivity(intent);
        owner.getActivity().finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
