/*
 * Dialog button handler for AdminConsoleFragment that starts a new CacheCleanTask only on the
 * positive button, passing it a CacheClearCallback built around this listener.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;

import com.belvaren.tasks.CacheCleanTask;

class ClearFormsCacheListener implements android.content.DialogInterface.OnClickListener
{
    final AdminConsoleFragment fragment;

    ClearFormsCacheListener(AdminConsoleFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Only the positive button starts the cache clean.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // A new task object is created for every positive click.
            new CacheCleanTask(new CacheClearCallback(this)).execute();
        }
    }
}
