/*
 * Binds only the EMERGENCY_CONTACT column of a contact list cursor, turning it into an icon; every
 * other column is left to the adapter's default binding.
 */
package com.belvaren.ui.fragment;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.belvaren_marlin.R;

class EmergencyContactViewBinder implements SimpleCursorAdapter.ViewBinder {

    private final ContactListFragment fragment;

    EmergencyContactViewBinder(ContactListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int i) {

        boolean handled;

        if (i == cursor.getColumnIndex("EMERGENCY_CONTACT")) {

            ImageView image = (ImageView) view;

            // Only show emergency contact
            if (cursor.getInt(cursor.getColumnIndex("EMERGENCY_CONTACT")) == 1) {

                image.setImageResource(R.drawable.img_emergency_contact);

            } else {

                // Clearing the image matters because list rows are reused, and a reused row that
                // showed the icon would otherwise keep it.
                image.setImageDrawable(null);

            }

            handled = true;

        } else {

            // Returning false lets SimpleCursorAdapter bind this column in its usual way.
            handled = false;

        }

        return (handled);

    }
}
