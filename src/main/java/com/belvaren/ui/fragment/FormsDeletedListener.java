/*
 * After forms are deleted, this listener starts a disk sync and reloads the owner's form list
 * through a new load task.
 */
package com.belvaren.ui.fragment;

import com.belvaren.preferences.DeveloperModePreferences;

import org.raltalor.collect.android.listeners.DeleteFormsListener;
import org.raltalor.collect.android.tasks.DiskSyncTask;

/**
 * Responds to user deleting data from the forms chooser list.
 *
 */
class FormsDeletedListener implements DeleteFormsListener {
    final FormsFragment owner;

    FormsDeletedListener(FormsFragment owner){
        this.owner = owner;
    }

    @Override
    public void deleteComplete(int deletedForms) {
        new DiskSyncTask(owner.getActivity()).execute();
        // The preferences object is built from the owner's activity and handed to the load task.
        DeveloperModePreferences prefMgr = new DeveloperModePreferences(owner.getActivity());
        // refresh the task list
        owner.loadTask = owner.new FormsLoadTask(prefMgr);
        owner.loadTask.execute();
    }
}
