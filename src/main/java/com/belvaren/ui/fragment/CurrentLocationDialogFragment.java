/*
 * Shows a dialog anchored to the bottom of the screen that describes one Location and offers to
 * email that description. The location travels in the argument bundle and is read back in
 * onCreate. In onCreateDialog it is turned into text by MapFileUtils.describeLocation. That same
 * text is both displayed and handed to EmailLocationClickListener, so the mail body matches what
 * the user saw.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.belvaren.map.util.MapFileUtils;
import com.belvaren_marlin.R;

public class CurrentLocationDialogFragment extends DialogFragment {

    private static final String ARG_CURRENT_LOCATION = "CURRENT_LOCATION";

    private Location location;

    public static CurrentLocationDialogFragment newInstance(Location point) {
        CurrentLocationDialogFragment fragment = new CurrentLocationDialogFragment();
        Bundle args = new Bundle();
        // The bundle is attached before it is filled; this works because the fragment holds the
        // same Bundle object, so the later put is seen by getArguments.
        fragment.setArguments(args);
        args.putParcelable(ARG_CURRENT_LOCATION, point);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // The literal key matches ARG_CURRENT_LOCATION; without arguments, location stays
            // null.
            location = getArguments().getParcelable("CURRENT_LOCATION");
        }
    }

    /**
     * This dialog display's a pins current location info and allows the user to send that location
     * information by email.
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String locationInfo = MapFileUtils.describeLocation(getActivity(), location);
        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_current_location_pin, null);
        builder.setView(layout);
        TextView textView = (TextView) layout.findViewById(R.id.pinDialog_textView_current_pin_meta_data);
        textView.setText(locationInfo);
        builder.setPositiveButton(R.string.pin_send_email, new EmailLocationClickListener(this, locationInfo));
        builder.setNegativeButton(getActivity().getString(android.R.string.cancel), new LocationDialogCancelListener(this));
        return builder.create();
    }

    @Override
    public void onStart() {
        // Runs after onCreateDialog, so getDialog returns a dialog whose window can be moved to
        // the bottom.
        super.onStart();
        // Set properties of the window within the dialog frame
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
    }
}
