/*
 * Handles a tap on an alert type row so that exactly one type is checked. It reads the row _id
 * from the view tag and, if that row was unchecked, updates the fragment's shared state.
 */
package com.belvaren.ui.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import com.belvaren_marlin.R;

class AlertTypeItemClickListener implements AdapterView.OnItemClickListener {

	final AlertTypeFragment alertFragment;
	final View rootView;

	AlertTypeItemClickListener(final AlertTypeFragment alertFragment, final View rootView) {
		this.alertFragment = alertFragment;
		this.rootView = rootView;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// The tag holds the row _id set by AlertTypeViewBinder2.
		int tag = (int) view.getTag();
		// Only an unchecked row (state 1) reacts; tapping the checked row only refreshes the list.
		if (alertFragment.typeStates.get(tag) == 1) {
			// We don't allow multiple selection...
			if (alertFragment.hasSelection) {
				alertFragment.selectFirstAvailable();
			}
			// Selecting the category-0 row shows send. Any other row turns send back into next
			// only when send is currently shown.
			if(tag == alertFragment.categoryRowIds[0]){
				alertFragment.sendOrNextButton.setText(R.string.alert_btn_send);
			} else {
				if(alertFragment.sendOrNextButton.getText().equals(alertFragment.getString(R.string.alert_btn_send))){
					alertFragment.sendOrNextButton.setText(R.string.alert_btn_next);
				}
			}
			if(tag == alertFragment.categoryRowIds[1]){
				rootView.findViewById(R.id.alert_type_custom_entry_views).setVisibility(View.VISIBLE);
				alertFragment.hasCustomType = true;
			} else {
				// Leaving the custom type hides its views and clears the typed text.
				rootView.findViewById(R.id.alert_type_custom_entry_views).setVisibility(View.GONE);
				((EditText) rootView.findViewById(R.id.alert_type_custom_editText)).setText("");
				alertFragment.listener.refreshLastAlert();
				alertFragment.hasCustomType = false;
			}
			((ImageView) view.findViewById(R.id.alert_type_imageView))
					.setImageResource(R.drawable.btn_radio_blue_on);
			// The map, the id and the flag are set together; the list refresh below redraws every
			// radio icon from the map.
			alertFragment.typeStates.put(tag, 0);
			alertFragment.selectedTypeId = tag;
			alertFragment.hasSelection = true;
		}
		alertFragment.adapter.notifyDataSetChanged();
	}
}
