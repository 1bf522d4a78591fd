/*
 * Dialog button listener that, on click, runs a CancelSyncTask built from the owning fragment's
 * activity and the fragment itself.
 */
package com.belvaren.argos.search;

import android.content.DialogInterface;

class SyncStartClickListener implements DialogInterface.OnClickListener {

  final ArgosSearchFragment owner;

  SyncStartClickListener (ArgosSearchFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    CancelSyncTask task = new CancelSyncTask(owner.getActivity(), owner);
    task.execute();
  }
}
