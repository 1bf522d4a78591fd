package com.belvaren.util;

public class BitWriter {

        final static private String TAG = "BitWriter";
        StringBuilder bits;
        public BitWriter() {
                bits = new StringBuilder();
        }


        public void appendBinary( int value, int nbits) {
                // The low nbits binary digits are appended, most significant first, padded with
                // leading zeros (or sign bits for a negative value).
                for (int i = nbits - 1; i >= 0; i--) {
                        bits.append(((value >> Math.min(i, 31)) & 1) == 1 ? '1' : '0');
                }
        }

        public byte[] toBytes() {
           String s = String.valueOf(bits);
           // This gives one byte per character, '0' or '1', not packed bits.
           return s.getBytes();
        }
}
