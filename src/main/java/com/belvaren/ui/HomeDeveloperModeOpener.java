/*
 * Opens DeveloperModeActivity for a result when clicked.
 */
package com.belvaren.ui;

import android.content.Intent;
import android.view.View;

class HomeDeveloperModeOpener implements View.OnClickListener {
    final HomeActivity activity;

    HomeDeveloperModeOpener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, DeveloperModeActivity.class);
        // The result returns to HomeActivity under request code 2, so any handler for that result
        // must check for the same code.
        activity.startActivityForResult(intent, 2);
    }
}
