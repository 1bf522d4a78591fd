/*
 * Handles a tap on an alert history row by reading the alert id stored as the row view's tag,
 * putting it on the host activity's intent under "alert_history_item_index", and asking the
 * fragment's listener to show an AlertHistoryItemFragment.
 */
package com.belvaren.ui.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.belvaren.log.AppLogger;

class AlertHistoryItemClickListener implements AdapterView.OnItemClickListener {
    final AlertHistoryFragment fragment;

    AlertHistoryItemClickListener(AlertHistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        AppLogger.debug(AlertHistoryFragment.TAG, "ID of pressed View: " + view.getTag());
        // The tag is expected to be the Long _id that AlertListViewBinder sets on the row layout;
        // if the tag is null, a null extra is stored.
        Long alertId = (Long) view.getTag();
        this.fragment.getActivity().getIntent().putExtra("alert_history_item_index", alertId);
        this.fragment.listener.showFragment(new AlertHistoryItemFragment(), "alert_history_item_fragment");
    }
}
