/*
 * Turns one latitude answer into a fixed-width binary string. The constructor takes a question
 * name and a bit width from a two-part definition. render parses the answer to decimal degrees,
 * then adds 90 and scales by 10000 so latitudes from -90 to 90 become non-negative integers. It
 * then pads or trims the binary digits to the width. An absent or blank answer gives an empty
 * string.
 */
package com.belvaren.forms;

import java.util.Map;

import com.belvaren.log.AppLogger;
import org.apache.commons.lang3.StringUtils;
import org.raltalor.collect.android.utilities.GeoUtils;

public class BinaryLatField extends FormField {
    private static final String TAG = "BinaryLatField";

    private String question;
    private int bits;

    public BinaryLatField(String nodeDefinition) throws FormProcessingException {
        super(11);
        String[] parts = nodeDefinition.trim().split(",");
        if (parts.length != 2) {
            throw new FormProcessingException("BinaryLatField field requires two parts in definition: " + nodeDefinition);
        }
        question = parts[0].trim();
        AppLogger.debug(TAG, "BinaryLatField mQuestion " + question);

        try {
            bits = Integer.parseInt(parts[1].trim());
        } catch (NumberFormatException e) {
            throw new FormProcessingException(e);
        }
    }

    @Override
    public String render(Map<String, String> variables) throws FormProcessingException {
        if (variables.containsKey(question)) {
            String answer = variables.get(question);
            AppLogger.debug(TAG, "BinaryLatField answer is " + answer);
            if (answer.trim().length() > 0) {
                // Zero spaces means a plain number, while two or three spaces send the text to the
                // matching GeoUtils conversion; any other count leaves latLat at 0.0, which
                // encodes as 900000.
                int count = StringUtils.countMatches(answer.trim(), " ");
                double latLat = 0.0;
                switch (count) {
                    case 0:
                        // A non-numeric answer throws NumberFormatException, which is unchecked
                        // and propagates out of render.
                        latLat = Double.valueOf(answer);
                        break;
                    case 2:
                        latLat = GeoUtils.convertDecimalMinToDecimalDegrees(answer.trim());
                        break;
                    case 3:
                        latLat = GeoUtils.convertDMSToDecimalDegrees(answer.trim());
                        break;
                    default:
                        break;
                }
                // Example: -45.5 gives 44.5 * 10000 = 445000, which has 19 binary digits; bits 20
                // adds one leading zero and bits 16 keeps only the lowest 16 digits.
                double doubleValue = ((latLat + 90) * 10000);
                String toString = String.valueOf(doubleValue);

                int temp = (int) Math.round(Double.valueOf(toString));
                AppLogger.debug(TAG, "BinaryLatField temp" + temp);

                String binarytemp = Long.toBinaryString(temp);
                AppLogger.debug(TAG, "BinaryLatField temp value" + binarytemp + ":size is" + binarytemp.length());

                // Reversing, cutting to bits characters and reversing back keeps the low-order
                // digits and drops the high-order ones.
                if (bits < binarytemp.length()) {
                    AppLogger.debug(TAG, "BinaryLatField " + bits + "::" + binarytemp.length());
                    StringBuilder sb = new StringBuilder(binarytemp);
                    sb = sb.reverse();
                    binarytemp = sb.substring(0, bits);
                    sb = new StringBuilder(binarytemp);
                    sb = sb.reverse();
                    binarytemp = sb.toString();
                } else if (bits > binarytemp.length()) {
                    AppLogger.debug(TAG, "BinaryLatField " + bits + "::" + binarytemp.length());
                    StringBuilder sb = new StringBuilder(binarytemp);
                    sb = sb.reverse();
                    int zerosNumber = bits - sb.length();
                    for (int i = 0; i < zerosNumber; i++) {
                        binarytemp = sb.append("0").toString();
                    }
                    sb = new StringBuilder(binarytemp);
                    sb = sb.reverse();
                    binarytemp = sb.toString();
                }
                answer = binarytemp;
                AppLogger.debug(TAG, "BinaryLatField return answer is " + answer);
                return answer;
            }
        }
        return "";
    }
}
