/*
 * Models a protocol-3 message whose body is kept both as raw bytes and as text. Incoming data
 * enters through setPayload or setCommand, which drop a modem-specific prefix of headerOffset
 * characters. Outgoing content is set with setBody or setBodyBytes and serialized by toByteArray
 * or toString, which write '#', a length field, ';3,', a network id and comma on TRITON, then the
 * body. Title and command are not stored: setTitle ignores its input and both getters return null.
 */
package app.iridium.model.impl;

import java.io.UnsupportedEncodingException;

import app.iridium.model.CommandMessage;
import app.iridium.model.ModemType;
import app.iridium.model.NetworkType;
import com.belvaren.log.AppLogger;

public class BinaryMessage extends BaseMessage implements CommandMessage {

    private static final String TAG = "BinaryMessage";
    /**
     * Bytes written after the frame header; toByteArray reads their length, so this must be set
     * before serializing.
     */
    protected byte[] payload;
    protected String text;
    /**
     * Count of leading characters stripped from incoming data: 19 for TRITON, 17 for LEO_OR_TST
     * and 0 for any other modem type.
     */
    protected int headerOffset;

    public BinaryMessage(ModemType modemType, NetworkType networkType) {
        super(modemType, networkType);
        protocol = 3;
        if (modemType == ModemType.TRITON) {
            headerOffset = 19;
        } else if (modemType == ModemType.LEO_OR_TST) {
            headerOffset = 17;
        } else {
            headerOffset = 0;
        }
    }

    @Override
    public void setTitle(String text) {
        //Do nothing
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void setBody(String text) {
        this.text = text;
        try {
            // If ASCII encoding throws, text is already updated but payload keeps its previous
            // bytes.
            payload = text.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            AppLogger.errorWithStackTrace(
                    TAG,
                    "Error setting body bytes from string.  Bad character set",
                    e
            );
        }
    }

    @Override
    public void setPayload(byte[] body) {
        String tmpString = new String(body);
        // Text changes only when the input is longer than the prefix: a 25-byte TRITON input
        // leaves 6 characters of text and 6 payload bytes, while one of 19 bytes or fewer keeps
        // the old text.
        if (tmpString.length() > headerOffset) {
            text = tmpString.substring(headerOffset, tmpString.length());
        }
        // Clamping at zero turns input shorter than the prefix into an empty payload instead of a
        // negative array size.
        byte[] tempBodyBytes = new byte[Math.max(0, body.length - headerOffset)];
        for (int i = headerOffset, j = 0; i < body.length; i++, j++) {
            tempBodyBytes[j] = body[i];
        }
        payload = tempBodyBytes;

    }

    @Override
    public byte[] getPayloadBytes() {
        return payload;
    }

    @Override
    public String getBody() {
        return text;
    }

    @Override
    public void setCommand(String text) {
        if (text.length() > headerOffset) {
            this.text = text.substring(headerOffset, text.length());
        }
    }

    @Override
    public byte[] toByteArray() {
        // The eight fixed bytes are '#', the length field in indices 1 to 4, ';', the protocol
        // digit and ','; TRITON adds an id byte and a comma, so a 10-byte payload gives 20 bytes.
        int totalLength = 8 + payload.length;
        if (deviceType == ModemType.TRITON) {
            totalLength += 2;
        }
        int curr = 0;
        byte[] returnBytes = new byte[totalLength];
        String headerStr = bodyLengthField(payload);

        returnBytes[0] = "#".getBytes()[0];
        for (int i = 0; i < headerStr.length(); i++) {
            returnBytes[i + 1] = headerStr.getBytes()[i];
        }

        returnBytes[5] = ";".getBytes()[0];
        returnBytes[6] = ("" + protocol).getBytes()[0];
        returnBytes[7] = ",".getBytes()[0];
        curr = 8;
        if (deviceType == ModemType.TRITON) {
            // ANY is replaced by IRIDIUM before writing, and the replacement stays on the message
            // for later calls.
            if (device == NetworkType.ANY) {
                AppLogger.warning(TAG, "Channel has not been set. Choosing IRIDIUM by default");
                device = NetworkType.IRIDIUM;
            }
            // Only the first character of the id string is written, filling the single byte
            // reserved at index 8.
            returnBytes[8] = ("" + device.getId()).getBytes()[0];
            returnBytes[9] = ",".getBytes()[0];
            curr++;
            curr++;
        }

        for (int i = 0; i < payload.length; i++) {
            returnBytes[i + curr] = payload[i];
        }

        System.out.println(new String(returnBytes));
        return returnBytes;
    }

    @Override
    public String toString() {
        StringBuffer msgBody = new StringBuffer();
        StringBuffer msgStr = new StringBuffer();

        msgBody.append(text);

        msgStr.append("#");
        msgStr.append(stringLengthField(msgBody.toString()));
        msgStr.append(";");
        msgStr.append(protocol);
        msgStr.append(",");
        if (deviceType == ModemType.TRITON) {
            // Unlike toByteArray, ANY is written as it is here.
            msgStr.append(device.getId());
            msgStr.append(",");
        }
        msgStr.append(msgBody.toString());

        return msgStr.toString();
    }

    @Override
    public void setBodyBytes(byte[] body) {
        payload = body;
        try {
            text = new String(body, "ASCII");
        } catch (UnsupportedEncodingException e) {
            AppLogger.errorWithStackTrace(
                    TAG,
                    "Error setting body string from bytes.  Bad character set",
                    e
            );
        }
    }

    @Override
    public String getCommand() {
        return null;
    }
}
