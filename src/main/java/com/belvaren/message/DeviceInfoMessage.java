/*
 * Builds an outgoing message carrying device and application details. Because TYPE_0 is a byte,
 * the byte constructor of FreeFormMessage runs first and writes the type byte, a zero byte and a
 * six-byte UTC timestamp into a little-endian buffer. This constructor then appends one four-byte
 * int and a run of UTF-8 strings, each ended by a single zero byte. A reader must take the fields
 * in exactly this written order.
 */
package com.belvaren.message;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.nio.BufferOverflowException;

public class DeviceInfoMessage extends FreeFormMessage{

    public DeviceInfoMessage(int protocolVersion, String deviceSerial, String deviceActivationState, String portableActivationState, String macAddress,
                             String simSerial, String buildName, String buildType, String applicationName, int applicationVersion) {
        super(TYPE_0);
        try {

            byte[] bytes;
            // Written little-endian, since the buffer order was set by the byte constructor.
            buffer.putInt(protocolVersion);
            bytes = deviceSerial.getBytes("UTF-8");
            buffer.put(bytes);
            buffer.put((byte) 0x00);
            bytes = deviceActivationState.getBytes("UTF-8");
            buffer.put(bytes);
            buffer.put((byte) 0x00);
            bytes = portableActivationState.getBytes("UTF-8");
            buffer.put(bytes);
            buffer.put((byte) 0x00);
            bytes = macAddress.getBytes("UTF-8");
            buffer.put(bytes);
            buffer.put((byte) 0x00);
            bytes = simSerial.getBytes("UTF-8");
            buffer.put(bytes);
            buffer.put((byte) 0x00);
            bytes = buildName.getBytes("UTF-8");
            buffer.put(bytes);
            buffer.put((byte) 0x00);
            // Application name goes out before build type, which is not the parameter order.
            bytes = applicationName.getBytes("UTF-8");
            buffer.put(bytes);
            buffer.put((byte) 0x00);
            bytes = buildType.getBytes("UTF-8");
            buffer.put(bytes);
            buffer.put((byte) 0x00);
            writeString(Build.MODEL);
            // The version is sent as decimal text, so 42 becomes the bytes '4', '2' and a zero,
            // not four binary bytes.
            writeInt(applicationVersion);

        }catch (BufferOverflowException | UnsupportedEncodingException e) {
        }
    }

    private void writeInt(int value) throws UnsupportedEncodingException {
        writeString(String.valueOf(value));
    }

    /**
     * Each string, an empty one included, ends with one zero byte.
     */
    private void writeString(String value) throws UnsupportedEncodingException {
        byte[] bytes= value.getBytes("UTF-8");
        buffer.put(bytes);
        buffer.put((byte) 0x00);
    }



}
