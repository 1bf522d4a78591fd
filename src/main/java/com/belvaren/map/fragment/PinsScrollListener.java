/*
 * Dismisses the soft keyboard each time the pins list changes scroll state: when it starts, stops
 * or flings.
 */
package com.belvaren.map.fragment;

import android.widget.AbsListView;

class PinsScrollListener implements AbsListView.OnScrollListener {
    final ManagePinsFragment owner;

    PinsScrollListener(ManagePinsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        ManagePinsFragment.hideKeyboard(owner.getActivity(), view);
    }

    /**
     * Left empty, because only scroll state changes matter here.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }
}
