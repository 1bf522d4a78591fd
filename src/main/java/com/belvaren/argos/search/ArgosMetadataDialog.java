/*
 * Shows a bottom-aligned dialog with the details of one ARGOS location pin: transmitter id,
 * location class, formatted latitude and longitude, and the date and time of its timestamp.
 * newInstance packs the location and transmitter into the fragment arguments, onCreate unpacks
 * them and onCreateDialog fills the layout from them. The fragment therefore has to be created
 * through newInstance before it is shown.
 */
package com.belvaren.argos.search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.belvaren.argos.model.ArgosLocation;
import com.belvaren.argos.model.ArgosTransmitter;
import com.belvaren.settings.UserSettings;
import com.belvaren.util.FormatUtils;
import com.belvaren_marlin.R;

public class ArgosMetadataDialog extends DialogFragment
{

    private static final String LOCATION_KEY = "KEY_ARGOS_LOCATION";
    private static final String TRANSMITTER_KEY = "KEY_ARGOS_TRANSMITTER";
    /**
     * Stays null until onCreate reads the arguments; onCreateDialog dereferences both fields
     * without checks.
     */
    private ArgosLocation location;
    private ArgosTransmitter transmitter;


    public static ArgosMetadataDialog newInstance(@NonNull ArgosLocation location, @NonNull ArgosTransmitter transmitter)
    {
        ArgosMetadataDialog fragment = new ArgosMetadataDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        args.putParcelable(LOCATION_KEY, location);
        args.putParcelable(TRANSMITTER_KEY, transmitter);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(getArguments() != null)
        {
            location = getArguments().getParcelable(LOCATION_KEY);
            transmitter = getArguments().getParcelable(TRANSMITTER_KEY);
        }
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Both coordinates use the user's location mode: latitude goes through formatCoordinate
        // and longitude through formatCoordinateSouthWest, each taking the value as a string.
        int locationMode = UserSettings.getInstance(getActivity()).getLocationMode();
        String lat = getString(R.string.argos_search_metadata_latitude, FormatUtils.formatCoordinate(
                String.valueOf(location.getLatitude()),
                locationMode));
        String lng = getString(R.string.argos_search_metadata_longitude, FormatUtils.formatCoordinateSouthWest(
                String.valueOf(location.getLongitude()),
                locationMode));

        View view = inflater.inflate(R.layout.dialog_argos_pin_metadata, null);

        builder.setView(view);

        // With a null listener, the button only dismisses the dialog.
        builder.setPositiveButton(R.string.dismiss, null);

        TextView tv = view.findViewById(R.id.dialog_argos_metadata_transmitter_id);
        tv.setText(String.format(getString(R.string.argos_search_metadata_transmitter_id), transmitter.getTransmitterId()));

        tv = view.findViewById(R.id.dialog_argos_metadata_class);
        // The location's name is the value shown in the class row.
        tv.setText(String.format(getString(R.string.argos_search_metadata_location_class), location.getName()));

        tv = view.findViewById(R.id.dialog_argos_metadata_latitude);
        tv.setText(lat);

        tv = view.findViewById(R.id.dialog_argos_metadata_longitude);
        tv.setText(lng);

        tv = view.findViewById(R.id.dialog_argos_metadata_date);
        // The date uses the activity's date format, and the time below comes from the same
        // timestamp, so the location must carry a non-null timestamp.
        tv.setText(String.format(getString(R.string.argos_search_metadata_date), FormatUtils.formatDate(FormatUtils.getDateFormat(getActivity()), location.getTimestamp().getTime())));

        tv = view.findViewById(R.id.dialog_argos_metadata_time);
        tv.setText(String.format(getString(R.string.argos_search_metadata_time), FormatUtils.formatTime(location.getTimestamp(), true)));

        final AlertDialog dialog = builder.create();

        Window window = dialog.getWindow();
        // Gravity is applied only when the dialog has a window, which places the dialog at the
        // bottom of the screen.
        if(window != null) window.setGravity(Gravity.BOTTOM);
        return dialog;
    }
}
