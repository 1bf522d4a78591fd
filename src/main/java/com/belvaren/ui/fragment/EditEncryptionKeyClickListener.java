/*
 * Forwards a click to the host's onEditKeyRequested; EncryptionToggleListener also calls it
 * directly when encryption is enabled and no key is stored.
 */
package com.belvaren.ui.fragment;

import android.view.View;

class EditEncryptionKeyClickListener implements View.OnClickListener {
    final EncryptionSettingsFragment fragment;

    EditEncryptionKeyClickListener(EncryptionSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.listener.onEditKeyRequested();
    }
}
