package com.belvaren.argos.search;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Clears the error shown on the last positions field as soon as its text is edited.
 */
class LastPositionsTextWatcher implements TextWatcher {

  final ArgosSearchFragment owner;

  LastPositionsTextWatcher(ArgosSearchFragment owner) {
    this.owner = owner;
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  public void afterTextChanged(Editable s) {
    owner.lastPositionsField.setError(null);
  }
}
