/*
 * Applies a counter rename from a dialog. It reads the typed name and passes it, with the tag of
 * the row's parent, to CounterActivity. It then shows the name centred in that parent's text view.
 */
package com.belvaren.ui;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belvaren_marlin.R;

class CounterRenameClickListener implements DialogInterface.OnClickListener {
    final CounterActivity activity;
    final EditText input;
    final View row;

    CounterRenameClickListener(CounterActivity activity,
                               EditText input,
                               View row) {
        this.activity = activity;
        this.input = input;
        this.row = row;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final String value = input.getText().toString();
        // The parent view holds both the tag that identifies the counter and the text view to
        // update, so row must already be attached to it. An empty name is passed on unchanged.
        View rowHolder = (View) row.getParent();
        activity.renameCounter(value, rowHolder.getTag());
        TextView textView = rowHolder.findViewById(R.id.textView);
        textView.setText(value);
        textView.setGravity(Gravity.CENTER);
    }
}
