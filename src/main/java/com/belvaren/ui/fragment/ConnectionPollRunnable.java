/*
 * Each run asks the fragment's connection manager for its sending status, which keeps the
 * connection check polling.
 */
package com.belvaren.ui.fragment;

import com.belvaren.log.AppLogger;

class ConnectionPollRunnable implements Runnable
{
    final CheckIridiumConnectionFragment fragment;

    ConnectionPollRunnable(CheckIridiumConnectionFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void run()
    {
        // Both checks make a run that happens after the check finished, or before a manager
        // exists, do nothing.
        if (!this.fragment.finished && this.fragment.connectionManager != null)
        {
            AppLogger.debug(CheckIridiumConnectionFragment.TAG, "getTstStatus");
            this.fragment.connectionManager.requestSendingStatus();
        }
    }
}
