package com.belvaren.util;

public class BitWriter {

        final static private String TAG = "d";
        StringBuilder bits;
        public BitWriter() {
                bits = new StringBuilder();
        }


        public void appendBinary( int value, int nbits) {
                String binary = Integer.toBinaryString(value);
                // The binary digits are appended without leading zeros: 5 appends "101", and a
                // negative value appends all 32 digits.
                bits.append(binary);
        }

        public byte[] toBytes() {
           String s = String.valueOf(bits);
           // This gives one byte per character, '0' or '1', not packed bits.
           return s.getBytes();
        }
}
