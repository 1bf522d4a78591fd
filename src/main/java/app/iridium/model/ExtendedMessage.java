/*
 * Extends the base message with a flag character, header, footer, subject, sender and recipient
 * text, byte access to body, payload and footer, plus a command and a text view.
 */
package app.iridium.model;

public interface ExtendedMessage extends BaseMessage {

    char getFlag();

    void setFlag(char flag);

    void setPayload(byte[] payload);


    String getHeader();

    void setHeader(String header);

    void setHeaderBytes(byte[] headerBytes);

    void setFooter(String msgToSend);
    byte[] getFooterBytes();

    String getSubject();

    void setSubject(String msgWithoutPayload);

    void setRecipient(String recipient);

    String getSender();
    void setSender(String sender);

    byte[] getBody();

    String getCommand();

    byte[] getPayload();

    String getText();
}
