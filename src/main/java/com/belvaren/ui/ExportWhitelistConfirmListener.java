/*
 * Handles a confirm click on the export dialog: it writes the whitelist to CSV through
 * EmailWhitelist and shows a long toast for success or failure.
 */
package com.belvaren.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import com.belvaren.util.EmailWhitelist;
import com.belvaren_marlin.R;

class ExportWhitelistConfirmListener implements DialogInterface.OnClickListener {
    final WhiteListActivity whiteListActivity;

    ExportWhitelistConfirmListener(WhiteListActivity whiteListActivity) {
        this.whiteListActivity = whiteListActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (EmailWhitelist.writeWhitelistCsv(whiteListActivity)) {
            Toast.makeText(whiteListActivity, R.string.export_whitelist_success, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(whiteListActivity, R.string.export_whitelist_fail, Toast.LENGTH_LONG).show();
        }
    }
}
