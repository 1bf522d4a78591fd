/*
 * Keeps the zone search result count in step with the adapter. On a change it shows the count
 * text, and shows the dash only when the filter count is also visible; on invalidation it hides
 * both.
 */
package com.belvaren.map.fragment;

import android.database.DataSetObserver;
import android.view.View;

import com.belvaren_marlin.R;

class ZoneCountObserver extends DataSetObserver {
    final ZoneSearchFragment owner;

    ZoneCountObserver(ZoneSearchFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onChanged() {
        if ((owner.resultCountView != null) && (owner.zoneAdapter != null)) {
            owner.resultCountView.setVisibility(View.VISIBLE);

            // show the dash only when the filter count is visible
            if (owner.filterCountView.getVisibility() == View.VISIBLE) {
                owner.dashView.setVisibility(View.VISIBLE);
            }

            // The count comes from getResultCount, not getCount; getQuantityString uses it both to
            // pick the plural form and as the number it formats in.
            final String s = owner.getResources().getQuantityString(R.plurals.numbers_of_results,
                    owner.zoneAdapter.getResultCount(),
                    owner.zoneAdapter.getResultCount());
            owner.resultCountView.setText(s);
        }
    }

    @Override
    public void onInvalidated() {
        if (owner.resultCountView != null) {
            owner.resultCountView.setVisibility(View.GONE);
            // hide the dash
            owner.dashView.setVisibility(View.GONE);
        }
    }
}
