/*
 * Builds a location record from numeric coordinates, a timestamp and a modem type, storing them in
 * fields inherited from IridiumRecord.
 */
package app.iridium.location;

import app.iridium.model.ModemType;
import app.iridium.model.impl.IridiumRecord;

import java.util.Date;

public class LocationFix extends IridiumRecord {
    private static final String LOG_TAG = "LocationFix";


    public LocationFix(double lat, double lon, Date stamp, ModemType modemType) {
        this.type = modemType;
        // Coordinates are kept as text, so 12.5 becomes "12.5".
        this.latitude = String.valueOf(lat);
        this.longitude = String.valueOf(lon);
        this.time = stamp;
    }

    public LocationFix() {

    }



}
