/*
 * Decodes a received forecast message from its bits. The byte-array constructor of FreeFormMessage
 * first copies the bytes and reads the eight-byte header. This class then skips the first 48 bits
 * and uses a BitReader to read fixed-width fields in sequence: the issue time, a name, and a
 * two-bit category. The name is three letters of five bits each, followed by four groups of 4, 4,
 * 5 and 20 bits that BinaryCodec.binaryToPaddedDecimal turns into text with widths 4, 2, 2 and 6.
 * All fields are set in the constructor.
 */
package com.belvaren.message;

import androidx.annotation.NonNull;

import com.belvaren.alert.db.BinaryCodec;

import java.util.Calendar;

public class ForecastMessage extends FreeFormMessage {
    private final int category;
    private Calendar issueTime;
    private String name;
    private static final int UNUSED_VALUE = 0;

    public ForecastMessage(byte[] buffer){
        super(buffer);

        // Convert the bytes to a bit string as the message is in bits
        String bitString = BinaryCodec.toBinaryString(buffer);
        // Read the bit string in groups of bits
        BinaryCodec.BitReader reader = new BinaryCodec.BitReader(bitString);

        // Skip the first 48 bits
        reader.nextBits(48);

        // Four bits give years 2010 through 2025.
        final int year = 2010 + BinaryCodec.binaryToInt(reader.nextBits(4));
        final int month = BinaryCodec.binaryToInt(reader.nextBits(4));
        final int day = BinaryCodec.binaryToInt(reader.nextBits(5));
        final int hour = BinaryCodec.binaryToInt(reader.nextBits(5));
        final int minute = BinaryCodec.binaryToInt(reader.nextBits(6));

        issueTime = Calendar.getInstance();
        issueTime.set(year, month, day, hour, minute);

        // The next few bits give us the forecast name
        name =
                // Three letters of 5 bits each
                decodeLetters(reader.nextBits(3 * 5)) +
                BinaryCodec.binaryToPaddedDecimal(reader.nextBits(4), 4) +
                BinaryCodec.binaryToPaddedDecimal(reader.nextBits(4), 2) +
                BinaryCodec.binaryToPaddedDecimal(reader.nextBits(5), 2) +
                BinaryCodec.binaryToPaddedDecimal(reader.nextBits(5 * 4), 6);


        // The category follows the name, after 48+24+15+4+4+5+20 = 120 bits, so it occupies bits
        // 120 and 121.
        category = BinaryCodec.binaryToInt(reader.nextBits(2));
    }

    /**
     * Takes five bits at a time and adds the value to 'A', so 00010 gives 'C'; a remainder shorter
     * than five bits is ignored.
     */
    private String decodeLetters(@NonNull String bitString) {
        StringBuilder out = new StringBuilder();
        int bitCount = bitString.length();
        for (int i = 0; i < bitCount / 5; i++)
        {
            int bits = BinaryCodec.binaryToInt(bitString.substring(i*5, (i+1)*5));
            out.append((char) ('A' + bits));
        }
        return out.toString();
    }

    public int getHeaderLength() {
        // Category 0 gives a header length of 6, and any other category gives 7.
        return category == UNUSED_VALUE ? 6 : 7;
    }

    public Calendar getTime() {
        return issueTime;
    }

    public String getName() {
        return name;
    }

    public int getCategory() {
        return category;
    }
}
