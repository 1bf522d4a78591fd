package com.belvaren.ui.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.belvaren_marlin.R;

/**
 * Toggles the selection of a contact when its list item is clicked.
 *
 */
class AlertTypeClickListener implements AdapterView.OnItemClickListener {
    final ChooseContactsFragment owner;

    AlertTypeClickListener(ChooseContactsFragment owner) {
        this.owner = owner;
    }

    /**
     * The row tag is the key into owner.selectedContacts. 0 means unselected and anything else
     * means selected. The tag is cast to Integer, so every row needs an Integer tag.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Toggle the check box value and set image accordingly
        if (owner.selectedContacts.get(view.getTag()) == 0) {
            ((ImageView)view.findViewById(R.id.alert_type_imageView)).setImageResource(R.drawable.btn_box_blue_on);
            owner.selectedContacts.put((Integer)view.getTag(), 1);
        } else {
            ((ImageView)view.findViewById(R.id.alert_type_imageView)).setImageResource(R.drawable.btn_box_blue_off);
            owner.selectedContacts.put((Integer)view.getTag(), 0);
        }

        // Change the data set for the listView
        owner.contactsAdapter.notifyDataSetChanged();
    }
}
