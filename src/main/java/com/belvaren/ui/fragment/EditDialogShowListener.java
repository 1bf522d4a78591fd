/*
 * After an EditWhitelistFragment edit dialog is shown, this replaces its positive button's click
 * listener with an AddItemClickListener, so that listener handles the click and the dialog no
 * longer dismisses by itself.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

class EditDialogShowListener implements DialogInterface.OnShowListener {
    final EditWhitelistFragment owner;
    final AlertDialog dialog;
    final EditText inputText;

    EditDialogShowListener(EditWhitelistFragment owner, AlertDialog dialog, EditText inputText) {
        this.owner = owner;
        this.dialog = dialog;
        this.inputText = inputText;
    }

    @Override
    public void onShow(DialogInterface alertDialog) {
        AlertDialog dialog = (AlertDialog) alertDialog;
        // The button is taken from the dialog given at construction, while AddItemClickListener
        // receives the dialog that was shown; getButton needs the dialog to be showing, which is
        // why this runs in onShow.
        Button okButton = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(new AddItemClickListener(this, dialog));
    }
}
