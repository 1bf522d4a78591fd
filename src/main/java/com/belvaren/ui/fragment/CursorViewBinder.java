package com.belvaren.ui.fragment;

import android.database.Cursor;
import android.view.View;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

/**
 * Binds the _id column as the row's tag, which QuickAlertItemClickListener reads back on click,
 * and leaves the other columns to the adapter.
 */
class CursorViewBinder implements SimpleCursorAdapter.ViewBinder
{
    final QuickAlertListFragment fragment;

    CursorViewBinder(QuickAlertListFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex)
    {
        if (columnIndex == cursor.getColumnIndex("_id"))
        {
            ((View)view.getParent()).setTag(Integer.valueOf(cursor.getInt(columnIndex)));
            return true;
        }
        return false;
    }
}
