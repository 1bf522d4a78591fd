/*
 * Binds only the "_id" column of a contact row and leaves every other column to the adapter's
 * default binding by returning false. For each bound id it reads the owning fragment's
 * selectedContacts entry and shows the blue checkbox on when the entry is 1, off otherwise. It
 * then writes 0 or 1 back for that id and tags the row's parent layout with the id.
 */
package com.belvaren.ui.fragment;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.belvaren_marlin.R;

class AlertTypeViewBinder implements SimpleCursorAdapter.ViewBinder {

    final ChooseContactsFragment contactsFragment;

    AlertTypeViewBinder(ChooseContactsFragment contactsFragment) {
        this.contactsFragment = contactsFragment;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        int idx = cursor.getColumnIndex("_id");
        if (columnIndex == idx) {
            int id = cursor.getInt( cursor.getColumnIndex( "_id" ));

            int enabled = 0;
            try {
                // Any NullPointerException in this lookup, for example from a null map, falls to
                // the catch below and the row is shown unselected.
                if (contactsFragment.selectedContacts.get(cursor.getInt(cursor.getColumnIndex("_id"))) == 1) {
                    enabled = 1;
                    ((ImageView)((RelativeLayout)view.getParent()).findViewById(R.id.alert_type_imageView)).setImageResource(R.drawable.btn_box_blue_on);
                } else {
                    enabled = 0;
                    ((ImageView)((RelativeLayout)view.getParent()).findViewById(R.id.alert_type_imageView)).setImageResource(R.drawable.btn_box_blue_off);
                }
            } catch (NullPointerException e){
                enabled = 0;
                ((ImageView)((RelativeLayout)view.getParent()).findViewById(R.id.alert_type_imageView)).setImageResource(R.drawable.btn_box_blue_off);
            }
            // After this write every bound id has an entry: a previous 1 stays 1, and anything
            // else becomes 0.
            contactsFragment.selectedContacts.put(id, enabled);

            ((RelativeLayout)view.getParent()).setTag(id);

            // Returning true tells SimpleCursorAdapter the view is handled, so it does not also
            // write the id as text.
            return true;
        }
        return false;
    }
}
