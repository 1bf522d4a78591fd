/*
 * Validates and saves the unit email built from the dialog's prefix and suffix fields. An empty
 * prefix gets a field error. An unchanged address just closes the dialog. A changed address must
 * match the pattern before it is stored, reported to the dialog's listener, confirmed by toast and
 * the dialog closed.
 */
package com.belvaren.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.belvaren.datacounter.AppPreferences;
import com.belvaren_marlin.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class UnitEmailSaveClickListener implements View.OnClickListener {
    final UnitEmailDialogShowListener showListener;

    UnitEmailSaveClickListener(UnitEmailDialogShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public void onClick(View v) {
        if (TextUtils.isEmpty(this.showListener.dialog.emailPrefixField.getText().toString())) {
            this.showListener.dialog.emailPrefixField.setError(this.showListener.dialog.getString
                    (R.string.error_profileUpdate_prefix_length));
            this.showListener.dialog.emailPrefixField.requestFocus();
        } else {
            String newUnitEmail = this.showListener.dialog.emailPrefixField.getText().toString() +
                    this.showListener.dialog.emailSuffixField.getText().toString();
            // Newlines are removed so that multi-line input is compared and validated as a single
            // line.
            newUnitEmail = newUnitEmail.replace("\n", "");
            if (newUnitEmail.equals(this.showListener.dialog.editedEmail)) {
                this.showListener.dialog.dismiss();
            } else {
                // The address needs 1 to 20 letters or digits, a dot, exactly six digits, then @
                // and one of the two listed domains. For example, abc.123456 followed by @ and a
                // listed domain matches.
                Pattern pattern = Pattern.compile("^[a-zA-Z0-9]{1,20}\\.[0-9]{6}@" +
                        "(mail-eu.example|mail-us.example)$");
                Matcher matcher = pattern.matcher(newUnitEmail);
                // A non-matching address does nothing: no error is shown and the dialog stays
                // open.
                if (matcher.matches()) {
                    // Only the prefix is stored, with newlines stripped as in the validated address.
                    new AppPreferences(this.showListener.dialog.getActivity()
                            .getApplicationContext()).setEmailAddressPrefix(this.showListener.dialog.emailPrefixField.getText().toString().replace("\n", ""));
                    this.showListener.dialog.listener.onEmailEdited(newUnitEmail);
                    Toast.makeText(this.showListener.dialog.getActivity(), R.string.unit_email_updated,
                            Toast.LENGTH_LONG).show();
                    this.showListener.dialog.dismiss();
                }
            }
        }
    }
}
