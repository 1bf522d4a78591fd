/*
 * Shows which zones an alert concerns. The mode and zone names travel in the arguments and
 * onCreate reads them back. onCreateDialog then sets a title per mode and lists one zone per line,
 * with an OK button. ZoneAlertMode is itself Parcelable so it can be put in the arguments Bundle,
 * and ZoneAlertModeCreator rebuilds it.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.belvaren_marlin.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ZoneAlertDialogFragment extends DialogFragment {
    public static enum ZoneAlertMode implements Parcelable {
        /**
         * toString returns these strings, but parcelling uses the constant names, so renaming a
         * constant changes what is written.
         */
        ENTER_POLYGON("enter_polygon"), EXIT_POLYGON("exit_polygon"), CROSS_LINE("cross_polygon");

        private String value;
        private ZoneAlertMode(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override public void writeToParcel(Parcel dest, int flags) {
            // Writes name(), which the creator reads back with valueOf.
            dest.writeString(name());
        }

        public static final Creator<ZoneAlertMode> CREATOR = new ZoneAlertModeCreator();
    }

    /**
     * Starts empty, so a fragment without arguments shows an empty message instead of failing.
     */
    private List<String> zones = new ArrayList<String>();
    private ZoneAlertDialogFragment.ZoneAlertMode mode;


    public static ZoneAlertDialogFragment newInstance(ZoneAlertDialogFragment.ZoneAlertMode mode, List<String> zones) {
        ZoneAlertDialogFragment fragment = new ZoneAlertDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("mode", mode);
        args.putStringArrayList("zonesMessage", new ArrayList<String>(zones)); // Cheat, as zones is declared as a List<String>
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mode stays null and the dialog gets no title.
        if (getArguments() != null) {
            mode = getArguments().getParcelable("mode");
            zones = getArguments().getStringArrayList("zonesMessage");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A null mode matches no branch.
        if (mode == ZoneAlertDialogFragment.ZoneAlertMode.ENTER_POLYGON) {
            builder.setTitle(R.string.entered_zones);

        } else if (mode == ZoneAlertDialogFragment.ZoneAlertMode.EXIT_POLYGON) {
            builder.setTitle(R.string.exited_zones);

        } else if (mode == ZoneAlertDialogFragment.ZoneAlertMode.CROSS_LINE) {
            builder.setTitle(R.string.crossing_line);
        }

        StringBuilder zoneText = new StringBuilder();
        Iterator<String> i = zones.iterator();

        // Each zone ends in a newline; for example, ["A", "B"] gives "A\nB\n".
        while(i.hasNext()){
            String current = i.next();
            zoneText.append(current);
            zoneText.append("\n");
        }
        builder.setMessage(zoneText.toString());

        builder.setPositiveButton(R.string.ok_cammelcase, null);

        return builder.create();
    }
}
