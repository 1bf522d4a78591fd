/*
 * On click, shows a filters-saved toast, then passes the result of the fragment's saveFilters to
 * its listener's onFiltersApplied, so saving runs before the listener is told.
 */
package com.belvaren.map.fragment;

import android.view.View;
import android.widget.Toast;

import com.belvaren_marlin.R;

class SaveFilterClickListener implements View.OnClickListener {
    final ZoneSearchFilterFragment fragment;

    SaveFilterClickListener(ZoneSearchFilterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.filters_saved), Toast.LENGTH_SHORT).show();
        fragment.listener.onFiltersApplied(fragment.saveFilters());
    }
}
