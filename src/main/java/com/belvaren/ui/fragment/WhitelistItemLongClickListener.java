/*
 * On a long press of a whitelist row, reads the email text shown in that row and asks
 * EditWhitelistFragment to show its delete dialog for that address.
 */
package com.belvaren.ui.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.belvaren_marlin.R;

class WhitelistItemLongClickListener implements AdapterView.OnItemLongClickListener {
    final EditWhitelistFragment owner;

    WhitelistItemLongClickListener(EditWhitelistFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        TextView emailTextView = (TextView) view.findViewById(R.id.txt_item_whitelist_email);
        String inputString = emailTextView.getText().toString();
        this.owner.showDeleteDialog(inputString);
        // Returning true consumes the long press, so no ordinary item click is delivered after it.
        return true;
    }
}
