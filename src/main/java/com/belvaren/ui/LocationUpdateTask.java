/*
 * Runnable that applies one location fix to HomeActivity's views, so it has to run on the main
 * thread. It does nothing unless valid is true. Otherwise it sets the date and time text and
 * records the transaction id in the static HomeActivity.lastTransactionId. Valid coordinates hide
 * the warning and fill in position, speed, bearing and GPS status, then save the GPS fields.
 * Invalid coordinates either switch the beacon type to LEO or show a warning, depending on
 * InputValidator.isValidNumericId.
 */
package com.belvaren.ui;

import android.location.Location;

import com.belvaren.log.AppLogger;
import com.belvaren.util.FormatUtils;
import com.belvaren.util.InputValidator;
import com.belvaren_marlin.R;

import app.iridium.model.ModemType;

class LocationUpdateTask implements Runnable {

    /**
     * Every field is final and set once in the constructor, so the task carries a fixed snapshot
     * of one fix.
     */
    final HomeActivity activity;
    final boolean valid;
    final String primaryText;
    final String secondaryText;
    final int transactionId;
    final String rawLatitude;
    final String rawLongitude;
    final float speedOverGround;
    final int courseOverGround;

    LocationUpdateTask(HomeActivity activity,
                       boolean valid,
                       String primaryText,
                       String secondaryText,
                       int transactionId,
                       String rawLatitude,
                       String rawLongitude,
                       float speedOverGround,
                       int courseOverGround) {
        this.activity = activity;
        this.valid = valid;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.transactionId = transactionId;
        this.rawLatitude = rawLatitude;
        this.rawLongitude = rawLongitude;
        this.speedOverGround = speedOverGround;
        this.courseOverGround = courseOverGround;
    }

    @Override
    public void run() {
        if (valid) {

            // A null text leaves the view showing its previous value.
            if (primaryText != null) {
                activity.gpsDateText.setText(primaryText);
            }

            if (secondaryText != null) {
                activity.gpsTimeText.setText(secondaryText);
            }

            // The int id is widened to long for the static field, which is set before the
            // coordinates are checked.
            HomeActivity.lastTransactionId = (long) transactionId;
            AppLogger.debug(HomeActivity.TAG, "Home Activity tid" + String.valueOf(transactionId));

            AppLogger.debug(HomeActivity.TAG, "Home Activity raw lat : " + rawLatitude + ", raw long : " + rawLongitude);

                // Both coordinates must pass. One bad value sends the update to the warning
                // branch.
                if (InputValidator.isValidCoordinate(rawLatitude)
                                &&
                         InputValidator.isValidCoordinate(rawLongitude)) {
                    activity.setWarningVisible(false);
                    AppLogger.debug(HomeActivity.TAG, "Home Activity lat" + Location.convert(Double.parseDouble(rawLatitude), Location.FORMAT_DEGREES));
                    AppLogger.debug(HomeActivity.TAG, "Home Activity long" + Location.convert(Double.parseDouble(rawLongitude), Location.FORMAT_DEGREES));
                    AppLogger.debug(HomeActivity.TAG, "Home Activity sog" + String.valueOf(speedOverGround));
                    AppLogger.debug(HomeActivity.TAG, "Home Activity cog" + String.valueOf(courseOverGround));

                    activity.updateGpsText(rawLatitude, rawLongitude);

                    // The speed info is stored on the activity, and its text is used for display
                    // below.
                    activity.speedInfo = FormatUtils.getSpeedInfo(activity.getApplicationContext(),
                            speedOverGround);
                    String formattedSpeed;
                    String formattedBearing;
                    // Demo mode replaces speed and bearing with fixed text, whatever the fix says.
                    if (!HomeActivity.isDemoMode) {
                        formattedSpeed = "" + activity.speedInfo.text;
                        formattedBearing = FormatUtils.formatBearingDegrees(courseOverGround);
                    } else {
                        //If Demo mode is true display 0 kn and 228 (SW)
                        formattedSpeed = "0 " + activity.getString(R.string.knots);
                        formattedBearing = "228 (SW)";
                    }
                    activity.sogText.setText(formattedSpeed);
                    activity.cogText.setText(formattedBearing);
                    activity.gpsIcon.setImageResource(R.drawable.icn_gps_active);
                    activity.gpsStatusText.setText(activity.getString(R.string.text_home_gpssatellite));

                    //save gps data
                    activity.saveGpsFields();
                } else {
                    AppLogger.warning(HomeActivity.TAG, "Coordinates not coherent - geoLat : " + rawLatitude + " - geoLong : " + rawLongitude);
                        // When isValidNumericId rejects the latitude, the beacon type is changed
                        // to LEO instead of showing a warning. That change only happens when the
                        // client exists and is connected, otherwise nothing visible happens.
                        if(!InputValidator.isValidNumericId(activity, rawLatitude)){

                                AppLogger.info(HomeActivity.TAG, "Beacon type will be changed to LEO");
                                if (activity.cmClient != null && activity.cmClient.isConnected())
                                    activity.cmClient.setBeaconType(ModemType.LEO);

                    } else {
                            AppLogger.warning(HomeActivity.TAG, "Coordinates not coherent - display warning");
                            // Only this branch shows the warning, and the valid-coordinate branch
                            // above hides it again.
                            activity.setWarningVisible(true);
                        }
                }

        }
    }
}
