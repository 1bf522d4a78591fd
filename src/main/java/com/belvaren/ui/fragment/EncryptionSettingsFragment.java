/*
 * Provides the screen for turning encryption on or off and for reaching the key editor. The on/off
 * flag lives in MultiProcessPreferences under SHARED_PREF_KEY_ENCRYPTION_ENABLED, and the key is
 * looked up through KeyStoreAesHelper. Both are read when the view is created.
 * EncryptionToggleListener writes the flag back on each change and updates the key controls, and
 * key editing is handed to the host through EncryptionSettingsListener.
 */
package com.belvaren.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belvaren.prefs.MultiProcessPreferences;
import com.belvaren.util.KeyStoreAesHelper;
import com.belvaren_marlin.R;

public class EncryptionSettingsFragment extends BaseFragment {
    MultiProcessPreferences preferences;

    public interface EncryptionSettingsListener {
        void onEditKeyRequested();
    }

    Switch encryptionSwitch;
    TextView keyStatusText;

    Button editKeyButton;

    /**
     * Set from the host context in onAttach; a host that lacks the interface causes a
     * ClassCastException at attach time.
     */
    EncryptionSettingsListener listener;

    /**
     * Package-visible so EncryptionToggleListener can start key editing directly.
     */
    View.OnClickListener editKeyClickListener = new EditEncryptionKeyClickListener(this);

    private CompoundButton.OnCheckedChangeListener encryptionToggleListener = new EncryptionToggleListener(this);

    /**
     * Hide details about editing the encryption key when encryption is disabled
     */
    void updateKeyVisibility(boolean encryptionEnabled) {
        keyStatusText.setVisibility(encryptionEnabled ? View.VISIBLE : View.GONE);
        editKeyButton.setVisibility(encryptionEnabled ? View.VISIBLE : View.GONE);
    }

    public void getActionBarCompat() {
        // Changes the status text only when a key exists, so it must run after onCreateView has
        // set keyStatusText.
        if (KeyStoreAesHelper.loadEncryptionKey(getActivity(), "ALIAS_ENCRYPTION_KEY_PIROP_OBSERVERS") != null) {
            keyStatusText.setText(getString(R.string.encryption_key_set));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (EncryptionSettingsListener) context;
        } catch (ClassCastException e) {

            throw new ClassCastException(context.toString()
                    + " must implement EditContactFragment.OnUserActionListener");
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        preferences = MultiProcessPreferences
                .getInstance(getActivity().getApplicationContext());
        boolean savedEncryptionEnabled = preferences.getBoolean("SHARED_PREF_KEY_ENCRYPTION_ENABLED", false);
        View view = inflater.inflate(R.layout.fragment_encryption_settings, container, false);

        encryptionSwitch = (Switch) view.findViewById(R.id.switch_enable_encryption);
        // The saved state is applied before the listener is attached, so restoring it neither
        // writes the preference nor opens the key editor.
        encryptionSwitch.setChecked(savedEncryptionEnabled);
        encryptionSwitch.setOnCheckedChangeListener(encryptionToggleListener);

        keyStatusText = (TextView) view.findViewById(R.id.text_is_encryption_key_set);
        // Without a stored key the text keeps what the layout gave it.
        if (KeyStoreAesHelper.loadEncryptionKey(getActivity(), "ALIAS_ENCRYPTION_KEY_PIROP_OBSERVERS") != null) {
            keyStatusText.setText(getString(R.string.encryption_key_set));
        }

        editKeyButton = (Button) view.findViewById(R.id.btn_edit_encryption_key);
        editKeyButton.setOnClickListener(editKeyClickListener);

        updateKeyVisibility(savedEncryptionEnabled);

        return view;
    }
}
