package com.belvaren.ui.fragment;

import com.belvaren.console.DefaultMapPreferences;

class AdminConsoleCallback implements FilePickerDialog.FilePickedListener {

  final AdminConsoleFragment fragment;
  final boolean useMarineMap;

  AdminConsoleCallback(AdminConsoleFragment adminConsoleFragment, boolean useMarineMap) {
    this.fragment = adminConsoleFragment;
    this.useMarineMap = useMarineMap;
  }

  @Override
  public void onFilePicked(String fileName) {
    DefaultMapPreferences mapPrefs = new DefaultMapPreferences(fragment.context);
    // The flag fixed at construction picks the preference that gets the file: marine when useMarineMap is set,
    // land otherwise.
    if (useMarineMap) {
      mapPrefs.setMarineMapFileName(fileName);
    } else {
      mapPrefs.setLandMapFileName(fileName);
    }
  }
}
