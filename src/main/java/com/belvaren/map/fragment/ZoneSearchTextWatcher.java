package com.belvaren.map.fragment;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Filters the zone list by the search text on every change. Before the zones are loaded there is
 * nothing to filter; the load task applies the text once it ends.
 */
class ZoneSearchTextWatcher implements TextWatcher {

    final ZoneSearchFragment owner;

    ZoneSearchTextWatcher(ZoneSearchFragment owner) {
        this.owner = owner;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (owner.zoneAdapter != null) {
            owner.zoneAdapter.getFilter().filter(s);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
