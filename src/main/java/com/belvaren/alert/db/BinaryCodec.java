package com.belvaren.alert.db;

import androidx.annotation.NonNull;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class BinaryCodec {

    /**
     * Convert a byte array to a non-spaced, non-prefixed binary representation.
     *
     * @param bytes The byte array to convert to binary.
     *
     * @return Always returns a string. If the given array is null or
     *          empty, just returns an empty string.
     */
    public static @NonNull String toBinaryString(byte[] bytes) {
        String s = "";
        if (bytes != null) {
            StringBuilder sb = new StringBuilder(bytes.length * Byte.SIZE);
            for (int i = 0; i < Byte.SIZE * bytes.length; i++) {
                // Bits come out most significant first. Shifting left by i % 8 moves bit i of the
                // byte to 0x80, so byte 0x05 gives "00000101".
                sb.append((bytes[i / Byte.SIZE] << i % Byte.SIZE & 0x80) == 0 ? '0' : '1');
            }
            s = sb.toString();
        }
        return s;
    }

    /**
     * Decodes a string of binary digits as UTF-8.
     *
     * @param binary The string of binary digits to decode.
     *
     * @return The supplied decoded message as a regular string.
     */
    public static String binaryToUtf8String(@NonNull String binary) {
        // Decode the supplied message data and return the resulting string
        ByteBuffer byteBuffer = ByteBuffer.allocate(binary.length() / 8);
        // The length must be a multiple of 8, or the last substring runs past the end and throws.
        for (int i = 0; i < binary.length(); i += 8) {
            byteBuffer.put((byte) Integer.parseInt(binary.substring(i, i + 8), 2));
        }
        ((Buffer) byteBuffer).rewind();
        Charset cs = Charset.forName("UTF-8");
        CharBuffer cb = cs.decode(byteBuffer);
        return cb.toString();
    }

    /**
     * More than 31 significant bits throws NumberFormatException.
     */
    public static int binaryToInt(@NonNull String binary) {
        return Integer.parseInt(binary, 2);
    }

    public static byte[] binaryToBytes(@NonNull String binary) {
        // BigInteger drops leading zero bytes and adds a 0x00 sign byte when the top bit is set.
        // "10000000" gives {0x00, (byte) 0x80}, and "00000001" gives {0x01}.
        return new BigInteger(binary, 2).toByteArray();
    }

    public static String binaryToPaddedDecimal(String bits, int width) {
        int value = binaryToInt(bits);
        // Bits "101" with width 4 give "0005".
        return String.format("%0" + width + "d", value);
    }

    /**
     * Reads bits incrementally from a string of binary digits. Maintains an
     * internal string that gets sliced as the caller grabs bits.
     */
    public static class BitReader {

        private String bits;

        public BitReader(@NonNull String bits) {
            this.bits = bits;
        }

        /**
         * Consumes nb bits from the front. An nb of 0 returns "" and leaves the rest unchanged.
         * Asking for more bits than remain throws StringIndexOutOfBoundsException.
         */
        public String nextBits(int nb) {
            if (nb < 0) throw new IllegalArgumentException("The nb of bits must be positive. Value: " + nb);
            String bits = this.bits.substring(0, nb);
            this.bits = this.bits.substring(nb);
            return bits;
        }
    }
}
