package app.iridium.model;

import java.io.FileWriter;

/**
 * Status report read from a beacon: message ids and counters of the Iridium channel, and of the
 * cellular channel where the beacon has one (the others throw UnsupportedOperationException).
 */
public interface BeaconApi {

    void parse(String message);

    boolean isValid();

    void setValid(boolean valid);

    boolean hasError();

    int getMessageId();

    int getMailId();

    int getFormId();

    int getFreeTextId();

    int getAlarmId();

    void setAlarmId(int alarmId);

    int getSentMessageId();

    int getBufferStatus();

    int getSendType();

    int getBufferFull();

    int getMessageLength();

    boolean isCellularValid() throws UnsupportedOperationException;

    int getCellularDownloadId() throws UnsupportedOperationException;

    int getCellularMailId() throws UnsupportedOperationException;

    int getCellularFormId() throws UnsupportedOperationException;

    int getCellularFreeTextId() throws UnsupportedOperationException;

    int getCellularSentMessageId() throws UnsupportedOperationException;

    int getCellularBufferStatus() throws UnsupportedOperationException;

    int getCellularSendType() throws UnsupportedOperationException;

    int getCellularBufferFull() throws UnsupportedOperationException;

    int getCellularMessageLength() throws UnsupportedOperationException;

    Boolean matches(BeaconApi other);

    void writeReport(FileWriter writer);
}
