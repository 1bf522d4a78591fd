/*
 * Base for the message classes that extend it. It owns a ByteBuffer: outgoing constructors fill it
 * from position zero, and incoming constructors load it with received bytes. Outgoing messages get
 * either an eight-byte little-endian header (type, zero byte, UTC timestamp) or, through the int
 * constructor, a big-endian buffer holding only the type byte. parse picks a subclass from the
 * first received byte. getLength, getBytes and toString all take the buffer position as the
 * message length, so the buffer must not be flipped or rewound after writing.
 */
package com.belvaren.message;

import android.content.Context;

import com.belvaren.log.AppLogger;
import com.belvaren.alert.db.BinaryCodec;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class FreeFormMessage {

    public static final int BUFFER_SIZE_SMALL=2000;
    public static final int BUFFER_SIZE_LARGE=3000;

    public static final int VALUE_1 = 1;
    public static final int VALUE_2 = 2;
    public static final byte TYPE_0 = 0x00;
    public static final byte TYPE_1 = 0x01;
    public static final byte TYPE_2 = 0x02;
    public static final byte TYPE_3 = 0x03;
    public static final byte TYPE_4 = 0x04;
    public static final byte TYPE_5 = 0x05;
    public static final byte TYPE_6 = 0x06;
    public static final byte TYPE_7 = 0x07;
    public static final byte TYPE_9 = 0x09;
    public static final byte TYPE_11 = 0x0B;
    public static final byte TYPE_12 = 0x0C;
    public static final byte TYPE_70 = 0x46;
    public static final byte TYPE_72 = 0x48;
    public static final byte TYPE_MINUS_18 = (byte)0xEE;
    public static final byte TYPE_MINUS_69 = (byte)0xBB;
    public static final byte TYPE_MINUS_1 = (byte)0xFF;

    private static final String LOG_TAG="FreeFormMessage";

    /**
     * Written in sequence; its position marks where the message content ends.
     */
    protected ByteBuffer buffer;
    protected Calendar timestamp;
    protected byte messageType;
    protected byte subType;

    /**
     * Header layout is byte 0 type, byte 1 zero, and bytes 2 to 7 the timestamp from
     * writeTimestamp, eight bytes in all.
     */
    public FreeFormMessage(byte messageType) {
        this.messageType = messageType;
        buffer = ByteBuffer.allocate(BUFFER_SIZE_LARGE);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(this.messageType);
        buffer.put((byte) 0x00);
        timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        writeTimestamp(timestamp);
    }

    /**
     * Same as the byte constructor, but stamps the given epoch milliseconds instead of the current
     * time.
     */
    public FreeFormMessage(byte messageType,long timeMills)
    {
        this.messageType = messageType;
        buffer = ByteBuffer.allocate(BUFFER_SIZE_LARGE);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(this.messageType);
        buffer.put((byte) 0x00);
        Calendar cal=Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(timeMills);
        timestamp = cal;
        writeTimestamp(cal);
    }

    /**
     * Allocates a smaller big-endian buffer and writes only the type byte, with no zero byte and
     * no timestamp. timestamp stays null, and a subclass payload starts right at byte 1.
     */
    public FreeFormMessage(int type) {
        messageType = (byte) type;
        buffer = ByteBuffer.allocate(BUFFER_SIZE_SMALL);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.put(messageType);
    }

    /**
     * Copies data without reading a header. The buffer keeps ByteBuffer's default big-endian
     * order, and its position ends at data.length, which getLength then reports.
     */
    public FreeFormMessage(byte[] data, boolean isBigEndian) {
        buffer = ByteBuffer.allocate((data.length));
        buffer.put(data);
        messageType = data[0];
    }

    /**
     * Expects the eight-byte header. The copy leaves the position at the end, so getLength equals
     * data.length.
     */
    public FreeFormMessage(byte[] data) {
        buffer = ByteBuffer.allocate((data.length));
        buffer.put(data);
        messageType = data[0];
        subType = data[1];

        timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Reverses writeTimestamp: it adds 2000 to the year byte and subtracts 1 from the month
        // byte for Calendar's zero-based months, so a month byte of 3 becomes Calendar month 2.
        timestamp.set(data[2] + 2000, data[3] - 1, data[4], data[5], data[6], data[7]);
    }

    /**
     * Reads a zero-terminated UTF-8 string from the current position. It scans to count the bytes
     * up to a zero or the end, rewinds to the mark, reads that many bytes, then consumes the
     * terminator if one is left. A zero at the position returns "" with that zero already consumed
     * by the scan, and an exhausted buffer also returns "".
     */
    public static String readString(ByteBuffer buffer) {
        int arrayLength = 0;
        ((Buffer) buffer).mark();

        while (buffer.remaining() > 0 && buffer.get() != 0) {
            arrayLength++;
        }

        if (arrayLength > 0) {
            byte[] byteArray = new byte[arrayLength];
            ((Buffer) buffer).reset();
            buffer.get(byteArray);

            if (buffer.remaining() > 0) {
                buffer.get();
            }

            try {
                return new String(byteArray, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return "";
            }
        } else {
            return "";
        }
    }

    public static FreeFormMessage parse(Context context,byte[] buffer) {
        // Needs more than the eight header bytes. Null or shorter input, and any type byte not
        // matched below, return null.
        if (buffer!=null&&buffer.length > 8) {
                AppLogger.debug(LOG_TAG,"processFreeFormMessage buffer (0) "+buffer[0]);
                byte messageType = buffer[0];
                // A weather message is stored in the database before it is returned.
                if(messageType==TYPE_MINUS_69)
                {
                    String binaryString= BinaryCodec.toBinaryString(buffer);
                    MarlinWeatherMessage weatherMessage=new MarlinWeatherMessage(buffer, binaryString);
                    weatherMessage.save(context);
                    return weatherMessage;
                }
                else if(messageType==TYPE_MINUS_1)
                {
                    // With flag false the new message keeps its own fresh header, and the received
                    // bytes follow it.
                    return new RawMessage(buffer,false);
                }
                else if(messageType==TYPE_11)
                {
                    return new RestAckMessage(buffer);
                }

                else if (messageType == TYPE_70) {
                    return (new FishRecommendationMessage(buffer));
                }
                else if (messageType == TYPE_72)
                {
                    return new ForecastMessage(buffer);
                }
                else if(messageType==TYPE_1)
                {
                    return new TextResponseMessage((buffer));
                }
                else if(messageType==TYPE_2)
                {
                    return new SettingsMessage(buffer);
                }
                else if(messageType==TYPE_4)
                {
                    return new ExtendedDataMessage(buffer);
                }
                else if(messageType==TYPE_5)
                {
                    return new DataMessage(buffer);
                }
                else if(messageType==TYPE_6)
                {
                    return new ChannelStatusMessage(buffer);
                }
                else if(messageType==TYPE_7)
                {
                    return new StringPairMessage(buffer);
                }


            }
         return null;
        }


    /**
     * Equals the position while the limit stays at capacity; after an eight-byte header this is
     * 3000 - 2992 = 8.
     */
    public int getLength() {
        return buffer.capacity() - buffer.remaining();
    }

    /**
     * Each field is cast to one byte; the year is stored minus 2000 and the month one-based.
     */
    private void writeTimestamp(Calendar utcTimestamp) {
        int year = utcTimestamp.get(Calendar.YEAR);
        int month = utcTimestamp.get(Calendar.MONTH);
        int day = utcTimestamp.get(Calendar.DAY_OF_MONTH);
        int hour = utcTimestamp.get(Calendar.HOUR_OF_DAY);
        int minute = utcTimestamp.get(Calendar.MINUTE);
        int second = utcTimestamp.get(Calendar.SECOND);
        buffer.put((byte) (year - 2000));
        buffer.put((byte) (month + 1));
        buffer.put((byte) day);
        buffer.put((byte) hour);
        buffer.put((byte) minute);
        buffer.put((byte) second);
    }

    public Date getDate() {
        return timestamp.getTime();
    }

    public byte getSubType() {
        return subType;
    }

    public byte getType() {
        return messageType;
    }

    /**
     * Copies only the written bytes, not the whole backing array.
     */
    public byte[] getBytes() {
        byte[] output = new byte[getLength()];
        System.arraycopy(buffer.array(), buffer.arrayOffset(), output, 0, getLength());
        return output;
    }

    @Override
    public String toString() {
        try {
            // Decodes the written bytes as US-ASCII, so binary fields such as the timestamp appear
            // as raw characters.
            return new String(buffer.array(), buffer.arrayOffset(), getLength(), "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            AppLogger.errorWithStackTrace("FreeFormMessage", "Error encoding buffer", e);
            return "";
        }
    }

    /**
     * Returns the live buffer, so writes through it change getLength and getBytes.
     */
    public ByteBuffer getBuffer() {
        return buffer;
    }
}
