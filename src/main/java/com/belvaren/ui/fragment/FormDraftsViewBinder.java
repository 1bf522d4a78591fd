/*
 * Fills the two text views of a form-draft row. The header shows saveAsName when it is non-empty
 * and displayName otherwise. The subheader shows displayName only when a saveAsName exists. Other
 * views return false for default binding.
 */
package com.belvaren.ui.fragment;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.belvaren_marlin.R;

class FormDraftsViewBinder implements SimpleCursorAdapter.ViewBinder {

    final FormsFragment owner;

    FormDraftsViewBinder(FormsFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        // Both columns are read on every call, whichever view is being bound.
        String saveAsName = cursor.getString(cursor.getColumnIndex("saveAsName"));
        String displayName = cursor.getString(cursor.getColumnIndex("displayName"));

        switch (view.getId()) {
            case R.id.txt_item_list_formdrafts_header:
                TextView locationHeader = (TextView) view;

                if (saveAsName != null && saveAsName.length() > 0) {
                    locationHeader.setText(saveAsName);
                } else {
                    locationHeader.setText(displayName);
                }
                return true;

            case R.id.txt_item_list_formdrafts_subheader:
                TextView networkSub = (TextView) view;

                if (saveAsName != null && saveAsName.length() > 0) {
                    networkSub.setText(displayName);
                    networkSub.setVisibility(View.VISIBLE);
                } else {
                    // Without a saved name the header already shows displayName, so the subheader
                    // is hidden to avoid showing it twice.
                    networkSub.setVisibility(View.GONE);
                }
                return true;

            default:
                return false;
        }
    }
}
