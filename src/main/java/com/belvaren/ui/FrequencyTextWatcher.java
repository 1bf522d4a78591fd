/*
 * Checks the frequency field after each edit. A value that passes the activity's range check for 5
 * to 1440 clears the error. If the mailbox link is also connected and no alert is pending without
 * a message, that value is saved and sent as the repeating report setting. Other input shows a
 * numeric, too-small or too-large error.
 */
package com.belvaren.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.belvaren.alert.db.AlertDb;
import com.belvaren.log.AppLogger;
import com.belvaren_marlin.R;

import org.apache.commons.lang3.StringUtils;

import java.math.BigInteger;

class FrequencyTextWatcher implements TextWatcher {
    final ThoriumXSynchronizationSettingsActivity activity;

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    FrequencyTextWatcher(ThoriumXSynchronizationSettingsActivity thoriumXSynchronizationSettingsActivity) {
        this.activity = thoriumXSynchronizationSettingsActivity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (this.activity.isNumberInRange(editable.toString(), 5, 1440)) {
            if (this.activity.mailboxSync.isConnected() && !AlertDb.hasPendingAlertWithoutMessage(this.activity)) {
                int frequency = Integer.valueOf(editable.toString()).intValue();
                this.activity.pdrSettings.setReportingFrequency(frequency);
                AppLogger.debug(ThoriumXSynchronizationSettingsActivity.TAG, "Set up PDR checking with value : true, frequency : " + frequency);
                this.activity.mailboxSync.sendRepeatedPdrSettings(true, frequency);
            }
            // The error is cleared even when the value was not sent because the link was down or
            // an alert was pending.
            this.activity.pdrSyncEdit.setError(null);
        } else if (!StringUtils.isNumeric(editable.toString())) {
            this.activity.pdrSyncEdit.setError(this.activity.getString(R.string.error_validation_fieldMustBeNumeric));
        } else if (new BigInteger(editable.toString()).compareTo(BigInteger.valueOf(5)) <= 0) {
            this.activity.pdrSyncEdit.setError(this.activity.getString(R.string.error_validation_fieldCannotBeLesserThanX, new Object[]{Integer.valueOf(5)}));
        } else if (new BigInteger(editable.toString()).compareTo(BigInteger.valueOf(1440)) >= 0) {
            this.activity.pdrSyncEdit.setError(this.activity.getString(R.string.error_validation_fieldCannotBeGreaterThanX, new Object[]{Integer.valueOf(1440)}));
        }
    }
}
