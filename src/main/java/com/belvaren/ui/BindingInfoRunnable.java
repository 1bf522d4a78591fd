/*
 * Sets the binding line on the synchronisation settings screen to a "no" value, but only while the
 * activity's mailboxPending flag is false; otherwise it leaves the line unchanged.
 */
package com.belvaren.ui;

import com.belvaren_marlin.R;

class BindingInfoRunnable implements Runnable {
    final ThoriumXSynchronizationSettingsActivity activity;

    BindingInfoRunnable(ThoriumXSynchronizationSettingsActivity thoriumXSynchronizationSettingsActivity) {
        this.activity = thoriumXSynchronizationSettingsActivity;
    }

    @Override
    public void run() {
        if (!this.activity.mailboxPending) {
            this.activity.relatedInfoBindingValue.setText(String.format(this.activity.getString(R.string.settings_thorium_x_related_info_binding_value), new Object[]{this.activity.getString(R.string.no)}));
        }
    }
}
