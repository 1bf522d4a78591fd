/*
 * Wraps LocationManager so that each location query first goes through a permission check by
 * PermissionHelper. A refusal sets gpsBlocked, and later calls then return without asking again
 * until the permission is held or onPermissionGranted clears the flag. removeUpdates skips the
 * check, and stop detaches the permission helper.
 */
package com.belvaren.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import androidx.annotation.NonNull;

import java.util.List;

import com.belvaren.permission.PermissionHelper;

public class LocationHelper implements PermissionHelper.PermissionListener {
    private final Context context;
    private final LocationManager locationManager;
    private final PermissionHelper gpsStatus;
    /**
     * Set when a permission request reports failure; cleared by onPermissionGranted.
     */
    private boolean gpsBlocked;

    public LocationHelper(@NonNull final Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.gpsStatus = new PermissionHelper(context);
    }

    /**
     * After one refusal, no further permission requests are made until the location permission is
     * held: the grant comes back to the screen's own PermissionHelper, not to this helper's.
     */
    private boolean isLocationAvailable() {
        // While blocked, this returns false without prompting, unless the permission has been
        // granted some other way.
        if (gpsBlocked && !PermissionHelper.hasLocationPermissions(context)) {
            return false;
        }
        // A false result from the request is treated as a refusal and blocks later requests.
        if (!this.gpsStatus.requestLocationPermissions()) {
            this.gpsBlocked = true;
            return false;
        }
        return true;
    }

    @SuppressLint("MissingPermission")
    public void requestUpdates(final String provider, final long minTime, final float minDistance, final LocationListener listener) {
        if (isLocationAvailable()) {
            // If location is unavailable, no updates are registered and the listener is never
            // called.
            locationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
        }
    }

    @Override
    public void onOverlayPermissionNeeded() {
    }

    @Override
    public void onPermissionGranted(@NonNull final List<String> grantedPermissions) {
        // Clearing the flag lets the next query ask for permission again.
        gpsBlocked = false;
    }

    @Override
    public void onPermissionExplanationNeeded(@NonNull final List<String> permissionsNeeded) {
    }

    @Override
    public void onPermissionDenied(@NonNull final List<String> deniedPermissions) {
        // No functionality when denied
    }

    @Override
    public void onPermissionPermanentlyDenied(@NonNull final List<String> deniedPermissions) {
        // No functionality when permanently denied
    }

    @SuppressLint("MissingPermission")
    public Location getLastLocation(final String provider) {
        if (isLocationAvailable()) {
            // The permission check has already run in isLocationAvailable, which is why the lint
            // warning is suppressed. Without permission the method returns null.
            return locationManager.getLastKnownLocation(provider);
        }
        return null;
    }

    public boolean isProviderEnabled(final String provider) {
        // Without permission, the provider is reported as disabled without asking LocationManager.
        return isLocationAvailable() && locationManager.isProviderEnabled(provider);
    }

    public void removeUpdates(final LocationListener listener) {
        // There is no permission check here, so updates can be removed at any time.
        locationManager.removeUpdates(listener);
    }

    public void stop() {
        this.gpsStatus.detach();
    }
}
