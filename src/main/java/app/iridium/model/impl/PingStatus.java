/*
 * Decodes the leading part of a comma-separated hex ping string into a timestamp, position,
 * duration, range, label and flags. LEO modems use another year base, whole seconds and no label
 * field. Only label, flags and modem type travel through a Parcel.
 */
package app.iridium.model.impl;

import android.os.Parcel;
import android.os.Parcelable;

import app.iridium.model.ModemType;
import app.iridium.model.PingInfo;

import java.util.Date;

public class PingStatus extends IridiumRecord implements PingInfo, Parcelable {

    protected int flags;
    protected String label;
    protected ModemType satelliteType;


    public String getLabel() {
        return this.label;
    }

    public int getFlags() {
        return this.flags;
    }


    public PingStatus(String pingString, ModemType type) {
        // Must be set before parseStatus, which reads it to pick the layout.
        this.satelliteType = type;
        this.parseStatus(pingString);
    }


    private void parseStatus(String pingString) {

        String[] parts = pingString.split(",");


        if (parts != null) {
            int indexBase = 0;
            boolean isAstrocast = satelliteType == ModemType.LEO;

            int year;
            int field;
            if (10 < parts.length) {
                this.time = new Date();
                // Date.setYear counts from 1900, so a non-LEO value "0F" gives 107 + 15 = 122, the
                // year 2022.
                year = (isAstrocast ? 110 : 107) + Integer.parseInt(parts[1], 16);
                time.setYear(year);
                // Day is set to 1 before the month so a current day such as 31 cannot roll a short
                // month like February into the next; the real day follows.
                time.setDate(1);
                // The string's month is 1-based while Date months start at 0.
                time.setMonth(Integer.parseInt(parts[2], 16) - 1);
                time.setDate(Integer.parseInt(parts[3], 16));
                time.setHours(Integer.parseInt(parts[4], 16));
                time.setMinutes(Integer.parseInt(parts[5], 16));
                // seconds are sent in five-second units except on LEO modems
                time.setSeconds(Integer.parseInt(parts[6], 16) * (isAstrocast ? 1 : 5));
                // Position is stored as the decimal text of the hex value, e.g. "1F" becomes "31".
                this.latitude = "" + Integer.parseInt(parts[7], 16);
                this.longitude = "" + Integer.parseInt(parts[8], 16);
                // Duration is half the value, truncated: "07" gives 3.
                this.duration = (int) (0.5F * (float) Integer.parseInt(parts[9], 16));
                this.range = Integer.parseInt(parts[10], 16);
            }

            if (isAstrocast) {
                indexBase = -1;
            }

            // Flags sit at part 12, or 11 on LEO where no label precedes them.
            field = 12 + indexBase;
            if (field < parts.length) {
                if (!isAstrocast) {
                    this.label = "" + Integer.parseInt(parts[11], 16);
                }
                this.flags = Integer.parseInt(parts[field], 16);
            }

        }
    }


    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.label);
        dest.writeInt(this.flags);
        // Stored as the ordinal, so reordering ModemType constants changes how existing parcels
        // decode; -1 marks null.
        dest.writeInt(this.satelliteType == null ? -1 : this.satelliteType.ordinal());
    }

    public PingStatus(Date timestamp, String latitude, String longitude, int satellites, float HDOP, int pingFlags, ModemType satelliteType) {
        this.time = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
        this.range = satellites;
        // Satellite count is kept in range and HDOP, truncated, in duration.
        this.duration = (int) HDOP;
        this.flags = pingFlags;
        this.satelliteType = satelliteType;

    }

    protected PingStatus(Parcel in) {
        this.label = in.readString();
        this.flags = in.readInt();
        int tmpSatelliteType = in.readInt();
        this.satelliteType = tmpSatelliteType == -1 ? null : ModemType.values()[tmpSatelliteType];
    }
}
