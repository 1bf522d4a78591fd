package com.belvaren.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches the email prefix field: once the edited prefix has been laid out, the suffix is wrapped
 * or unwrapped again to fit the width left to it.
 */
class EmailPrefixWatcher implements TextWatcher {
    final EditUnitEmailDialogFragment fragment;

    EmailPrefixWatcher(EditUnitEmailDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        fragment.emailSuffixField.post(new SuffixWrapRunnable(fragment));
    }
}
