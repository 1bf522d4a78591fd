package com.belvaren.ui.fragment;

import android.content.DialogInterface;

class DismissClickListener3 implements DialogInterface.OnClickListener {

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
DismissClickListener3(DeveloperModeFormsDialogFragment owner) {
    this.owner = owner;
}
}
