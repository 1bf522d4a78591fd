/*
 * Revalidates the owning EncryptionKeyDialog's keys after every edit and shows or clears a check
 * mark on the right of both key fields; the other two TextWatcher methods do nothing.
 */
package com.belvaren.ui.fragment;

import android.text.Editable;
import android.text.TextWatcher;

import com.belvaren_marlin.R;

class ValidationTextWatcher implements TextWatcher {

    final EncryptionKeyDialog owner;

    ValidationTextWatcher(EncryptionKeyDialog owner) {
        this.owner = owner;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }


    @Override
    public void afterTextChanged(Editable s) {

        // attempt to validate
        if (owner.validateKeys(false)) {
            // Ok, put a check mark on the fields.

            owner.confirmKeyField.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.check, 0);
            // Both fields always get the same drawable, so the check appears on both or on
            // neither.
            owner.newKeyField.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.check, 0);
        }
        else {
            // Remove check mark from the fields.
            owner.confirmKeyField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // Passing 0 for all four positions clears every compound drawable on the field, not
            // only the right one.
            owner.newKeyField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }
}
