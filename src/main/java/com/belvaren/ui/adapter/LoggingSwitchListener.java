/*
 * Forwards a change of the logging switch, with the switch itself and its checked state, to the
 * admin settings listener's onLoggingChanged when a listener is set.
 */
package com.belvaren.ui.adapter;

import android.widget.CompoundButton;
import android.widget.Switch;

class LoggingSwitchListener implements CompoundButton.OnCheckedChangeListener {
    final AdminSettingsAdapter adapter;
    final Switch toggle;

    LoggingSwitchListener(AdminSettingsAdapter adapter, Switch toggle) {
        this.adapter = adapter;
        this.toggle = toggle;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (adapter.listener != null) {
            adapter.listener.onLoggingChanged(toggle, toggle.isChecked());
        }
    }
}
