/*
 * Extends the base message with body, payload and command accessors and conversion of the whole
 * message to bytes.
 */
package app.iridium.model;

public interface CommandMessage extends BaseMessage {


    void setBody(String body);
    void setBodyBytes(byte[] bodyBytes);
    void setPayload(byte[] payload);
    byte[] getPayloadBytes();
    String getBody();

    String getCommand();

    void setCommand(String code);

    byte[] toByteArray();
}
