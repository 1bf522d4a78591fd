/*
 * Forwards each click on a view to the owning TyphoonFragment's showDeleteDialog, passing along
 * the view that was clicked.
 */
package com.belvaren.marlinweather.typhoon;

import android.view.View;

class DeleteAlertClickListener implements View.OnClickListener
{

    final TyphoonFragment owner;
    
	DeleteAlertClickListener(TyphoonFragment _owner)
	{
		owner = _owner;
	}
	
    @Override
    public void onClick(View v)
    {
        owner.showDeleteDialog(v);
    }
    
}
