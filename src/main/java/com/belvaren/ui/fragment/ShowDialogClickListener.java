package com.belvaren.ui.fragment;

import android.view.View;

class ShowDialogClickListener implements View.OnClickListener
{
    final QuickAlertListFragment fragment;

    ShowDialogClickListener(QuickAlertListFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view)
    {
        // Opens the add-type dialog in the owning fragment's manager.
        AddAlertTypeDialogFragment.show(fragment.getFragmentManager());
    }
}
