/*
 * Accepts only directories; FormUpdateTask uses it to list the sub-folders of its update
 * directory.
 */
package com.belvaren.tasks;

import java.io.File;
import java.io.FileFilter;

/**
 * Filter that accepts directories only.
 *
 */
class DirectoryFilter implements FileFilter {

    final FormUpdateTask owner;

    DirectoryFilter(FormUpdateTask owner) {
        this.owner = owner;
    }

    @Override
    public boolean accept(File pathname) {
        return pathname.isDirectory();
    }
}
