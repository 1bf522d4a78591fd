/*
 * Handles a click by showing a short cancel-filter-selection toast from the fragment's activity,
 * then calling onFilterCancelled on the fragment's listener, which must already be set.
 */
package com.belvaren.map.fragment;

import android.view.View;
import android.widget.Toast;

import com.belvaren_marlin.R;

class ClearFilterClickListener implements View.OnClickListener {
    final ZoneSearchFilterFragment fragment;

    ClearFilterClickListener(ZoneSearchFilterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Toast.makeText(fragment.getActivity(),  R.string.cancel_filter_selection, Toast.LENGTH_SHORT).show();
        fragment.listener.onFilterCancelled();
    }
}
