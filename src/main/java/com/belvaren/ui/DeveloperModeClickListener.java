/*
 * View click handler that starts DeveloperModeActivity from the forms activity with an explicit
 * intent and no extras; each click issues a new start request.
 */
package com.belvaren.ui;

import android.content.Intent;
import android.view.View;

/**
 * Listener that opens the developer mode screen
 */
class DeveloperModeClickListener implements View.OnClickListener
{
    final FormsActivity activity;

    DeveloperModeClickListener(FormsActivity $activity)
    {
        activity = $activity;
    }

    @Override
    public void onClick(View v)
    {
        final Intent developerIntent = new Intent(activity, DeveloperModeActivity.class);
        activity.startActivity(developerIntent);
    }
}
