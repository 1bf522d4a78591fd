/*
 * Incoming MODE_THREE message with code 456 and the base class's empty payload.
 */
package thorium.message;

public class StatusMessage extends ThoriumMessage {

    public StatusMessage() {
        super(MODE_THREE, false);
    }

    public StatusMessage(boolean state) {
        super(MODE_THREE, false, state);
    }

    @Override
    public int getCode() {
        return 456;
    }
}
