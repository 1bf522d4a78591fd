/*
 * Passes a hide-button click to the ZoneAdapter's listener with the zone id captured when the row
 * was bound, and does nothing if no listener is set.
 */
package com.belvaren.map.adapter;

import android.view.View;

class ZoneHideClickListener implements View.OnClickListener {

	final ZoneAdapter adapter;
	final String zoneName;

	ZoneHideClickListener(ZoneAdapter adapter, String zoneName) {
		this.adapter = adapter;
		this.zoneName = zoneName;
	}

	@Override
	public void onClick(View v) {
		if (adapter.listener != null) {
			adapter.listener.onZoneHide(zoneName);
		}
	}
}
