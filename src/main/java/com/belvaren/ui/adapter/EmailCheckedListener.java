package com.belvaren.ui.adapter;

import android.widget.CompoundButton;

import com.belvaren.contact.model.EmailMessage;
import com.belvaren.log.AppLogger;

/**
 * Passes a checkbox change and its email to the adapter's updateSelection. The position is
 * only written to the debug log.
 */
class EmailCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final EmailSettingsFragment adapter;
    final EmailMessage email;
    final int position;

    EmailCheckedListener(EmailSettingsFragment adapter, EmailMessage email, int pos) {
        this.adapter = adapter;
        this.email = email;
        this.position = pos;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppLogger.debug(EmailSettingsFragment.TAG, "onChecked email " + email.getRowId() + " " + position);
        adapter.updateSelection(isChecked, email);
    }
}
