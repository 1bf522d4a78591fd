/*
 * Asks the forms activity's cmClient for its sending status, skipping the request when the client
 * is null or not connected.
 */
package com.belvaren.ui;

class FormsRefreshRunnable implements Runnable
{
    final FormsActivity activity;

    FormsRefreshRunnable(FormsActivity $activity)
    {
        activity = $activity;
    }

    @Override
    public void run()
    {
        if (activity.cmClient != null && activity.cmClient.isConnected()) {
            activity.cmClient.requestSendingStatus();
		}
    }
}
