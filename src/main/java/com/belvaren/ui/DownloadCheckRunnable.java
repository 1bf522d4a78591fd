/*
 * Compares the number of entries in the update directory with the forms activity's zone file
 * count. When there are more entries, it shows the activity's exit dialog; otherwise it schedules
 * the activity's unsubmittedCheckRunnable on its handler instead of showing anything.
 */
package com.belvaren.ui;

import java.io.File;

import com.belvaren.AppConstants;
import com.belvaren.ui.fragment.ConfirmDeleteDialogFragment;
import com.belvaren.util.DialogUtils;

class DownloadCheckRunnable implements Runnable
{
	final FormsActivity activity;

	DownloadCheckRunnable(FormsActivity $activity)
	{
		activity = $activity;
	}

	@Override
	public void run()
	{
		// Show the dialog when the update directory holds more entries than zone files,
		// otherwise check again in 30 seconds.
		boolean updatesDownloaded = false;
		final File updatesDirectory = new File(AppConstants.ODK_UPDATE_DIR_PATH);
		if (updatesDirectory.exists()) {
			final String subdirectoryContents[] = updatesDirectory.list();
			final int foundZoneFiles = activity.countZoneFiles();
			// Example: 5 entries against 4 zone files shows the dialog, while 4 against 4 does
			// not. A null list() result, as for an unreadable directory, counts as no updates.
			if (subdirectoryContents != null && subdirectoryContents.length > foundZoneFiles ) {
				updatesDownloaded = true;
			}
		}

		if (updatesDownloaded) {
			DialogUtils.showDialog(activity.getSupportFragmentManager(),
					activity.exitDialog, ConfirmDeleteDialogFragment.TAG);
		} else {
			// 1000 * 30L is 30000 milliseconds; the long literal keeps the product a long.
			activity.mHandler.postDelayed(activity.unsubmittedCheckRunnable, 1000 * 30L);
		}
	}
}
