/*
 * Holds an alert body as both text and bytes, cutting a header whose length depends on the modem
 * type off raw alert data. The constructor fixes that length; setAlertBytes and setAlertBody then
 * drop that many leading characters, while setBody and setBodyBytes take a bare body and convert
 * it with ASCII.
 */
package app.iridium.model.impl;

import app.iridium.model.MessageBody;
import app.iridium.model.ModemType;
import com.belvaren.log.AppLogger;

import java.io.UnsupportedEncodingException;

public class AlertMessage extends BaseMessage implements MessageBody {
    private static final String LOG_TAG = "AlertMessage";

    protected String body;
    protected byte[] bodyBytes;
    private int headerLength;



    public AlertMessage(ModemType modemType) {
        super(modemType, null);
        // Every alert sets the inherited protocol field to 4.
        this.protocol = 4;
        // Triton modems use a longer alert header
        if(modemType == ModemType.TRITON) {
            this.headerLength = 19;
        } else {
            this.headerLength = 17;
        }

    }

    public void setBody(String body) {
        this.body = body;

        try {
            // body must not be null; if ASCII is unavailable the failure is only logged and
            // bodyBytes keeps its old value.
            this.bodyBytes = body.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            AppLogger.errorWithStackTrace(LOG_TAG, "Error setting body bytes from string.  Bad character set", e);
        }

    }

    @Override
    public void setAlertBytes(byte[] bytes) {

        String completeStringBody = new String(bytes);
        AppLogger.debug(LOG_TAG, "msgToAlert before body " + completeStringBody );

        // Input no longer than the header leaves the previous body unchanged; 25 characters on a
        // TRITON modem keep the last 6.
        if (completeStringBody.length() > headerLength){
            this.body = completeStringBody.substring(this.headerLength, completeStringBody.length());
        }
        AppLogger.debug(LOG_TAG, "msgToAlert after body "+ this.body );

        byte[] completeBytes = bytes;

        // Clamped at zero so short input gives an empty array instead of a negative size.
        byte[] result = new byte[Math.max(0, completeBytes.length - headerLength)];

        int j = 0;

        for (int i = headerLength; i < completeBytes.length; i++) {
            result[j] = completeBytes[i];
            j = j + 1;
        }
        this.bodyBytes = result;
        AppLogger.debug(LOG_TAG, "msgToAlert bodyBytes" + this.bodyBytes.toString() );

    }

    public byte[] getPayload() {
        return this.bodyBytes;
    }

    public String getBody() {
        return this.body;
    }

    public void setAlertBody(String completeStringBody) {
        if (completeStringBody.length() > headerLength){
            this.body = completeStringBody.substring(headerLength, completeStringBody.length());
        }
        AppLogger.debug(LOG_TAG, "msgToAlert " + this.body );

    }

    public void setBodyBytes(byte[] bodyBytes) {

        // Keeps the caller's array itself, so later changes to it show through getPayload.
        this.bodyBytes = bodyBytes;

        try {
            this.body = new String(bodyBytes, "ASCII");
        } catch (UnsupportedEncodingException e) {
            AppLogger.errorWithStackTrace(LOG_TAG, "Error setting body string from bytes.  Bad character set", e);
        }

    }

}
