/*
 * Click handler that switches the alert main fragment to its alert history view through
 * showAlertHistory.
 */
package com.belvaren.ui.fragment;

import android.view.View;

class ClearAlertClickListener implements View.OnClickListener {

    private final AlertMainFragment fragment;

    ClearAlertClickListener(AlertMainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.showAlertHistory();
    }
}
