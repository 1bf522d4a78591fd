/*
 * Dialog for editing a map pin. newInstance packs the pin's location, title, description, id, list
 * position, icon key and new-pin flag into arguments, onCreate copies them into fields, and
 * onCreateDialog builds the view from those fields. The email, save and delete listeners get this
 * fragment and the host activity cast to OnPinEditListener, so the host must implement that
 * interface. Coordinates are formatted with the user's location mode before they are shown and
 * before they reach the email listener. Because everything lives in the arguments, a recreated
 * fragment rebuilds the same dialog.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.belvaren.map.util.MapConstants;
import com.belvaren.settings.UserSettings;
import com.belvaren.util.FormatUtils;
import com.belvaren.map.adapter.IconAdapter;
import com.belvaren_marlin.R;

import org.osmdroid.util.GeoPoint;

/**
 * {@link DialogFragment} subclass. Asks for a pin name and save it.
 * Displays matching coordinates and allows deleting of the pin.
 */
public class EditPinDialogFragment extends DialogFragment {
    /**
     * Read from the arguments and cleared after the first dialog build, so the new-pin focus step
     * runs once, even across recreation.
     */
    private boolean isNewPin;
    long pinId;
    int positionInAdapter;
    GeoPoint pinLocation;
    String pinTitle;
    String pinDescription;
    /**
     * Expected to be one of MapConstants.PIN_ICON_KEYS so the spinner can preselect it.
     */
    String pinIconKey;

    public GeoPoint getPinLocation() {
        return pinLocation;
    }

    /**
     * Interface for communication back from this fragment
     */
    public interface OnPinEditListener {
        void onPinSaved(GeoPoint location, String title, String description, long pinId, int positionInAdapter,
                        String pinIconKey);

        void onPinDeleted(GeoPoint location, long pinId, int positionInAdapter);
    }

    /**
     * Each value goes under a fixed key that onCreate reads back; the new-pin flag is stored as a
     * byte, 1 for true and 0 for false.
     */
    public static EditPinDialogFragment newInstance(GeoPoint pinLocation, String pinTitle, String pinDescription,
                                                    long pinId, int positionInAdapter, String pinIconKey, boolean newPin) {
        EditPinDialogFragment fragment = new EditPinDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        args.putParcelable("mPinLocation", pinLocation);
        args.putString("mPinTitle", pinTitle);
        args.putString("mPinDescription", pinDescription);
        args.putLong("mPinId", pinId);
        args.putInt("positionInAdapter", positionInAdapter);
        args.putString("mPinIconKey", pinIconKey);
        args.putByte("isNewPin", (byte) (newPin ? 1 : 0));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // newInstance must be used, since onCreateDialog reads pinLocation without a null check.
        if (getArguments() != null) {
            pinLocation = getArguments().getParcelable("mPinLocation");
            pinTitle = getArguments().getString("mPinTitle");
            pinDescription = getArguments().getString("mPinDescription");
            pinId = getArguments().getLong("mPinId");
            positionInAdapter = getArguments().getInt("positionInAdapter");
            pinIconKey = getArguments().getString("mPinIconKey");
            isNewPin = getArguments().getByte("isNewPin") == 1;
        }
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        // A host that does not implement OnPinEditListener makes this cast throw
        // ClassCastException.
        OnPinEditListener ale = (OnPinEditListener) getActivity(); // activity implementing interfaces in the fragment

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Both coordinates are formatted from their decimal string with this mode, latitude by
        // formatCoordinate and longitude by the south/west variant.
        int coordinateFormat = UserSettings.getInstance(getActivity()).getLocationMode();

        String latTrimmed = FormatUtils.formatCoordinate(String.valueOf(pinLocation.getLatitude()), coordinateFormat);
        String lngTrimmed = FormatUtils.formatCoordinateSouthWest(String.valueOf(pinLocation.getLongitude()),
                coordinateFormat);

        final View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_pin, null);
        builder.setView(rootView);

        final Spinner spinner = (Spinner) rootView.findViewById(R.id.iconSpinner);
        IconAdapter iconAdapter = new IconAdapter(MapConstants.PIN_ICON_KEYS, getContext());
        spinner.setAdapter(iconAdapter);
        // indexOf gives -1 for a key not in PIN_ICON_KEYS, e.g. a null key, and that -1 is what
        // setSelection receives.
        spinner.setSelection(MapConstants.PIN_ICON_KEYS.indexOf(pinIconKey));

        spinner.setOnItemSelectedListener(new PinIconSelectedListener(this));

        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.main_element);

        // For a new pin, the layout becomes focusable and PinFocusRunnable is posted so it runs
        // after layout. The flag is then cleared in both the field and the arguments, so a rebuilt
        // dialog skips this step.
        if (isNewPin) {
            layout.setFocusable(true);
            layout.setFocusableInTouchMode(true);
            rootView.post(new PinFocusRunnable(this, spinner));
            isNewPin = false;
            getArguments().putByte("isNewPin", (byte) 0);
        }

        // send email BUTTON
        builder.setNeutralButton(R.string.pin_send_email,
                new PinEmailClickListener(this, rootView, latTrimmed, lngTrimmed, ale));

        // save BUTTON
        builder.setPositiveButton(R.string.pin_save, new PinDialogConfirmListener(this, rootView, ale));

        // delete Button
        builder.setNegativeButton(R.string.pin_delete, new ConfirmClickListener(this, ale));

        EditText title = (EditText) rootView.findViewById(R.id.pinDialog_editTextTitle);
        EditText description = (EditText) rootView.findViewById(R.id.pinDialog_editTextDescription);

        // A null title or description leaves that field as inflated from the layout.
        if (pinTitle != null) {
            title.setText(pinTitle);
        }
        if (pinDescription != null) {
            description.setText(pinDescription);
        }

        TextView lat = (TextView) rootView.findViewById(R.id.pinDialog_textView_latitude);
        TextView latvalue = (TextView) rootView.findViewById(R.id.pinDialog_textView_latitude_defined);
        TextView lng = (TextView) rootView.findViewById(R.id.pinDialog_textView_longitude);
        TextView lngvalue = (TextView) rootView.findViewById(R.id.pinDialog_textView_longitude_defined);

        lat.setText(getString(R.string.latitude));
        latvalue.setText(latTrimmed);
        lng.setText(getString(R.string.longitude));
        lngvalue.setText(lngTrimmed);

        // Attached after both text fields are filled, and given them and the root view for use
        // when the spinner is touched.
        spinner.setOnTouchListener(new TouchKeyboardDismissListener(this, title, description, rootView, spinner));
        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        // The window exists once create has run; gravity anchors the dialog to the bottom of the
        // screen.
        window.setGravity(Gravity.BOTTOM);
        return dialog;
    }

    /**
     * Nothing extra is saved here; the pin data survives in the arguments Bundle, which the
     * fragment framework restores.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Changes only the field; the mPinId argument that onCreate reads is left as it was.
     */
    public void setPinId(long id) {
        pinId = id;
    }
}
