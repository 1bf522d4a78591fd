package com.belvaren.ui;

import java.io.File;
import java.io.FileFilter;

class HomeFileFilter implements FileFilter {
    final HomeActivity activity;

    HomeFileFilter(HomeActivity activity) {
        this.activity = activity;
    }

    // Accepts directories and files that are neither config nor zone files.
    @Override
    public boolean accept(File file) {
        // && binds tighter than ||, so any directory passes whatever its name.
        return file.isFile() && !HomeActivity.isConfigFileName(file) && !HomeActivity.isZoneFile
                (file) || file.isDirectory();
    }
}
