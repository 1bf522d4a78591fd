package app.iridium.model.impl;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.iridium.model.ErrorReporter;

/**
 * PDR period in seconds or minutes.
 */
public class PdrPeriod implements ErrorReporter, Parcelable {

    private int period;
    private int overwritePeriod;
    private boolean periodInMinutes;

    public PdrPeriod() {
    }

    // convert period to hex representation
    private String toHexByte() {
        int mask = 0;
        // Bit 6 is set for seconds and clear for minutes, and the period fills bits 0-5. For
        // example, 10 seconds gives 0x4A ("4a") and 10 minutes gives "0a".
        if (!this.periodInMinutes) mask |= (1 << 6);
        mask |= this.period;
        String hexValue = Integer.toHexString(mask);
        // Pads to two hex digits so that values below 16 still fill a whole byte field.
        return hexValue.length() == 1 ? "0" + hexValue : hexValue;
    }

    /**
     * Set PDR period in seconds or minutes
     *
     * @param period               Period in seconds or minutes (0 - 63)
     * @param isPeriodInMinutes    is period in minutes
     * @throws IllegalArgumentException if period is not permissible
     */
    @Override
    public void setPdrRate(int period, boolean isPeriodInMinutes) {
        // 63 is the largest value the six low bits used by toHexByte can hold.
        if (period > 63) throw new IllegalArgumentException("Period cannot be greater than 63");
        this.period = period;
        // Flags the period as overwritten; getErrorMessage sends this flag as the first field.
        this.overwritePeriod = 1;
        this.periodInMinutes = isPeriodInMinutes;
    }

    /**
     * Returns PDR period (0 - 63)
     *
     * @return PDR period (0 - 63)
     */
    @Override
    public int getPdrRate() {
        // Returns the stored period; after setErrorMessage this is the decoded value.
        return this.period;
    }

    @Override
    public String toString() {
        return "PDR Period: " + this.period + ". Overwrite PDR Period: " + this.overwritePeriod +
                ". PdrPeriodExpressedInMinutes: " + this.periodInMinutes;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor below.
        dest.writeInt(this.period);
        dest.writeInt(this.overwritePeriod);
        dest.writeByte(this.periodInMinutes ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads fields in the order writeToParcel wrote them.
     */
    protected PdrPeriod(Parcel in) {
        this.period = in.readInt();
        this.overwritePeriod = in.readInt();
        this.periodInMinutes = in.readByte() != 0;
    }

    public static final Parcelable.Creator<PdrPeriod> CREATOR = new PdrPeriodCreator();

    @Override
    public void setErrorMessage(@Nullable String errorMessage) {
        if (errorMessage == null) return;

        String[] data = errorMessage.split(",");

        for (int i = 0; i < data.length; i++) {
            // Only the second comma-separated field is used; it holds the period byte in hex. A
            // null message leaves every field unchanged.
            if (i == 1) this.period = decodePeriod(Integer.valueOf(data[i], 16));
        }
    }

    /**
     * Returns the PDR configuration as a comma-separated string.
     *
     * @return PDR period in hex format
     */
    @Override
    @NonNull
    public String getErrorMessage() {
        // Only the first two fields vary; the rest of the line is a fixed string that is sent as
        // is.
        return Integer.toHexString(this.overwritePeriod) + "," + this.toHexByte() +
                "," + "0,41,0,41,0,41,0,41,0,00,0,0,0,01,0,0,0,0,0,0,000,01,0,0,0,1" +
                ",1,0,0,00,0,0,0,0,0,0,0,00,0,0,0,0,0,0,01,01,01,0,0,0,0,0,0,0," +
                "01,00,0,0,0,0,00001,0,0,0,0";
    }

    //decode hex representation of period to int value
    private int decodePeriod(int period) {
        // The low six bits hold the count, and a set bit 6 multiplies it by 60, so the result can
        // exceed 63.
        int value = period & ((1 << 6) - 1);
        int buffer = (period >> 6) & 1;
        boolean inMinutes = buffer == 1;
        return inMinutes ? value * 60 : value;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
