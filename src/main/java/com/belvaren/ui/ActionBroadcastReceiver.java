/*
 * Turns three broadcast actions into dialogs on the owning activity: an over-limit notice, a
 * service-connection error, or an oversize e-form notice built from the intent's extras.
 * BaseActivity registers it in onResume and unregisters it in onPause, so these dialogs appear
 * only while that activity is resumed. Any other action is ignored.
 */
package com.belvaren.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belvaren.AppConstants;
import com.belvaren.ui.fragment.EformOverSizeDialogFragment;
import com.belvaren.ui.fragment.IridiumServiceErrorDialogFragment;
import com.belvaren.ui.fragment.TooManySpeciesDialogFragment;
import com.belvaren.util.DialogUtils;

class ActionBroadcastReceiver extends BroadcastReceiver {
    final BaseActivity activity;

    ActionBroadcastReceiver(BaseActivity baseActivity) {
        this.activity = baseActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (AppConstants.INTENT_ACTION_CURACAO_OVER_LIMIT.equals(action)) {
            DialogUtils.showDialog(this.activity.getSupportFragmentManager(), new TooManySpeciesDialogFragment(), "curacao_over_limit");
        } else if (AppConstants.CANT_CONNECT_THORIUMX_ACTION.equals(action)) {
            DialogUtils.showDialog(this.activity.getSupportFragmentManager(), IridiumServiceErrorDialogFragment.newInstance(), "cantConnectToThoriumXServiceDialog");
        } else if (AppConstants.INTENT_ACTION_EFORM_OVER_SIZE_LIMIT.equals(action)) {
            // The form name comes from the intent's string extra and is null if that extra is
            // missing; a missing notification id is passed as -1.
            DialogUtils.showDialog(this.activity.getSupportFragmentManager(), EformOverSizeDialogFragment.newInstance(intent.getStringExtra(AppConstants.INTENT_EXTRA_FORM_NAME_OVER_LIMIT), intent.getIntExtra(AppConstants.INTENT_EXTRA_NOTIFICATION_ID_OVER_LIMIT, -1)), "eform_over_limit");
        }
    }
}
