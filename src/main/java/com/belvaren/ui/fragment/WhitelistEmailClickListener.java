/*
 * Click handler for a whitelist row's button: finds the row as the clicked view's parent, reads
 * the address from its txt_item_whitelist_email text, and asks the fragment to show its delete
 * dialog.
 */
package com.belvaren.ui.fragment;

import android.view.View;
import android.widget.TextView;

import com.belvaren_marlin.R;

class WhitelistEmailClickListener implements View.OnClickListener {

    private final EditWhitelistFragment fragment;

    WhitelistEmailClickListener(EditWhitelistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {

        View email = (View) view.getParent();
        String emailAddr = ((TextView) email.findViewById(R.id.txt_item_whitelist_email)).getText().toString();
        this.fragment.showDeleteDialog(emailAddr);

    }
}
