/*
 * Shows a cancelable dialog with the last saved GPS date, time, latitude, longitude, speed over
 * ground and course over ground. newInstance reads the six values from AppPreferences once and
 * stores them as fragment arguments. onCreate copies them into fields, and onCreateDialog writes
 * each one into its own text view. The fragment manager keeps the arguments, so a recreated dialog
 * shows the same snapshot instead of reading the preferences again.
 */
package com.belvaren.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.belvaren.datacounter.AppPreferences;
import com.belvaren_marlin.R;

public class BeaconInfoDialogFragment extends DialogFragment {


	String gpsDate;
	String gpsTime;
	String lat;
	String lon;
	String sog;
	String cog;

	private static final String KEY_GPS_DATE = "ARG_GPSDATE";
	private static final String KEY_GPS_TIME = "ARG_GPSTIME";
	private static final String KEY_SOG = "ARG_SOG";
	private static final String KEY_COG = "ARG_COG";
	private static final String KEY_LAT = "ARG_LAT";
	private static final String KEY_LON = "ARG_LON";

    public static final String TAG = "BEACON_INFO_FRAGMENT_TAG";

   /**
    * The public no-argument constructor lets the framework recreate the fragment; the displayed
    * values arrive only through the arguments set in newInstance.
    */
   public BeaconInfoDialogFragment() {

   }

	/**
	 * Creates the dialog with the beacon position values stored in the preferences
	 */
	public static BeaconInfoDialogFragment newInstance(Context context) {

		BeaconInfoDialogFragment fragment = new BeaconInfoDialogFragment();

		AppPreferences preferences = new AppPreferences(context.getApplicationContext());

        Bundle args = new Bundle();

        // Passed as the fallback value to each preference lookup below.
        final String DEFAULT = context.getString(R.string.not_available_long);

        args.putString(KEY_GPS_DATE, preferences.getGpsDate(DEFAULT));
        args.putString(KEY_GPS_TIME, preferences.getGpsTime(DEFAULT));
        args.putString(KEY_SOG, preferences.getSpeedOverGround(DEFAULT));
        args.putString(KEY_COG, preferences.getCourseOverGround(DEFAULT));
        args.putString(KEY_LON, preferences.getLongitude(DEFAULT));
        args.putString(KEY_LAT, preferences.getLatitude(DEFAULT));


		fragment.setArguments(args);

		return fragment;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Without arguments, such as when the fragment was not built through newInstance, all six
        // fields stay null.
        if (args != null) {
            gpsDate = args.getString(KEY_GPS_DATE);
            gpsTime = args.getString(KEY_GPS_TIME);
            lat = args.getString(KEY_LAT);
            lon = args.getString(KEY_LON);
            sog = args.getString(KEY_SOG);
            cog = args.getString(KEY_COG);
        }

    }

    @Override
    public @androidx.annotation.NonNull Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflated with no parent because the AlertDialog supplies the container once setView is
        // called.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_marlin_beacon_info, null, false);

        View v  = view.findViewById(R.id.txt_home_gpsDate);
		((TextView)v).setText(gpsDate);

        v = view.findViewById(R.id.txt_home_gpsTime);
		((TextView)v).setText(gpsTime);

        v = view.findViewById(R.id.txt_home_lat);
        ((TextView)v).setText(lat);

        v = view.findViewById(R.id.txt_home_long);
        ((TextView)v).setText(lon);

        v = view.findViewById(R.id.txt_home_sog);
        ((TextView)v).setText(sog);

        v = view.findViewById(R.id.txt_home_cog);
        ((TextView)v).setText(cog);

        // Built with the AppCompat builder and marked cancelable, so the back key closes the
        // dialog.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        builder.setView(view)
                .setCancelable(true);
        Dialog dialog = builder.create();
        return dialog;
    }
}
