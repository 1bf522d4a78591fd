/*
 * Models a protocol-2 mail message with a timestamp, a flag character, four text fields held as
 * sender, recipient, subject and footer, and a raw payload. toByteArray builds the binary body,
 * and getPayload frames it as '#', a four-digit length, ';2,' and a network id on TRITON; toString
 * gives a character form of the same layout. setFooter parses that character form and
 * setHeaderBytes parses the binary form, each after skipping a modem-specific prefix. Accessors
 * pair with fields as follows: setSender and getSender use footer, setHeader and getHeader use
 * sender, and getText returns recipient.
 */
package app.iridium.model.impl;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import app.iridium.model.ExtendedMessage;
import app.iridium.model.ModemType;
import app.iridium.model.NetworkType;
import com.belvaren.log.AppLogger;

public class MailMessage extends BaseMessage implements ExtendedMessage {

    private static final String TAG = "MailMessage";
    protected char flag = 0;
    protected String subject = "";
    protected String sender;
    protected String recipient;
    protected String footer;
    protected byte[] payload;
    /**
     * Set to the current time on construction; only whole seconds survive serialization.
     */
    protected Date timestamp;

    public MailMessage(ModemType modemType, NetworkType networkType) {
        super(modemType, networkType);
        StringBuffer buffer = new StringBuffer();
        timestamp = new Date();
        protocol = 2;
    }

    private byte[] toByteArray() {
        // Seconds since the epoch, written below as four big-endian bytes: 305419896 seconds (hex
        // 12345678) becomes 0x12, 0x34, 0x56, 0x78.
        long tempLong = (timestamp.getTime() / 1000L);

        // Each field's length is one byte, so a longer field is cut to 255 UTF-8 bytes and the
        // fields after it stay in place.
        sender = fitLengthByte(sender);
        recipient = fitLengthByte(recipient);
        subject = fitLengthByte(subject);
        footer = fitLengthByte(footer);

        // Lengths count UTF-8 bytes, which is what setHeaderBytes reads back; because the cut
        // strings are assigned to the fields above, each call also overwrites the stored fields.
        int senderLen = 0, recLen = 0, subLen = 0, footLen = 0;
        senderLen = utf8Length(sender);
        recLen = utf8Length(recipient);
        subLen = utf8Length(subject);
        footLen = utf8Length(footer);
        int payLen = getBody() == null ? 0 : getBody().length;

        // Four timestamp bytes, one flag byte, one length byte per text field, then field and
        // payload bytes: sender 'ab', an empty subject, null recipient and footer and a 3-byte
        // payload give 5 + 4 + 2 + 3 = 14.
        int bufLen = 0;
        bufLen += 4;  //length of timestamp
        bufLen += 1;  //length of flag
        bufLen += (sender != null ? senderLen : 0);  //length of sender
        bufLen += 1;  //length of length field for sender
        bufLen += (recipient != null ? recLen : 0);  //length of recipient
        bufLen += 1;  //length of length field for recipient field
        bufLen += (subject != null ? subLen : 0);  //length of subject
        bufLen += 1; //length of length field for subject field
        bufLen += (footer != null ? footLen : 0);   //length of footer
        bufLen += 1; //length of length field for footer field
        bufLen += (payload == null ? 0 : payLen);  //length of payload

        ByteBuffer byteBuffer = ByteBuffer.allocate(bufLen);
        // Each division takes the next base-256 digit, and the byte cast keeps only its low 8
        // bits.
        byteBuffer.put((byte) (tempLong / 16777216L));
        tempLong = tempLong % 16777216L;
        byteBuffer.put((byte) (tempLong / 65536L));
        tempLong = tempLong % 65536L;
        byteBuffer.put((byte) (tempLong / 256L));
        tempLong = tempLong % 256L;
        byteBuffer.put((byte) tempLong);
        // Only the low 8 bits of the flag character are written.
        byteBuffer.put((byte) flag);
        try {
            if (sender != null) {
                byteBuffer.put((byte) senderLen);
                byteBuffer.put(sender.getBytes("UTF-8"));
            } else {
                // A null field is sent as a single zero length byte with no content.
                byteBuffer.put((byte) 0);
            }
            if (recipient != null) {
                byteBuffer.put((byte) recLen);
                byteBuffer.put(this.recipient.getBytes("UTF-8"));
            } else {
                byteBuffer.put((byte) 0);
            }
            if (subject != null) {
                byteBuffer.put((byte) subLen);
                byteBuffer.put(subject.getBytes("UTF-8"));
            } else {
                byteBuffer.put((byte) 0);
            }
            if (footer != null) {
                byteBuffer.put((byte) footLen);
                byteBuffer.put(footer.getBytes("UTF-8"));
            } else {
                byteBuffer.put((byte) 0);
            }
            // The payload has no length byte; it runs to the end of the body.
            if (payload != null) {
                byteBuffer.put(getBody());
            }
            return byteBuffer.array();
        } catch (UnsupportedEncodingException e) {
            AppLogger.errorWithStackTrace(
                    TAG,
                    e.getMessage(),
                    e
            );
        }
        // An unavailable UTF-8 charset yields an empty array after logging.
        return new byte[0];
    }

    @Override
    public char getFlag() {
        return flag;
    }

    @Override
    public String getHeader() {
        return sender;
    }

    @Override
    public void setRecipient(String text) {
        this.recipient = text;
    }

    @Override
    public void setSender(String footer) {
        this.footer = footer;
    }

    @Override
    public String getSender() {
        return footer;
    }

    @Override
    public void setSubject(String subject) {
        this.subject = subject;
    }

    @Override
    public String getSubject() {
        return this.subject;
    }

    @Override
    public byte[] getBody() {
        return payload;
    }

    @Override
    public byte[] getPayload() {
        byte[] body = null;
        try {
            body = toByteArray();
            StringBuffer headerBuf = new StringBuffer();
            // The length counts the body plus 2, plus 3 more on TRITON: a 14-byte body on another
            // modem gives '#0016;2,' followed by the 14 bytes.
            int headerInt = (body.length) + 2;

            if (deviceType == ModemType.TRITON) {
                headerInt += 3;
            }

            String headerStr = String.format(Locale.US, "%04d", headerInt);

            headerBuf.append("#");
            headerBuf.append(headerStr);
            headerBuf.append(";");
            headerBuf.append(protocol);
            headerBuf.append(",");
            if (deviceType == ModemType.TRITON) {
                // The whole id string is appended, and ANY is not replaced here.
                headerBuf.append(device.getId());
                headerBuf.append(",");
            }

            ByteBuffer byteBuffer = ByteBuffer.allocate(headerBuf.length() + body.length);
            byteBuffer.put(headerBuf.toString().getBytes("UTF-8"));
            byteBuffer.put(toByteArray());
            return byteBuffer.array();
        } catch (UnsupportedEncodingException e) {
            AppLogger.errorWithStackTrace(
                    TAG,
                    e.getMessage(),
                    e
            );
        }
        return new byte[0];
    }

    @Override
    public String getText() {
        return this.recipient;
    }

    /**
     * Decodes payload as UTF-8; returns null when there is no payload or the charset is missing.
     */
    public String getBodyText() {
        String result = null;
        try {
            if (getBody() != null) {
                result = new String(getBody(), "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            AppLogger.error(TAG, null);
        }
        return result;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {

        StringBuffer msgBody = new StringBuffer();
        StringBuffer msgStr = new StringBuffer();

        long tempLong = (timestamp.getTime() / 1000L);

        // Writes the same four timestamp values as toByteArray, one char per byte value; each %=
        // reduces tempLong in place before the next division.
        msgBody.append(new StringBuffer().append((char) (tempLong / 16777216L)).append((char) ((tempLong %= 16777216L) / 65536L)).append((char) ((tempLong %= 65536L) / 256L)).append((char) (tempLong % 256L)).toString());
        msgBody.append(flag);

         /* Sender, Recipient, Subject, Footer, Payload*/
        if (sender != null) {
            // Unlike toByteArray, lengths here count UTF-16 chars, so non-ASCII text gives
            // different values in the two forms.
            msgBody.append((char) sender.length());
            msgBody.append(sender);
        } else {
            msgBody.append((char) 0);
        }

        if (recipient != null) {
            msgBody.append((char) recipient.length());
            msgBody.append(recipient);
        } else {
            msgBody.append((char) 0);
        }

        if (subject != null) {
            msgBody.append((char) subject.length());
            msgBody.append(subject);
        } else {
            msgBody.append((char) 0);
        }

        if (footer != null) {
            msgBody.append((char) footer.length());
            msgBody.append(footer);
        } else {
            msgBody.append((char) 0);
        }

        // A null payload adds a zero char here, whereas toByteArray adds nothing.
        if (payload != null) {
            msgBody.append(getBodyText());
        } else {
            msgBody.append((char) 0);
        }

        msgStr.append("#");
        msgStr.append(stringLengthField(msgBody.toString()));
        msgStr.append(";");
        msgStr.append(protocol);
        msgStr.append(",");
        if (deviceType == ModemType.TRITON) {
            msgStr.append(device.getId());
            msgStr.append(",");
        }
        msgStr.append(msgBody.toString());

        return msgStr.toString();
    }

    @Override
    public void setFlag(char flag) {
        this.flag = flag;
    }

    @Override
    public void setHeader(String text) {
        this.sender = text;
    }

    @Override
    public byte[] getFooterBytes() {
        return toByteArray();
    }

    @Override
    public String getCommand() {
        return null;
    }

    @Override
    public void setFooter(String message) {

        // Skips 10 characters for TRITON and 8 for LEO_OR_TST; capping at the message length gives
        // an empty string for shorter input.
        int index = 0;
        if (deviceType == ModemType.TRITON) {
            index = 10;
        } else if (deviceType == ModemType.LEO_OR_TST) {
            index = 8;
        }
        String tmpString = message.substring(Math.min(index, message.length()));
        String tmpHeader = field(tmpString, 0, 4);   // The header is the first four bytes
        Long headerInt = 0L;
        Long a = 0L;
        Long b = 0L;
        Long c = 0L;
        Long d = 0L;

        // Characters 0 to 3 rebuild the seconds value big-endian, keeping the low 8 bits of each;
        // character 4, the flag, is not read back.
        a = (long) ((charValueAt(tmpHeader, 0) & 0x000000FF) * 16777216L);
        b = (long) ((charValueAt(tmpHeader, 1) & 0x000000FF) * 65536);
        c = (long) ((charValueAt(tmpHeader, 2) & 0x000000FF) * 256);
        d = (long) (charValueAt(tmpHeader, 3) & 0x000000FF);
        headerInt = a + b + c + d;

        timestamp = new Date(headerInt * 1000L);


        // Fields follow as a length character and then that many characters: with a length of 3 at
        // index 5, sender is characters 6 to 8 and the recipient length sits at index 9.
        int fromLen = charValueAt(tmpString, 5);
        sender = field(tmpString, 6, fromLen);

        int toStartPos = 6 + fromLen;

        int toLen = charValueAt(tmpString, toStartPos);
        recipient = field(tmpString, toStartPos + 1, toLen);

        int subjectStartPos = toStartPos + 1 + toLen;

        int subjectLen = charValueAt(tmpString, subjectStartPos);
        this.subject = field(tmpString, subjectStartPos + 1, subjectLen);

        int footerStartPos = subjectStartPos + 1 + subjectLen;

        int footerLength = charValueAt(tmpString, footerStartPos);
        footer = field(tmpString, footerStartPos + 1, footerLength);

        int payloadStartPos = footerStartPos + 1 + footerLength;

        // The remaining characters form the payload, encoded with the platform default charset.
        payload = tmpString.substring(Math.min(payloadStartPos, tmpString.length())).getBytes();

    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Returns the character's code at pos, or 0 when pos is outside the string, so truncated input
     * reads as zero lengths.
     */
    private static int charValueAt(String s, int pos) {
        return pos >= 0 && pos < s.length() ? s.charAt(pos) : 0;
    }

    /**
     * Clamps start and length into the string: field('abc', 2, 5) gives 'c' and field('abc', 7, 1)
     * gives an empty string.
     */
    private static String field(String s, int start, int len) {
        int from = Math.min(Math.max(start, 0), s.length());
        int to = Math.min(from + Math.max(len, 0), s.length());
        return s.substring(from, to);
    }

    /**
     * Returns the byte as 0 to 255, or 0 when pos is outside the array.
     */
    private static int byteValueAt(byte[] b, int pos) {
        return pos >= 0 && pos < b.length ? b[pos] & 0xFF : 0;
    }

    /**
     * Decodes the clamped range as UTF-8, so a length running past the data gives only the bytes
     * present.
     */
    private static String byteField(byte[] b, int start, int len) {
        int from = Math.min(Math.max(start, 0), b.length);
        int to = Math.min(from + Math.max(len, 0), b.length);
        return new String(b, from, to - from, Charset.forName("UTF-8"));
    }

    @Override
    public void setPayload(byte[] headerBytes) {
        // Keeps the caller's array itself, so later changes to it show in this message.
        payload = headerBytes;
    }

    @Override
    public void setHeaderBytes(byte[] body) {
        // Skips 10 bytes for TRITON and 8 for LEO_OR_TST, then reads four timestamp bytes.
        int startIndex = 0;
        if (deviceType == ModemType.TRITON) {
            startIndex = 10;
        } else if (deviceType == ModemType.LEO_OR_TST) {
            startIndex = 8;
        }

        int arrayLimitIndex = startIndex + 4;

        // The byte right after the timestamp (the flag) is skipped
        int newArraySize = Math.max(0, body.length - (arrayLimitIndex + 1));
        // For a 20-byte array with no prefix, bytes 0 to 3 are the timestamp, byte 4 is skipped
        // and bytes 5 to 19 fill this 15-byte array.
        byte[] headerByte = new byte[newArraySize];
        byte[] timeBytes = new byte[4];

        int index = 0, indexTimeBytes = 0, indexHeaderByte = 0;
        // Bytes before startIndex are ignored; input shorter than the timestamp leaves the missing
        // time bytes at zero.
        for (byte b : body) {
            if (index >= startIndex && index < arrayLimitIndex) {
                timeBytes[indexTimeBytes] = b;
                indexTimeBytes++;
            } else {
                if (index >= arrayLimitIndex + 1) {
                    headerByte[indexHeaderByte] = b;
                    indexHeaderByte++;
                }
            }
            index++;
        }

        long tmpTimestamp = 0;

        long a = 0;
        long b = 0;
        long c = 0;
        long d = 0;

        a = (((int) timeBytes[0]) & 0x000000FF) * 16777216L;
        b = (((int) timeBytes[1]) & 0x000000FF) * 65536;
        c = (((int) timeBytes[2]) & 0x000000FF) * 256;
        d = ((int) timeBytes[3]) & 0x000000FF;
        tmpTimestamp = a + b + c + d;
        this.timestamp = new Date(tmpTimestamp * 1000L);

        int pos = 0;

        // Each text field is a length byte followed by that many UTF-8 bytes, the layout
        // toByteArray writes after the flag.
        int fromLen = byteValueAt(headerByte, pos);
        pos++;
        sender = byteField(headerByte, pos, fromLen);
        Log.d("MailImpl. From:", sender);

        pos += fromLen;

        int toLen = byteValueAt(headerByte, pos);
        pos++;
        recipient = byteField(headerByte, pos, toLen);
        Log.d("MailImpl. To:", recipient);

        pos += toLen;

        int subjectLen = byteValueAt(headerByte, pos);
        pos++;
        subject = byteField(headerByte, pos, subjectLen);
        Log.d("MailImpl", subject);

        pos += subjectLen;

        int footerLen = byteValueAt(headerByte, pos);
        pos++;
        footer = byteField(headerByte, pos, footerLen);
        Log.d("MailImpl", footer);


        pos += footerLen;

        // Whatever follows the footer is the payload; the min keeps the start in bounds when the
        // lengths overrun the data, giving an empty payload.
        payload = Arrays.copyOfRange(headerByte, Math.min(pos, headerByte.length), headerByte.length);
        Log.d("MailImpl", this.getBodyText());


    }
}
