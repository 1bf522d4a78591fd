package com.belvaren.map.fragment;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Filters the pin list by the search text on every change; does nothing while no adapter exists.
 */
class PinSearchTextWatcher implements TextWatcher {

    final ManagePinsFragment owner;

    PinSearchTextWatcher(ManagePinsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (owner.adapter != null) {
            owner.adapter.getFilter().filter(s);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
