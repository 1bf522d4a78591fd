/*
 * Closes the forms activity's save dialog if it is still attached, clearing isSendingForm only in
 * that case.
 */
package com.belvaren.ui;

/**
 * Runnable for dismissing the save dialog
 */
class DismissDialogRunnable implements Runnable
{
    final FormsActivity activity;

    DismissDialogRunnable(FormsActivity $activity)
    {
        activity = $activity;
    }

    @Override
    public void run()
    {
        if (activity.saveDialog != null && activity.saveDialog.isAdded()) {
			activity.isSendingForm = false;
            activity.saveDialog.dismiss();
        }
        // Cleared even when the dialog was not attached, so no stale dialog reference stays on the
        // activity.
        activity.saveDialog = null;
    }
}
