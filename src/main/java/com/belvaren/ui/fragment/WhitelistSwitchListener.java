/*
 * Writes a whitelist switch change to storage and reports the outcome. A successful write shows a
 * short toast; a failed write flips the switch back and shows an error dialog.
 */
package com.belvaren.ui.fragment;

import android.widget.CompoundButton;
import android.widget.Toast;

import com.belvaren.util.EmailWhitelist;
import com.belvaren_marlin.R;

class WhitelistSwitchListener implements CompoundButton.OnCheckedChangeListener{
    final WhitelistFragment fragment;

    WhitelistSwitchListener(WhitelistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean switchState) {
        // The new switch state is passed straight to setWhitelistEnabled, whose boolean result
        // decides between the success and rollback paths.
        if(switchState){
            if(!EmailWhitelist.setWhitelistEnabled(fragment.getActivity(), switchState)){
                // setChecked runs this same listener again with the opposite state, so the
                // rollback also passes through the other branch and its write.
                fragment.whitelistSwitch.setChecked(false);
                fragment.showMessage(fragment.getString(R.string.error_whitelist_activation));
            }else{
                Toast.makeText(fragment.getActivity(),fragment.getString(R.string.whitelist_enabled),
                        Toast.LENGTH_SHORT).show();
            }
        }else{
            if(!EmailWhitelist.setWhitelistEnabled(fragment.getActivity(), switchState)){
                // As above, setting the switch back to true runs this listener again through the
                // enabling branch.
                fragment.whitelistSwitch.setChecked(true);
                fragment.showMessage(fragment.getString(R.string.error_whitelist_deactivation));
            }else{
                Toast.makeText(fragment.getActivity(),fragment.getString(R.string.whitelist_disabled),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
