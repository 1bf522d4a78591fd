/*
 * Binds alert type rows for the SimpleCursorAdapter. It draws the radio icon from the fragment's
 * typeStates and tags each row with its _id. It shows a description for locked types and records
 * the _id of the category 0 and 1 rows in the fragment.
 */
package com.belvaren.ui.fragment;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvaren_marlin.R;

class AlertTypeViewBinder2 implements androidx.cursoradapter.widget.SimpleCursorAdapter.ViewBinder {

	final AlertTypeFragment alertFragment;

	AlertTypeViewBinder2(final AlertTypeFragment alertFragment) {
		this.alertFragment = alertFragment;
	}

	@Override
	public boolean setViewValue(final View view, final Cursor cursor, final int column) {
		// For a new id the map has no entry, so the entry is created here as 1, unchecked. Every
		// bound row therefore gets an entry.
		if (column == cursor.getColumnIndex("_id")) {
			int state;
			final int id = cursor.getInt(cursor.getColumnIndex("_id"));
			try {
				// State 0 marks the checked type
				if (alertFragment.typeStates.get(id) == 0) {
					((ImageView) ((ViewGroup) view.getParent())
							.findViewById(R.id.alert_type_imageView))
							.setImageResource(R.drawable.btn_radio_blue_on);
					state = 0;
				} else {
					((ImageView) ((ViewGroup) view.getParent())
							.findViewById(R.id.alert_type_imageView))
							.setImageResource(R.drawable.btn_radio_blue_off);
					state = 1;
				}
			} catch (NullPointerException e ) {
				// No state stored for this id yet, so unboxing the missing
				// value throws; treat the type as unchecked
				((ImageView) ((ViewGroup) view.getParent())
						.findViewById(R.id.alert_type_imageView))
						.setImageResource(R.drawable.btn_radio_blue_off);
				state = 1;
			}
			alertFragment.typeStates.put(id, state);
			((ViewGroup) view.getParent()).setTag(id);
			return true;
		} else if (column == cursor.getColumnIndex("LOCKED")) {
			// A locked row shows the string that findTypeIdByName maps from its TYPE; a row that
			// is not locked, or has no mapping, hides the description view.
			if (cursor.getInt(column) == 1) {
				final String type = cursor.getString(cursor.getColumnIndex("TYPE"));
				final int id = alertFragment.findTypeIdByName(type);
				if (id != -1) {
					final TextView descText = (TextView) view;
					descText.setText(id);
					descText.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.GONE);
				}
			} else {
				view.setVisibility(View.GONE);
			}
			return true;
		} else {
			if(column == cursor.getColumnIndex("CATEGORY")){
				final int category = cursor.getInt(cursor.getColumnIndex("CATEGORY"));
				if(category == 0){
					alertFragment.categoryRowIds[0] = cursor.getInt(cursor.getColumnIndex("_id"));
					// CATEGORY binds after _id in the same row, so this id's state was stored a
					// moment ago and unboxing it cannot meet null.
					if(alertFragment.typeStates.get(alertFragment.categoryRowIds[0]) == 0){
						alertFragment.sendOrNextButton.setText(R.string.alert_btn_send);
					}
				} else if(category == 1){
					alertFragment.categoryRowIds[1] = cursor.getInt(cursor.getColumnIndex("_id"));
				}
				return true;
			}
			// Returning false for TYPE lets the adapter set the name text itself.
			return false;
		}
	}
}
