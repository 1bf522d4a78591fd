/*
 * Dialog button listener whose click does nothing, so AlertDialog's default dismissal is its only
 * effect.
 */
package com.belvaren.argos.search;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {

  final ArgosSearchFragment owner;

  NoOpClickListener(ArgosSearchFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // NO-OP
  }
}
