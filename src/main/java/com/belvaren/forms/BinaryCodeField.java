/*
 * Encodes a text answer as a string of '0' and '1' characters, five bits per character. The
 * constructor parses the definition once. render then reads the answer for the question from
 * params, or in fixed mode encodes the question text itself. Each character maps to its offset
 * from 'A'. Input beyond the character count is cut off, and short input is padded with 11010.
 */
package com.belvaren.forms;

import com.belvaren.log.AppLogger;
import java.util.Map;

public class BinaryCodeField extends FormField {
    private static final String TAG = "BinaryCodeField";

    private int mLength;
    private String mQuestion;
    private boolean mFixed = false;


    /**
     * BinaryCodeField.
     * @param definition     format is: questionId, length of the output, fixed.
     * @throws FormProcessingException Thrown when the definition is invalid or malformed.
     */
    public BinaryCodeField(String definition) throws FormProcessingException {
        super(14);

        AppLogger.debug(TAG, "BinaryCodeField def " + definition);

        String[] parts = definition.trim().split(",");

        if (parts.length != 2 && parts.length != 3) {
            throw new FormProcessingException("BinaryCodeField field requires two parts in definition: " +
                    definition);
        }

        mQuestion = parts[0].trim();
        AppLogger.debug(TAG, "BinaryCodeField mQuestion " + mQuestion);

        // Get the length
        try {
            mLength = Integer.parseInt(parts[1].trim());
        } catch (NumberFormatException ne) {
            throw new FormProcessingException(ne);
        }

        // Only an exact, case-sensitive "fixed" turns fixed mode on; only the whole definition is
        // trimmed, so a space after the comma leaves it off.
        mFixed = (parts.length==3 && parts[2].equals("fixed"));
    }



    @Override
    public String render(Map<String, String> params)
            throws FormProcessingException {

        // This reduces to fixed mode or the key being present; a missing answer in non-fixed mode
        // falls through to the empty result.
        if (!mFixed && params.containsKey(mQuestion) || mFixed) {

            String input;
            if (mFixed) {
                input = mQuestion;
            }
            else {
                input = params.get(mQuestion);
            }

            if (input.trim().length() > 0) {
                AppLogger.debug(TAG, "Input: " + input);

                String rawOutput = "";
                String binaryByte = "";

                // Output is always five times mLength bits. With mLength 3 and input "Ab": A gives
                // 00000, b is upper-cased to B giving 00001, and the missing third character adds
                // 11010, giving 000000000111010.
                for (int i = 0; i < mLength; i++) {

                    if (i < input.length()) {
                        // Set value
                        binaryByte = Integer.toBinaryString(Character.toUpperCase(input.charAt(i)) - 'A');
                    } else {
                        // Pad with the space code
                        AppLogger.debug(TAG, "Append space 11010");
                        binaryByte = "11010";
                    }

                    // Characters below 'A' give a negative difference, which toBinaryString writes
                    // as 32 bits; this keeps the lowest five, so '1' (49 - 65 = -16) becomes
                    // 10000.
                    if (5 < binaryByte.length()) {

                        // right-justified trim
                        binaryByte = new StringBuilder(binaryByte).reverse().substring(0, 5);
                        binaryByte = new StringBuffer(binaryByte).reverse().toString();

                    } else if (5 > binaryByte.length()) {
                        // Zero padding works by reversing, appending zeros and reversing back, so
                        // "10" becomes "00010".
                        String binByReverse = new StringBuilder(binaryByte).reverse().toString();
                        int lengthBinByReverse = binByReverse.length();
                        int lengthWithZeropad = 5 - lengthBinByReverse;

                        for (int j = 0; j < lengthWithZeropad; j++) {
                            binByReverse = new StringBuilder(binByReverse).append("0").toString();
                        }
                        binaryByte = new StringBuffer(binByReverse).reverse().toString();
                    }

                    AppLogger.debug(TAG, "Char code: " + binaryByte);
                    rawOutput = new StringBuilder(rawOutput).append(String.valueOf(binaryByte)).toString();

                }

                AppLogger.debug(TAG, "Final output: " + rawOutput);
                return rawOutput;
            }
        }
        // Blank input also ends here, giving an empty string rather than padded spaces.
        return "";
    }
}
