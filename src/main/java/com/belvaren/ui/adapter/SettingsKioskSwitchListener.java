/*
 * Forwards any check change on the kiosk switch to the adapter's KioskToggleListener, ignoring the
 * new value; with no listener set, nothing happens.
 */
package com.belvaren.ui.adapter;

import android.widget.CompoundButton;

class SettingsKioskSwitchListener implements CompoundButton.OnCheckedChangeListener {

		final SettingsAdapter adapter;

		SettingsKioskSwitchListener(SettingsAdapter adapter) {
				this.adapter = adapter;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				if (null != adapter.listener) {
						adapter.listener.onToggle();
				}
		}
}
