/*
 * Base for messages exchanged with the device. Each carries a mode as its type, a direction, a
 * completeness flag and a count, and subclasses supply a numeric code and optionally a payload.
 */
package thorium.message;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class ThoriumMessage {

    public static final boolean ENABLED = true;
    public static final boolean DISABLED = false;

    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final int MODE_THREE = 3;
    public static final int MODE_FOUR = 4;
    public static final int MODE_FIVE = 5;

    public static final int STATE_NONE = 0;
    public static final int STATE_ONE = 1;
    public static final int STATE_TWO = 2;

    protected int count = 0;
    protected int type;
    protected boolean outgoing;
    protected boolean complete;

    /**
     * Leaves every field at its default so a subclass, such as RawMessage reading a Parcel, can
     * fill them itself.
     */
    protected ThoriumMessage() {
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    @MessageKind
    public int getType() {
        return type;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    @MessageFlag
    public boolean isComplete() {
        return complete;
    }

    public abstract int getCode();

    /**
     * The default payload is empty; subclasses that carry data override it.
     */
    public byte[] getPayload() {
        return new byte[]{};
    }

    /**
     * The two-argument form marks the message complete.
     */
    public ThoriumMessage(@MessageKind int type, @MessageFlag boolean isOutgoing) {
        this.type = type;
        this.outgoing = isOutgoing;
        this.complete = ENABLED;
    }

    public ThoriumMessage(@MessageKind int type, @MessageFlag boolean isOutgoing,
                          @MessageFlag boolean isComplete) {
        this.type = type;
        this.outgoing = isOutgoing;
        this.complete = isComplete;
    }

    /**
     * Source-retention markers: the compiler discards them, so nothing checks the values at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MessageKind {}

    @Retention(RetentionPolicy.SOURCE)
    public @interface MessageFlag {}
}
