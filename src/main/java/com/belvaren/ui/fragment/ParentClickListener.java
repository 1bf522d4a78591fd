package com.belvaren.ui.fragment;

import android.view.View;

/**
 * A {@link View.OnClickListener} that shows the host fragment's prompt when the user taps or clicks on it.
 */
class ParentClickListener implements View.OnClickListener {
    /**
     * The fragment whose prompt is shown.
     */
    final ChooseContactsFragment host;

    /**
     * Constructor initializing listener with host fragment.
     *
     * @param fragment the host fragment
     */
    ParentClickListener(final ChooseContactsFragment fragment) {
        host = fragment;
    }

    @Override
    public void onClick(View v) {
        // Every click shows the host's prompt; the clicked view is not inspected.
        host.showPrompt();
    }
}
