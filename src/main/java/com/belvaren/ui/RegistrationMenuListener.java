/*
 * Routes toolbar menu clicks to RegistrationActivity.onOptionsItemSelected, so toolbar items share
 * the activity's menu handling and its handled-or-not result.
 */
package com.belvaren.ui;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

class RegistrationMenuListener implements Toolbar.OnMenuItemClickListener {
    final RegistrationActivity activity;

    RegistrationMenuListener(RegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return activity.onOptionsItemSelected(item);
    }
}
