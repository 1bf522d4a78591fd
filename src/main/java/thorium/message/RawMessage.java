/*
 * Outgoing message with code 789 that carries its bytes unchanged and can be written to and
 * rebuilt from a Parcel.
 */
package thorium.message;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.belvaren.log.AppLogger;

import java.nio.charset.Charset;

public class RawMessage extends ThoriumMessage implements Parcelable {

    private static final String TAG = "RawMessage";

    private byte[] data;

    public RawMessage(int type, byte[] data) {
        super(type, true);
        this.data = data;
    }

    @NonNull
    public static RawMessage fromBytes(@NonNull byte[] data) {
        String message = new String(data, Charset.forName("UTF-8"));
        // Type is the decimal text between the first ';' and the first ',', so "A;3,x" gives 3.
        // With no ';' the start is 0, and non-numeric text throws NumberFormatException.
        String type = message.substring(message.indexOf(";") + 1, message.indexOf(","));
        AppLogger.debug(TAG, "fromByte: Message type = " + type);
        return new RawMessage(Integer.parseInt(type), data);
    }

    @Override
    public byte[] getPayload() {
        return this.data;
    }

    @Override
    public int getCode() {
        return 789;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor's read order, field for field.
        dest.writeByteArray(this.data);
        dest.writeInt(this.type);
        dest.writeByte(this.outgoing ? (byte) 1 : (byte) 0);
        dest.writeByte(this.complete ? (byte) 1 : (byte) 0);
        dest.writeInt(this.count);
    }

    /**
     * Uses the base no-argument constructor, then restores every field from the Parcel.
     */
    protected RawMessage(Parcel in) {
        this.data = in.createByteArray();
        this.type = in.readInt();
        this.outgoing = in.readByte() != 0;
        this.complete = in.readByte() != 0;
        this.count = in.readInt();
    }

    public static final Creator<RawMessage> CREATOR = new RawMessageCreator();
}
