/*
 * Positive button for CreateNewContactDialogFragment. It collects the owner's emails whose list
 * rows are checked and starts ContactActivity with them under the new_contact_email key, the same
 * extra key ContactCreateFragment reads as its queue. With nothing checked, or on any exception,
 * the dialog is only dismissed.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.SparseBooleanArray;
import android.widget.ListView;

import com.belvaren.ui.ContactActivity;

import java.util.ArrayList;

class CreateNewContactClickListener implements DialogInterface.OnClickListener
{
    final CreateNewContactDialogFragment owner;

    CreateNewContactClickListener(CreateNewContactDialogFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        try {
            AlertDialog alertDialog = (AlertDialog) dialog;
            ListView listView = alertDialog.getListView();
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            ArrayList<String> checkedEmails = new ArrayList<String>();
            // List positions match owner.emails one to one, and positions never checked read as
            // false; for example, checks at 0 and 2 out of three rows give emails 0 and 2.
            for (int i = 0; i < owner.emails.size(); i++) {
                if (checked.get(i)) {
                    checkedEmails.add(owner.emails.get(i));
                }
            }
            if (checkedEmails.size() > 0) {
                Intent intent = new Intent(owner.getActivity(), ContactActivity.class);
                intent.putStringArrayListExtra("new_contact_email", checkedEmails);
                owner.getActivity().startActivity(intent);
            } else {
                dialog.dismiss();
            }
        } catch (Exception e) {
            dialog.dismiss();
        }
    }
}
