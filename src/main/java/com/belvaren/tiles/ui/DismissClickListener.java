/*
 * Dialog button listener that closes the dialog it belongs to when clicked.
 */
package com.belvaren.tiles.ui;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

  final InvalidTilesDialogFragment owner;

  DismissClickListener(InvalidTilesDialogFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}
