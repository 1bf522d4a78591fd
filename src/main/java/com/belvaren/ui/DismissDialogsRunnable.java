/*
 * Closes whichever of the two satellite status dialogs the forms activity holds and nulls each
 * reference, so running it again, or with neither dialog open, does nothing further.
 */
package com.belvaren.ui;

/**
 * Runnable for dismissing dialog alert windows.
 */
class DismissDialogsRunnable implements Runnable
{
    final FormsActivity activity;

    DismissDialogsRunnable(FormsActivity $activity)
    {
        activity = $activity;
    }

    @Override
    public void run()
    {
        if (activity.satelliteNotAvailableDialog != null) {
	        activity.satelliteNotAvailableDialog.dismiss();
	        activity.satelliteNotAvailableDialog = null;
        }
        if (activity.satelliteAvailableDialog != null) {
	        activity.satelliteAvailableDialog.dismiss();
	        activity.satelliteAvailableDialog = null;
        }
    }
}
