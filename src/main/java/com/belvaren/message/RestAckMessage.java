/*
 * Parses a REST acknowledgement starting 8 bytes into the payload, read little-endian: a transfer
 * id, a web service id, a status byte and an error string read by readString. getStatusCode turns
 * the status byte into 6 for OK and 7 for anything else.
 */
package com.belvaren.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RestAckMessage extends FreeFormMessage {

    public static final int OK = 0;
    protected short transferId;
    private short webServiceId;
    /**
     * Both are final and set only by the parsing constructor.
     */
    private final byte responseStatus;
    private final String errorMessage;

    public RestAckMessage(byte[] payload) {
        super(payload);
        ByteBuffer wrappedPayload = ByteBuffer.wrap(payload, 8, payload.length - 8);
        wrappedPayload.order(ByteOrder.LITTLE_ENDIAN);
        // Bit 15 is masked off, so 0x8003 reads as transfer id 3.
        transferId = (short) (wrappedPayload.getShort() & 0x00007fff);
        webServiceId = wrappedPayload.getShort();
        responseStatus = wrappedPayload.get();
        errorMessage = readString(wrappedPayload);
    }

    // 6 when the response status is OK, 7 otherwise
    public int getStatusCode() {
        return responseStatus == OK ? 6 : 7;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public byte getResponseStatus() {
        return responseStatus;
    }

    public short getTransferId() {
        return transferId;
    }

    public short getWebServiceId() {
        return webServiceId;
    }

    @Override
    public String toString() {
        return "FormRESTAckFreeFormMessage{" +
                "mTransferId=" + transferId +
                ", webServiceId=" + webServiceId +
                ", errorMessage='" + errorMessage + '\'' +
                ", responseStatus=" + responseStatus + '}';
    }
}
