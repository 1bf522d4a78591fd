/*
 * Turns a form answer, or with the fixed flag the question text itself, into a string of '0' and
 * '1' characters, eight per byte. The constructor parses the comma-separated definition into
 * question, bits, count and fixed. render counts how many count-sized blocks the answer fills,
 * rounding up, and optionally writes that block count in exactly bits bits. It then appends the
 * answer's bits and enough zero bytes to fill the last block. asciiToBinary does the per-byte
 * conversion, and splitEqually cuts a string into fixed-length pieces.
 */
package com.belvaren.forms;

import com.belvaren.log.AppLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
    Encodes an answer as a string of binary ASCII (8 bits per character).
    Definition: [question],[bits],[count][,fixed]
    When bits > 0 the result is prefixed with the number of count-sized blocks in the answer,
    written with exactly that many bits. The result is padded with zero bytes to a whole
    number of blocks. With "fixed" the question text itself is encoded.
*/

public class BinaryAsciiField extends com.belvaren.forms.FormField {
    private static final String TAG = "BinaryAsciiField";
    private String question;
    private int bits;
    private int count;
    private boolean fixed = false;

    public BinaryAsciiField(String definition) throws FormProcessingException {
        super(15);
        AppLogger.debug(TAG,"BinaryAsciiField def " + definition);
        // The definition is trimmed as a whole, but parts 1 and 2 are not. A space around a number
        // makes Integer.valueOf throw, which is rethrown as FormProcessingException.
        String parts[] = definition.trim().split(",");
        AppLogger.debug(TAG, "BinaryAsciiField parts length " + parts.length);
        if (parts.length != 3 && parts.length != 4) {
            throw new FormProcessingException("BinaryAsciiField field requires three parts in definition: " + definition);
        }
        question = parts[0].trim();
        AppLogger.debug(TAG, "BinaryAsciiField mQuestion " + question);
        try {
            bits = Integer.valueOf(parts[1]);
            count = Integer.valueOf(parts[2]);
            AppLogger.debug(TAG, "BinaryAsciiField mBits " + bits);
            AppLogger.debug(TAG, "BinaryAsciiField mCount " + count);
        } catch (NumberFormatException e) {
            throw new FormProcessingException(e);
        }

        // The fourth part turns fixed on only when it equals "fixed" exactly; any other text is
        // ignored.
        if (parts.length == 4 && parts[3].equals("fixed")) {
            fixed = true;
        }
    }

    @Override
    public String render(Map<String,String> answers) throws FormProcessingException {
        String value;
        // Encodes when fixed is set or the question has an answer; otherwise render returns an
        // empty string.
        if ((fixed == false && answers.containsKey(question)) || fixed == true) {
            String noOfBits = "";
            String answer;
            if (fixed == false) {
                answer = answers.get(question);
            } else {
                 answer = question;
            }
            AppLogger.debug(TAG, "BinaryAsciiField pre-answer" + answer);
            // The trim only decides whether the answer is blank; the untrimmed answer is what gets
            // encoded.
            if (answer.trim().length() > 0) {
                int noofBlanks = 0;
                int finalCount = answer.length();
                int remainder = 0;
                // finalCount is the block count rounded up. For 5 characters and count 4, 5/4 is 1
                // in integer division, and adding 0.5 rounds to 2, with 3 blank bytes needed. For
                // 8 characters the count is exactly 2, with no blanks.
                if (answer.length() % count != 0) {
                    remainder = answer.length() % count;
                    noofBlanks = count - remainder;
                    finalCount = Math.round((answer.length() / count) + 0.5f);

                } else {
                    remainder = answer.length() % count;
                    finalCount = answer.length() / count;
                }

                AppLogger.debug(TAG,"BinaryAsciiField mNoofBlanks" + noofBlanks);

                // convert

                if (bits > 0) {
                    AppLogger.debug(TAG,"BinaryAsciiField mCount " + count);
                    AppLogger.debug(TAG,"BinaryAsciiField answer length " + answer.length());
                    AppLogger.debug(TAG,"BinaryAsciiField final count " + finalCount);
                    // With bits > 0 the block count becomes the prefix, which is fitted below to
                    // exactly bits characters.
                    noOfBits = Integer.toBinaryString(finalCount);

                    // Keeps the low bits. finalCount 5 is "101"; with bits 2, reversing, taking
                    // two characters and reversing back gives "01".
                    if (bits < noOfBits.length()) {
                        // keep only the lowest bits
                        AppLogger.debug(TAG,"BinaryAsciiField " + bits + "::" + noOfBits.length());
                        StringBuilder builder = new StringBuilder(noOfBits);
                        noOfBits = builder.reverse().substring(0,bits);
                        noOfBits = new StringBuilder(noOfBits).reverse().toString();
                    } else if (bits > noOfBits.length()){
                        // pad with leading zeros
                        StringBuilder builder = new StringBuilder(noOfBits).reverse();
                        AppLogger.debug(TAG, "BinaryAsciiField " + bits + "::" + noOfBits.length());
                        // E.g. finalCount 2 is "10" and bits is 4. Two zeros go on the reversed
                        // string, so after reversing back it reads "0010".
                        int diff = bits - builder.length();
                        for ( int l =0; l < diff; l++){
                            builder.append("0");
                        }
                        noOfBits = new StringBuilder(builder.toString()).reverse().toString();
                    }
                    AppLogger.debug(TAG,"BinaryAsciiField final answer " + answer);
                }

                AppLogger.debug(TAG,"BinaryAsciiField final AsciiToBinary(answer) " + asciiToBinary(answer));
                // The prefix, if any, comes first, then eight bits for each byte of the answer.
                noOfBits = noOfBits +  asciiToBinary(answer);
                StringBuilder builder = new StringBuilder(noOfBits);
                // Each blank adds one zero byte. 5 characters with count 4 end with 3 zero bytes,
                // which fill the second block.
                for ( int l =0; l < noofBlanks; l++){
                    builder.append("00000000");
                }
                noOfBits = builder.toString();
                value = new StringBuilder(noOfBits).toString();
                AppLogger.debug(TAG,"BinaryAsciiField final value " + value);

            } else {
                // Blank answer.
                 value = "";
            }
            return value;
        }

        // if no value found, leave it blank.
        return "";
    }


    /**
     * Converts the string's bytes, taken in the platform default charset, to bits, most
     * significant bit first.
     */
    public static String asciiToBinary(String answer) {

        byte[] bytes = answer.getBytes();

        StringBuilder binary = new StringBuilder();

        for (byte b : bytes) {

            // The byte is sign-extended here, but only bit 7 is tested after each left shift. Each
            // pass therefore reads the next lower bit of the original byte.
            int val = b;

            for (int i = 0; i < 8; i++) {

                binary.append((val & 128) == 0 ? 0 : 1);

                val <<= 1;

            }

        }

        return binary.toString();
    }

    /**
     * Cuts B into pieces of n characters, with a shorter last piece. E.g. "abcdefg" with 3 gives
     * "abc", "def", "g"; an empty B gives an empty list.
     */
    public static List<String> splitEqually(String B, int n){

        // Number of parts of length n
        int len = (B.length() + n - 1) / n;

        // Stores the partitioned parts
        List<String> parts = new ArrayList<>(len);

        // Split the String
        for (int i = 0; i < B.length(); i += n) {

            // Add the current substring
            parts.add(B.substring(i, Math.min(B.length(), i + n)));
            AppLogger.debug(TAG,"BinaryAsciiField splitEqually" + B.substring(i, Math.min(B.length(), i + n)));
        }
        return parts;
    }

}
