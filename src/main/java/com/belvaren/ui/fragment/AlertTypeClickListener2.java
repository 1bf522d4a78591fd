/*
 * Handles taps on alert-type rows. An unlocked type opens the options dialog for the type stored
 * in the row's tag, and a locked type only shows a short toast.
 */
package com.belvaren.ui.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.belvaren_marlin.R;

class AlertTypeClickListener2 implements AdapterView.OnItemClickListener {

    final AlertManageTypesFragment fragment;

    AlertTypeClickListener2(AlertManageTypesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // A type counts as locked when the row's lock icon is visible, so this depends on whatever
        // binds the row setting that icon.
        boolean typeIsLocked = view.findViewById(R.id.alert_manage_type_locked).getVisibility() == View.VISIBLE;

        if (!typeIsLocked) {
            // The tag must hold an Integer; a missing tag makes the unboxing throw.
            int type = (int) view.getTag();
            AlertTypeOptionsDialog.showOptions(fragment.getFragmentManager(), type);
        } else {
            Toast.makeText(
                    fragment.getActivity(),
                    fragment.getString(R.string.alert_text_cannot_edit_locked_alert_types),
                    Toast.LENGTH_SHORT
            ).show();
        }
    }
}
