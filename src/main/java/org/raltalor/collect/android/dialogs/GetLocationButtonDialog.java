/*
 * Shows a dialog that looks for the device's current position and lets the user hand it to the
 * form. onStart finds which of the GPS and network providers are enabled and shows the dialog. It
 * then either replays a saved fix or starts location updates and a 30-second timeout. Each update
 * reaches onLocationChanged, which fills in latitude, longitude and accuracy and enables the
 * confirm button. onStop and onDestroy unregister the listener. The timeout closes the dialog if
 * no fix arrived, but only while closing is still allowed.
 */
package org.raltalor.collect.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.text.ParseException;
import java.util.List;

import org.raltalor.collect.android.R;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.utilities.GeoUtils;

public class GetLocationButtonDialog extends DialogFragment implements LocationListener {

    public static final String LOG_TAG = GetLocationButtonDialog.class.getSimpleName();
    public static final String DIALOG_TAG = "DIALOG_TAG";

    /**
     * Argument key for choosing degrees-and-decimal-minutes output over
     * degrees-and-decimal-seconds output; onCreateDialog reads it with a default of true.
     */
    public static final String KEY_IS_DECIMAL_MINUTES = "KEY_IS_DECIMAL_MINUTES";
    /**
     * Saved-state key under which the last Location is parcelled, so a recreated dialog can show
     * it again without a new search.
     */
    public static final String KEY_GET_LOCATION = "KEY_GET_LOCATION";
    private LinearLayout mProgressLayout;
    private LinearLayout mCoordinatesLayout;
    private TextView mCoordinatesLatValues;
    private TextView mCoordinatesLongValues;
    private TextView mCoordinatesAccuracyValue;
    private Button mPositiveButton;
    private LocationManager mLocationManager;
    private Location mLocation;
    /**
     * Set to true in onCreateDialog and to false in onSaveInstanceState. The timeout checks it
     * before calling dismiss(), which commits a fragment transaction and would fail after state
     * has been saved.
     */
    private boolean mAllowFragmentCommit;
    /**
     * Both provider flags are set in onStart and never cleared. They decide which providers
     * requestLocationUpdates registers with.
     */
    private boolean mGPSOn;
    private boolean mNetworkOn;
    private TimeoutTask mTimeoutTask;
    private boolean mIsDecimalMinutes;

    /**
     * Any accuracy up to Double.MAX_VALUE passes the check in onLocationChanged, so every reported
     * fix is accepted.
     */
    private static final double LOCATION_ACCURACY = Double.MAX_VALUE;
    /**
     * Becomes true on the first accepted fix. The timeout reads it to decide whether to give up,
     * and onStart reads it to decide whether to resume updates.
     */
    private boolean mLocationFound = false;

    public GetLocationButtonDialog() {

    }

    /**
     * The flag travels in the arguments Bundle, so it is still there when the framework recreates
     * the fragment.
     */
    public static GetLocationButtonDialog newInstance(boolean isDecimalMinutes) {
        Bundle args = new Bundle();
        args.putBoolean(KEY_IS_DECIMAL_MINUTES, isDecimalMinutes);
        GetLocationButtonDialog fragment = new GetLocationButtonDialog();
        fragment.setArguments(args);
        return fragment;
    }

    private void setCoordinatesVisibility(boolean value) {
        if (value) {
            mCoordinatesLayout.setVisibility(View.VISIBLE);
            mProgressLayout.setVisibility(View.GONE);

        } else {
            mCoordinatesLayout.setVisibility(View.GONE);
            mProgressLayout.setVisibility(View.VISIBLE);

        }
    }

    private void setPositiveButtonStatus(boolean status) {
        mPositiveButton.setEnabled(status);
    }

    /**
     * Called from onStart after super.onStart() has shown the dialog, because the AlertDialog's
     * buttons and views are only available by then. A saved location is replayed through
     * onLocationChanged. With no saved location, the progress view is shown, the confirm button is
     * disabled, and both updates and the timeout start.
     */
    private void setUpUIAndLocationSearching(@NonNull Dialog dialog) {

        mPositiveButton = ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE);
        mProgressLayout = (LinearLayout) dialog.findViewById(R.id.search_location_layout);
        mCoordinatesLayout = (LinearLayout) dialog.findViewById(R.id.coordinates_linear_layout);
        mCoordinatesLatValues = (TextView) dialog.findViewById(R.id.coordinates_latitude_value);
        mCoordinatesLongValues = (TextView) dialog.findViewById(R.id.coordinates_longitude_value);
        mCoordinatesAccuracyValue = (TextView) dialog.findViewById(R.id.coordinates_accuracy_value);

        if (mLocation != null) {
            onLocationChanged(mLocation);
        } else {
            setPositiveButtonStatus(false);
            setCoordinatesVisibility(false);

            requestLocationUpdates();

            mTimeoutTask = new TimeoutTask();
            mTimeoutTask.execute();
        }
    }

    /**
     * A minimum time and distance of 0 ask for every update the provider produces.
     */
    private void requestLocationUpdates() {
        if (mGPSOn) {
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 0, 0, this);
        }

        if (mNetworkOn) {
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 0, 0, this);
        }
    }

    /**
     * Fills the three text views from mLocation. A ParseException from either format leaves the
     * error string in both coordinate views, and the accuracy is still written.
     */
    private void supplyLocationData() {
        if (mLocation == null) {
            return;
        }
        double lat = mLocation.getLatitude();
        double lon = mLocation.getLongitude();

        try {
            if (mIsDecimalMinutes) {
                mCoordinatesLatValues.setText(GeoUtils
                        .convertLocationDataToDecimalMinString(lat, true));
                mCoordinatesLongValues.setText(GeoUtils
                        .convertLocationDataToDecimalMinString(lon, false));
            } else {
                mCoordinatesLatValues.setText(GeoUtils.convertLocationDataToDecimalSecString(lat,
                        true));
                mCoordinatesLongValues.setText(GeoUtils.convertLocationDataToDecimalSecString(lon,
                        false));
            }
        } catch (ParseException e) {
            Log.e(LOG_TAG, "Error while parsing coordinates : " + e.toString());
            mCoordinatesLatValues.setText(R.string.get_location_dialog_error);
            mCoordinatesLongValues.setText(R.string.get_location_dialog_error);
        }
        // getString needs an attached fragment, so the accuracy line is only written while the
        // fragment is added.
        if (isAdded()) {
            mCoordinatesAccuracyValue.setText(String.format(
                    getString(R.string.accuracy_value), mLocation.getAccuracy()));
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        if (bundle != null) {
            // When arguments exist but lack the key, the format defaults to decimal minutes. With
            // no arguments at all, the field stays false.
            mIsDecimalMinutes = bundle.getBoolean(KEY_IS_DECIMAL_MINUTES, true);
        }
        if (savedInstanceState != null) {
            // Get Location
            mLocation = savedInstanceState.getParcelable(KEY_GET_LOCATION);
        }
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_get_current_location, null, false);
        mAllowFragmentCommit = true;

        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.get_current_location))
                .setView(view)
                .setPositiveButton(getString(R.string.set_location),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The fix reaches the form only if the host is a
                                // FormEntryActivity. The dialog closes either way, and mLocation
                                // may still be null if no fix arrived.
                                FragmentActivity activity = getActivity();
                                if (activity != null && activity instanceof FormEntryActivity) {
                                    ((FormEntryActivity) activity).onLocationFound(mLocation);
                                }
                                dismiss();
                            }
                        })
                .setNegativeButton(getActivity().getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters this listener from every provider, since the LocationManager would otherwise
        // keep calling a destroyed fragment.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this); // Remove location listener
        }
        // Cancelling with interruption wakes the sleeping task. A cancelled AsyncTask runs
        // onCancelled instead of onPostExecute, so the timeout toast and dismiss never happen.
        if (mTimeoutTask != null && !mTimeoutTask.isCancelled()) {
            mTimeoutTask.cancel(true);
            mTimeoutTask = null;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        mLocation = location;

        // A null location is stored but changes nothing in the view. A non-null fix switches the
        // dialog from the progress view to the coordinates and enables confirming.
        if (mLocation != null && mLocation.getAccuracy() <= LOCATION_ACCURACY) {
            mLocationFound = true;
            supplyLocationData();
            setPositiveButtonStatus(true);
            setCoordinatesVisibility(true);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mAllowFragmentCommit = false;
        // The fix is saved even if it is null, and onCreateDialog restores it from the same key.
        outState.putParcelable(KEY_GET_LOCATION, mLocation);
    }

    @Override
    public void onStart() {
        super.onStart();
        mLocationManager = (LocationManager) getActivity().getSystemService(
                Context.LOCATION_SERVICE);
        // getProviders(true) returns only enabled providers, so a provider that is present but
        // switched off leaves its flag false.
        List<String> providers = mLocationManager.getProviders(true);
        for (String provider : providers) {
            if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                mGPSOn = true;
            }
            if (provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
                mNetworkOn = true;
            }
        }
        // With neither provider enabled, the user is told and the dialog is dismissed.
        if (!mGPSOn && !mNetworkOn) {
            Toast.makeText(getActivity(), getString(R.string.provider_disabled_error),
                    Toast.LENGTH_SHORT).show();
            dismiss();
        }

        if (getDialog() != null) {
            // A fix found before onStop() is only replayed, so the updates onStop() removed are
            // requested again to keep refining it.
            boolean fixFoundBeforeStop = mLocationFound;
            setUpUIAndLocationSearching(getDialog());
            if (fixFoundBeforeStop) {
                requestLocationUpdates();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Updates stop while the dialog is not visible. onStart registers them again.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Gives up after 30 seconds: the sleep runs on a background thread and onPostExecute runs on
     * the main thread. Only a live fragment with no fix found shows the toast.
     */
    private class TimeoutTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                // Do nothing
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded()) {
                if (!mLocationFound) {
                    Toast.makeText(getActivity(), getActivity()
                            .getString(R.string.searching_location_can_only_be_collected_outside),
                            Toast.LENGTH_LONG)
                            .show();
                    // The toast is shown even when closing is not allowed, and the dialog then
                    // stays open.
                    if (mAllowFragmentCommit) {
                        dismiss();
                    }
                }
            }
        }
    }

}
