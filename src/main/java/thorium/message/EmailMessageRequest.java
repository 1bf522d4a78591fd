/*
 * MODE_ONE ThoriumMessage with code 123. Its payload is the raw bytes of a FullMessage, either
 * passed in or built by createEmail from the service's message source.
 */
package thorium.message;

import androidx.annotation.NonNull;

import app.iridium.model.FullMessage;
import app.iridium.model.NetworkType;
import app.iridium.model.impl.MailMessage2;

import fr.mellaren.thorium.services.impl.MockThoriumService;

public class EmailMessageRequest extends ThoriumMessage {

    public static final int EMAIL_CODE = 123;

    private MockThoriumService service;
    private FullMessage email;

    public EmailMessageRequest(MockThoriumService service, boolean outgoing,
                               @NonNull FullMessage email) {
        super(MODE_ONE, outgoing);
        this.service = service;
        this.email = email;
    }

    @Override
    public byte[] getPayload() {
        return email.getRawBytes();
    }

    /**
     * Replaces any existing email with a new Iridium MailMessage2 filled with fixed sample values,
     * so later getPayload and getEmail calls see it.
     */
    @NonNull
    public FullMessage createEmail() {
        email = new MailMessage2(service.getMessageSource(), NetworkType.IRIDIUM);
        email.setHeader("from@mail.example");
        email.setFooter("to@mail.example");
        email.setSubject("cc@mail.example");
        email.setRecipient("Subject");
        email.setBody("Body");
        return email;
    }

    public FullMessage getEmail() {
        return this.email;
    }

    /**
     * Leaves email null until createEmail is called; the completeness flag comes from state.
     */
    public EmailMessageRequest(MockThoriumService service, boolean outgoing,
                               boolean state) {
        super(MODE_ONE, outgoing, state);
        this.service = service;
    }

    @Override
    public int getCode() {
        return EMAIL_CODE;
    }
}
