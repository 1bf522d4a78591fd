/*
 * Extends the base message with flag, time, header, footer, subject, sender, recipient, body and
 * command accessors, plus raw bytes, a text view and a numeric timestamp.
 */
package app.iridium.model;

import java.util.Date;

public interface FullMessage extends BaseMessage {

    char getFlag();
    void setFlag(char code);

    void setTime(Date date);

    void setPayload(byte[] payload);

    void setBody(String msgToSend);

    String getHeader();

    void setHeader(String header);

    void setFooter(String msgToSend);
    byte[] getFooterBytes();

    String getSubject();

    void setSubject(String msgWithoutPayload);

    void setRecipient(String recipient);

    String getSender();

    String getBody();

    String getCommand();

    byte[] getRawBytes();

    String getText();

    long getTimestamp();
}
