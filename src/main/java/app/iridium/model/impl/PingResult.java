/*
 * Extends a ping status with thirteen extra integer readings such as battery, GPS, network and
 * power values, taken from a comma-separated hex string, passed in directly, or restored from a
 * Parcel. The string constructor lets PingStatus parse time, position and flags first, then reads
 * the remaining fields, whose positions move down by one on LEO modems. toString renders the
 * readings as an indented multi-line report, and the Parcel constructor reads values in the exact
 * order writeToParcel writes them.
 */
package app.iridium.model.impl;

import android.os.Parcel;

import app.iridium.model.ModemType;
import app.iridium.model.PingDataSource;

import java.util.Date;

public class PingResult extends PingStatus implements PingDataSource {

    private int batteryHours;
    private int networkStatus;
    private int signalQuality;
    private int minExternalPower;
    private int maxExternalPower;

    private int powerOffCount;
    private int batteryVoltage;
    private int referenceZone;
    private int gpsStatus;
    private int secondaryStatus;
    private int extraW;
    private int extraX;
    private int extraY;

    public int getMinExternalPower() {
        return this.minExternalPower;
    }

    public int getReferenceZone() {
        return this.referenceZone;
    }

    public int getNetworkStatus() {
        return this.networkStatus;
    }

    public int getSecondaryStatus() {
        return this.secondaryStatus;
    }

    public int getBatteryHours() {
        return this.batteryHours;
    }

    public int getGpsStatus() {
        return this.gpsStatus;
    }

    public int getPowerOffCount() {
        return this.powerOffCount;
    }


    public PingResult(String pingString, ModemType type) {
        super(pingString, type);
        // Must run after super, which sets satelliteType, because parsePingString uses it to
        // choose field positions.
        this.parsePingString(pingString);
    }

    public int getBatteryVoltage() {
        return this.batteryVoltage;
    }

    public int getSignalQuality() {
        return this.signalQuality;
    }

    public int getExtraY() {
        return this.extraY;
    }

    public int getMaxExternalPower() {
        return this.maxExternalPower;
    }

    public int getExtraX() {
        return this.extraX;
    }

    public int getExtraW() {
        return this.extraW;
    }

    /**
     * Builds the report by concatenation; tab depth groups readings under External Power and
     * Battery headings.
     */
    public String toString() {
        String message = "Ping Results\n\n";
        message = message + "\tExternal Power\n";
        // Readings are printed as raw integers with the unit text from the format string, so a
        // stored 12 prints as "12 (volts)".
        message = message + String.format("\t\tMin External Power: %d (volts)\n", Integer.valueOf(this.getMinExternalPower()));
        message = message + String.format("\t\tMax External Power: %d (volts)\n", Integer.valueOf(this.getMaxExternalPower()));
        message = message + String.format("\t\tPower Off: %d in the last hour\n", Integer.valueOf(this.getPowerOffCount()));
        message = message + String.format("\tBattery\n");
        message = message + String.format("\t\tOn Battery: %d hours\n", Integer.valueOf(this.getBatteryHours()));
        message = message + String.format("\t\tBattery Voltage: %d (volts)\n", Integer.valueOf(this.getBatteryVoltage()));
        // A zone of 0 is reported as out of zone instead of a number.
        if(this.getReferenceZone() == 0) {
            message = message + "\tReference Zone: Out of Zone\n";
        } else {
            message = message + String.format("\tReference Zone: %d\n", Integer.valueOf(this.getReferenceZone()));
        }

        message = message + "\tGPS Status: ";
        int status = this.getGpsStatus();
        // Codes other than 0 to 3 leave the text after "GPS Status: " empty.
        switch(status) {
            case 0:
                message = message + "Location OK";
                break;
            case 1:
                message = message + "No communication with GPS";
                break;
            case 2:
                message = message + "No location available";
                break;
            case 3:
                message = message + "High HDOP reported";
        }

        message = message + "\n";
        message = message + "\tIridium Status: ";
        // Signal quality is shown only when networkStatus is non-zero.
        if(this.getNetworkStatus() == 0) {
            message = message + "Network not available";
        } else {
            message = message + String.format("Signal Quality %d", new Object[]{Integer.valueOf(this.getSignalQuality())});
        }

        message = message + "\n";
        return message;
    }

    /**
     * Android's Parcelable mechanism looks up this static field by the name CREATOR.
     */
    public static final Creator<PingResult> CREATOR = new PingResultCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Parent fields go first and the thirteen readings follow in a fixed order; the Parcel
        // constructor must read them back in exactly this order or values land in the wrong
        // fields.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.batteryHours);
        dest.writeInt(this.referenceZone);
        dest.writeInt(this.gpsStatus);
        dest.writeInt(this.networkStatus);
        dest.writeInt(this.signalQuality);
        dest.writeInt(this.secondaryStatus);
        dest.writeInt(this.batteryVoltage);
        dest.writeInt(this.minExternalPower);
        dest.writeInt(this.maxExternalPower);
        dest.writeInt(this.powerOffCount);
        dest.writeInt(this.extraW);
        dest.writeInt(this.extraX);
        dest.writeInt(this.extraY);
    }

    /**
     * Used by PingResultCreator; the parent constructor consumes label, flags and modem type
     * before the readings.
     */
    protected PingResult(Parcel parcel) {
        super(parcel);
        this.batteryHours = parcel.readInt();
        this.referenceZone = parcel.readInt();
        this.gpsStatus = parcel.readInt();
        this.networkStatus = parcel.readInt();
        this.signalQuality = parcel.readInt();
        this.secondaryStatus = parcel.readInt();
        this.batteryVoltage = parcel.readInt();
        this.minExternalPower = parcel.readInt();
        this.maxExternalPower = parcel.readInt();
        this.powerOffCount = parcel.readInt();
        this.extraW = parcel.readInt();
        this.extraX = parcel.readInt();
        this.extraY = parcel.readInt();
    }

    private void parsePingString(String pingString) {
        // Fields are hexadecimal, so "1A" parses as 26; a field that is not valid hex throws
        // NumberFormatException out of the constructor.
        String[] parts = pingString.split(",");
        if(parts != null) {
            int index = 0;
            // On LEO modems every position is read one lower.
            int leoModem = this.satelliteType == ModemType.LEO?1:0;
            if(leoModem != 0) {
                index = -1;
            }

            // i advances one part per reading and the last read is parts[26 + index], which the
            // guard keeps in range, so strings with fewer than 27 parts, or 26 on LEO, leave every
            // reading at 0.
            int i = 13 + index;
            // fields 13 to 26 hold the ping values, one position earlier on LEO modems
            if(index + 26 < parts.length) {
                this.batteryHours = Integer.parseInt(parts[i++], 16);
                this.referenceZone = Integer.parseInt(parts[i++], 16);
                this.gpsStatus = Integer.parseInt(parts[i++], 16);
                // The fourth value goes into the inherited statusCode. The read order must
                // match the field order in the string.
                this.statusCode = Integer.parseInt(parts[i++], 16);
                this.networkStatus = Integer.parseInt(parts[i++], 16);
                this.signalQuality = Integer.parseInt(parts[i++], 16);
                this.secondaryStatus = Integer.parseInt(parts[i++], 16);
                this.batteryVoltage = Integer.parseInt(parts[i++], 16);
                this.minExternalPower = Integer.parseInt(parts[i++], 16);
                this.maxExternalPower = Integer.parseInt(parts[i++], 16);
                this.powerOffCount = Integer.parseInt(parts[i++], 16);
                this.extraW = Integer.parseInt(parts[i++], 16);
                this.extraX = Integer.parseInt(parts[i++], 16);
                this.extraY = Integer.parseInt(parts[i], 16);
            }

        }
    }


    public PingResult(Date timestamp, String latitude, String longitude, int satellites, float HDOP, int flags, ModemType satelliteType, int batteryHours, int referenceZone, int gpsStatus, int networkStatus, int signalQuality, int secondaryStatus, int batteryVoltage, int minExternalPower, int maxExternalPower, int powerOffCount, int extraW, int extraX, int extraY) {

        // The parent receives time, position, satellite count, HDOP, flags and modem type; the
        // readings below are stored as given without range checks.
        super(timestamp, latitude, longitude, satellites, HDOP, flags, satelliteType);

        this.batteryHours = batteryHours;
        this.referenceZone = referenceZone;
        this.gpsStatus = gpsStatus;
        this.networkStatus = networkStatus;
        this.signalQuality = signalQuality;
        this.secondaryStatus = secondaryStatus;
        this.batteryVoltage = batteryVoltage;
        this.minExternalPower = minExternalPower;
        this.maxExternalPower = maxExternalPower;
        this.powerOffCount = powerOffCount;
        this.extraW = extraW;
        this.extraX = extraX;
        this.extraY = extraY;


    }


}
