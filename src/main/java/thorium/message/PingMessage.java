/*
 * Outgoing MODE_TWO message with code 234 and the base class's empty payload.
 */
package thorium.message;

public class PingMessage extends ThoriumMessage {

    public PingMessage() {
        super(MODE_TWO, true);
    }

    public PingMessage(boolean state) {
        super(MODE_TWO, true, state);
    }

    @Override
    public int getCode() {
        return 234;
    }
}
