/*
 * Opens EditWhitelistFragment's edit dialog for a tapped whitelist row, prefilled with the email
 * address read from the row's TextView rather than from the adapter's data, and passes null as the
 * second argument.
 */
package com.belvaren.ui.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.belvaren_marlin.R;

class WhitelistItemClickListener implements AdapterView.OnItemClickListener {
    final EditWhitelistFragment owner;

    WhitelistItemClickListener(EditWhitelistFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TextView emailTextView = (TextView) view.findViewById(R.id.txt_item_whitelist_email);
        this.owner.showEditDialog(emailTextView.getText().toString(), null);
    }
}
