/*
 * Extends the base message with text and byte body setters, alert-specific setters and payload
 * access.
 */
package app.iridium.model;

public interface MessageBody extends BaseMessage {

    void setBody(String body);
    void setBodyBytes(byte[] bodyBytes);
    void setAlertBytes(byte[] bytes);
    byte[] getPayload();
    String getBody();
    void setAlertBody(String msgToSend);

}
