/*
 * Dialog button listener that cancels the dialog on any button press; the button index is not
 * consulted.
 */
package com.belvaren.marlinweather.typhoon;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener {

	final TyphoonFragment owner;
	
	DialogCancelListener(TyphoonFragment _owner) {
		owner = _owner;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
    
}
