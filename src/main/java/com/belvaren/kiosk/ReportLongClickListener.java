/*
 * Long-press handler that calls MmRequests.deleteLatestFile() and toasts the report-deleted string
 * only if that succeeds and the fragment is still attached.
 */
package com.belvaren.kiosk;

import android.view.View;
import android.widget.Toast;

import com.belvaren.diagnostics.MmRequests;
import com.belvaren_marlin.R;

class ReportLongClickListener implements View.OnLongClickListener {

    final WarningFragment fragment;

    ReportLongClickListener(WarningFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onLongClick(View v) {
        if (MmRequests.deleteLatestFile()) {
            if (fragment.getActivity() != null) {
                Toast.makeText(fragment.getActivity(), R.string.crash_dialog_report_deleted, Toast.LENGTH_SHORT).show();
            }
        }
        // Returning true consumes the long press, so no ordinary click (and no return to splash)
        // follows it.
        return true;
    }
}
