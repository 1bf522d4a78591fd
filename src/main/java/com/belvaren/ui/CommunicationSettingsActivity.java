/*
 * Hosts the communication settings screen and passes the user's answer in a confirmation dialog on
 * to its fragment. The positive button calls setScanFinished(true), the negative button calls
 * setScanFinished(false), and both then dismiss the dialog; onConnectionChanged does nothing.
 */
package com.belvaren.ui;

import android.content.DialogInterface;
import android.os.Bundle;

import com.belvaren.permission.dialog.CustomDialogFragment;
import com.belvaren.ui.fragment.CommunicationSettingsFragment;
import com.belvaren_marlin.R;

public class CommunicationSettingsActivity extends BaseActivity
        implements CustomDialogFragment.DialogCallbacks.PositiveButtonListener,
        CommunicationSettingsFragment.Listener, CustomDialogFragment.DialogCallbacks.NegativeButtonListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_communication_settings);
    }

    @Override
    public void onDialogPositiveButtonClick(DialogInterface dialog, int which) {
        // The fragment is found by its layout id; if it is not attached the lookup gives null, and
        // only the dialog is closed.
        CommunicationSettingsFragment fragment = (CommunicationSettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_communicationSettings);
        if(fragment!=null){
            fragment.setScanFinished(true);
        }
        dialog.dismiss();
    }


    @Override
    public void onConnectionChanged() {
    }

    @Override
    public void onNegativeButtonClick(DialogInterface dialog, int which) {
        CommunicationSettingsFragment fragment = (CommunicationSettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_communicationSettings);
        if(fragment!=null){
            fragment.setScanFinished(false);
        }
        dialog.dismiss();
    }

}
