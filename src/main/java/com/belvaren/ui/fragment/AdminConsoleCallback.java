package com.belvaren.ui.fragment;

import com.belvaren.console.DefaultMapPreferences;

class AdminConsoleCallback implements FilePickerDialog.FilePickedListener {

  final AdminConsoleFragment fragment;
  final boolean adding;

  AdminConsoleCallback(AdminConsoleFragment adminConsoleFragment, boolean add) {
    this.fragment = adminConsoleFragment;
    this.adding = add;
  }

  @Override
  public void onFilePicked(String fileName) {
    DefaultMapPreferences mapPrefs = new DefaultMapPreferences(fragment.context);
    // The flag fixed at construction picks the preference that gets the file: marine when adding,
    // land otherwise.
    if (adding) {
      mapPrefs.setMarineMapFileName(fileName);
    } else {
      mapPrefs.setLandMapFileName(fileName);
    }
  }
}
