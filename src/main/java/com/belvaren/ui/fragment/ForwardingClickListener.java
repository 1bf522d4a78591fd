package com.belvaren.ui.fragment;

import android.view.View;

/**
 * Forwards a view click to the fragment's showPrompt.
 */
class ForwardingClickListener implements View.OnClickListener {
    final AlertTypeFragment fragment;

    ForwardingClickListener(AlertTypeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        this.fragment.showPrompt();
    }
}
