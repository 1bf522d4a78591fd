/*
 * Dismisses the soft keyboard each time the zone list changes scroll state: when it starts, stops
 * or flings.
 */
package com.belvaren.map.fragment;

import android.widget.AbsListView;

class ZoneScrollListener implements AbsListView.OnScrollListener {
    final ZoneSearchFragment owner;

    ZoneScrollListener(ZoneSearchFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        ZoneSearchFragment.hideKeyboard(owner.getActivity(), view);
    }

    /**
     * Left empty, because only scroll state changes matter here.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }
}
