/*
 * Posted work that shows AdminRunDiagnosticsFragment as finished: it sets the completion header,
 * fills the progress bar and shows the result message. It changes views, so it must run on the UI
 * thread.
 */
package com.belvaren.ui.fragment;

import com.belvaren_marlin.R;

class CommandResultRunnable implements Runnable
{
    final AdminRunDiagnosticsFragment fragment;
    final String message;

    CommandResultRunnable(AdminRunDiagnosticsFragment fragment, String message)
    {
        this.fragment = fragment;
        this.message = message;
    }

    @Override
    public void run()
    {
        fragment.headerView.setText(R.string.subheader_admin_runDiagnostics_diagnosticsComplete);
        // Indeterminate mode is turned off first so that setting the progress to the maximum draws
        // a full bar.
        fragment.progressBar.setIndeterminate(false);
        fragment.progressBar.setProgress(this.fragment.progressBar.getMax());
        fragment.resultView.setText(this.message);
    }
}
