/*
 * On each spinner selection, copies the text of the key TextView into the fragment's pinIconKey
 * field.
 */
package com.belvaren.ui.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.belvaren_marlin.R;

class PinIconSelectedListener implements AdapterView.OnItemSelectedListener
{
    final EditPinDialogFragment fragment;

    PinIconSelectedListener(EditPinDialogFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // The view is searched in the whole spinner, not only the selected row. When none is found
        // the previous key stays unchanged.
        TextView textView = (TextView) parent.findViewById(R.id.pinDialog_textView_key_value);

        if (textView != null)
        {
            fragment.pinIconKey = textView.getText().toString();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }
}
