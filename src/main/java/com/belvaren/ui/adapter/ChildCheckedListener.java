/*
 * Writes a switch's new checked state straight into the map entry it was bound to, so toggling a
 * row edits the backing map in place.
 */
package com.belvaren.ui.adapter;

import android.widget.CompoundButton;

import java.util.Map;

class ChildCheckedListener implements CompoundButton.OnCheckedChangeListener {
		final FormsExpandableListAdapter adapter;
		final Map.Entry entry;

		ChildCheckedListener(FormsExpandableListAdapter adapter, Map.Entry entry) {
				this.adapter = adapter;
				this.entry = entry;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				entry.setValue(checked);

		}
}
