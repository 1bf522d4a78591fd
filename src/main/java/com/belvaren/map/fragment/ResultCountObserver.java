/*
 * Adapter observer for the pins screen: a data change refreshes the result count through the
 * fragment, and invalidation hides the count view.
 */
package com.belvaren.map.fragment;

import android.database.DataSetObserver;
import android.view.View;

class ResultCountObserver extends DataSetObserver {
    final ManagePinsFragment owner;

    ResultCountObserver(ManagePinsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onChanged() {
        owner.updateResultCount();
    }

    @Override
    public void onInvalidated() {
        if (owner.resultCountView != null) {
            owner.resultCountView.setVisibility(View.GONE);
        }
    }
}
