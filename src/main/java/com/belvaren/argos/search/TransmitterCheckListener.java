/*
 * Keeps a TransmitterItem's checked flag in step with its checkbox, so the selection survives view
 * recycling in TransmitterAdapter.
 */
package com.belvaren.argos.search;

import android.widget.CompoundButton;

class TransmitterCheckListener implements CompoundButton.OnCheckedChangeListener {

  final TransmitterAdapter owner;
  final TransmitterAdapter.TransmitterItem item;

  TransmitterCheckListener(TransmitterAdapter owner, TransmitterAdapter.TransmitterItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    item.setChecked(isChecked);
  }
}
