/*
 * ThoriumMessage with code 345. The CommandMessage constructor uses MODE_THREE, is complete and
 * sends the message's bytes, while the state constructor uses MODE_TWO and holds no message.
 */
package thorium.message;

import androidx.annotation.NonNull;

import app.iridium.model.CommandMessage;

public class BinaryMessageRequest extends ThoriumMessage {

    private CommandMessage message;

    public BinaryMessageRequest(boolean outgoing, @NonNull CommandMessage message) {
        super(MODE_THREE, outgoing);
        this.message = message;
    }

    @Override
    public byte[] getPayload() {
        return message.toByteArray();
    }

    public BinaryMessageRequest(boolean outgoing, boolean state) {
        super(MODE_TWO, outgoing, state);
    }

    @Override
    public int getCode() {
        return 345;
    }
}
