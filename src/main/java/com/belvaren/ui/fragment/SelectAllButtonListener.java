package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class SelectAllButtonListener implements DialogInterface.OnClickListener {

/**
 * This attribute references the owner of this class object.
 */

final DeveloperModeFormsDialogFragment owner ;

/**
 * Does nothing; the AlertDialog button closes the dialog by itself.
 */
@Override
public void onClick (DialogInterface dialogInterface, int buttonIndex)
{

}

/**
 * Keeps a reference to the owning dialog fragment.
 */
SelectAllButtonListener(DeveloperModeFormsDialogFragment owner) {
    this.owner = owner;
}
}
