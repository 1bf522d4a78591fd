/*
 * Row tap handler for QuickAlertListFragment. The row's tag must be an Integer, or the cast fails;
 * its value is passed to AlertTypeOptionsDialog to show the options for that type.
 */
package com.belvaren.ui.fragment;

import android.view.View;
import android.widget.AdapterView;

class QuickAlertItemClickListener implements AdapterView.OnItemClickListener
{
    final QuickAlertListFragment fragment;

    QuickAlertItemClickListener(QuickAlertListFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        int type = ((Integer)view.getTag()).intValue();
        AlertTypeOptionsDialog.showOptions(fragment.getFragmentManager(), type);
    }
}
