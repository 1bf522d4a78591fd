/*
 * Forwards a change of the kiosk switch to the admin settings listener, if one is set, passing the
 * state read from the toggle rather than the isChecked argument.
 */
package com.belvaren.ui.adapter;

import android.widget.CompoundButton;
import android.widget.Switch;

class KioskSwitchListener implements CompoundButton.OnCheckedChangeListener {
    final AdminSettingsAdapter adapter;
    final Switch toggle;

    KioskSwitchListener(AdminSettingsAdapter adapter, Switch toggle) {
        this.adapter = adapter;
        this.toggle = toggle;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (adapter.listener != null) {
            adapter.listener.onKioskChanged(toggle.isChecked());
        }
    }
}
