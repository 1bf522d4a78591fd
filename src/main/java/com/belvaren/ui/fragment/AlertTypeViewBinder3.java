/*
 * Binds the _id column of a cursor row onto the row's parent FrameLayout as an Integer tag, and
 * shows or hides a lock indicator from the LOCKED column when the cursor has one.
 */
package com.belvaren.ui.fragment;

import android.database.Cursor;
import android.view.View;
import android.widget.FrameLayout;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.belvaren_marlin.R;

class AlertTypeViewBinder3 implements SimpleCursorAdapter.ViewBinder
{
    final AlertManageTypesFragment owner;

    AlertTypeViewBinder3(AlertManageTypesFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex)
    {
        // Only the _id column is handled here; returning false for every other column lets
        // SimpleCursorAdapter bind it in its default way.
        if (columnIndex == cursor.getColumnIndex("_id"))
        {
            int type = cursor.getInt(cursor.getColumnIndex("_id"));
            ((FrameLayout)view.getParent()).setTag(Integer.valueOf(type));
            // When the cursor has no LOCKED column, the lock indicator keeps whatever visibility
            // it already had.
            if (cursor.getColumnIndex("LOCKED") != -1)
            {
                int locked = cursor.getInt(cursor.getColumnIndex("LOCKED"));
                View lockedView = ((FrameLayout)view.getParent()).findViewById(R.id.alert_manage_type_locked);
                // Any value other than 1 hides the icon with GONE, so it takes no space in the
                // row.
                if (locked == 1) {
                    lockedView.setVisibility(View.VISIBLE);
                } else {
                    lockedView.setVisibility(View.GONE);
                }
            }
            return true;
        }
        return false;
    }
}
