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
           // Eight bits a byte, most significant first, as BinaryCodec.toBinaryString reads them;
           // the last byte is padded with zeros.
           byte[] bytes = new byte[(s.length() + 7) / 8];
           for (int i = 0; i < s.length(); i++) {
                   if (s.charAt(i) == '1') {
                           bytes[i / 8] |= 0x80 >>> (i % 8);
                   }
           }
           return bytes;
        }
}
