/*
 * Builds an outgoing location message after the eight-byte header: an int, a long timestamp, a
 * precision byte, latitude and longitude as longs scaled by one million, and a zero-terminated
 * ASCII alias.
 */
package com.belvaren.message;

import java.io.UnsupportedEncodingException;
import java.nio.BufferOverflowException;

public class LocationMessage extends FreeFormMessage {

    public LocationMessage(int beaconMinor, long timestamp, int precision, String alias, double latitude, double longitude) {
        super(TYPE_3);
        try {
            buffer.putInt(beaconMinor);
            buffer.putLong(timestamp);
            buffer.put((byte) precision);
            // The cast truncates, so 12.3456789 becomes 12345678.
            buffer.putLong((long) (latitude * 1000000));
            buffer.putLong((long) (longitude * 1000000));

            // A null or blank alias leaves only the terminator.
            if (alias != null && alias.trim().length() > 0) {
                buffer.put(alias.trim().getBytes("ASCII"));
            }
            buffer.put((byte) 0x00);
        }catch (BufferOverflowException | UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Location message does not fit in the buffer", e);
        }

    }
}
