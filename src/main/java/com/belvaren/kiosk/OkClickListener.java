/*
 * Click handler that sends the WarningFragment back to the splash screen, and only when the
 * clicked view is btn_ok.
 */
package com.belvaren.kiosk;

import android.view.View;

import com.belvaren_marlin.R;

class OkClickListener implements View.OnClickListener {

    final WarningFragment fragment;

    OkClickListener(WarningFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            fragment.returnToSplash();
        }
    }
}
