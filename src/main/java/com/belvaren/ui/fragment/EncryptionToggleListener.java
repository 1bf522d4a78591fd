package com.belvaren.ui.fragment;

import android.widget.CompoundButton;

import com.belvaren.util.KeyStoreAesHelper;

class EncryptionToggleListener implements CompoundButton.OnCheckedChangeListener {
    final EncryptionSettingsFragment fragment;

    EncryptionToggleListener(EncryptionSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The flag is saved first, so it persists even if no key is entered afterwards.
        fragment.preferences.putBoolean("SHARED_PREF_KEY_ENCRYPTION_ENABLED", isChecked);

        // Show/ Hide edit button according to encryption being turned on/off
        fragment.updateKeyVisibility(isChecked);

        // If the key isn't set yet, set it
        if (isChecked) {
            // Turning encryption on with no stored key opens the key editor at once, as if the
            // edit button were tapped.
            if (KeyStoreAesHelper.loadEncryptionKey(fragment.getContext(), "ALIAS_ENCRYPTION_KEY_PIROP_OBSERVERS") == null) {
                fragment.editKeyClickListener.onClick(fragment.editKeyButton);
            }
        }
    }
}
