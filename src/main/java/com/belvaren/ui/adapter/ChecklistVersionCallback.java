/*
 * Receives the result of the checklist's version check. When a newer version is reported, it puts
 * a cross on the icon the adapter last stored in statusIcon; the latest and error results change
 * nothing.
 */
package com.belvaren.ui.adapter;

import android.graphics.drawable.Drawable;

import com.belvaren.tasks.VersionCheckTask;
import com.belvaren_marlin.R;

class ChecklistVersionCallback implements VersionCheckTask.VersionCallback {
    final ChecklistAdapter checklist;

    ChecklistVersionCallback(ChecklistAdapter checklist) {
        this.checklist = checklist;
    }

    @Override
    public void onUpdateAvailable(int newVersionCode) {
        Drawable d = checklist.loadDrawable(R.drawable.cross);
        checklist.statusIcon.setImageDrawable(d);
    }

    @Override
    public void onLatest() {
    }

    @Override
    public void onError() {
    }
}
