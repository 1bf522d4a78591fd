/*
 * Turns one longitude answer into a fixed-width binary string. The constructor takes a question
 * name and a bit width from a two-part definition. render parses the answer to decimal degrees and
 * moves negative values into the 0 to 360 range. It then scales by 10000, rounds, and pads or
 * trims the binary digits to the width. An absent or blank answer gives an empty string.
 */
package com.belvaren.forms;

import java.util.Map;

import com.belvaren.log.AppLogger;
import org.apache.commons.lang3.StringUtils;
import org.raltalor.collect.android.utilities.GeoUtils;

public class BinaryLonField extends FormField {
    private static final String TAG = "BinaryLonField";

    private String question;
    private int bits;

    public BinaryLonField(String nodeDefinition) throws FormProcessingException {
        super(12);
        String[] parts = nodeDefinition.trim().split(",");
        if (parts.length != 2) {
            throw new FormProcessingException("BinaryLonField field requires three parts in definition: " + nodeDefinition);
        }
        question = parts[0].trim();
        AppLogger.debug(TAG, "BinaryLonField mQuestion " + question);

        try {
            bits = Integer.parseInt(parts[1].trim());
        } catch (NumberFormatException e) {
            throw new FormProcessingException(e);
        }
    }

    @Override
    public String render(Map<String, String> variables) throws FormProcessingException {
        double lonLat = 0.0;
        if (variables.containsKey(question)) {
            String answer = variables.get(question);
            AppLogger.debug(TAG, "BinaryLonField answer is " + answer);
            if (answer.trim().length() > 0) {

                // Zero spaces means a plain number, while two or three spaces use the matching
                // GeoUtils conversion; any other count leaves lonLat at 0.0, which encodes as
                // zeros.
                int count = StringUtils.countMatches(answer.trim(), " ");
                switch (count) {
                    case 0:
                        // Non-numeric text throws NumberFormatException, which is unchecked and
                        // propagates out of render.
                        lonLat = Double.valueOf(answer);
                        break;
                    case 2:
                        lonLat = GeoUtils.convertDecimalMinToDecimalDegrees(answer.trim());
                        break;
                    case 3:
                        lonLat = GeoUtils.convertDMSToDecimalDegrees(answer.trim());
                        break;
                    default:
                        break;
                }
                // West longitudes are moved past zero, so -75.25 becomes 284.75 and then 2847500,
                // a number with 22 binary digits.
                if (lonLat < 0) {
                    lonLat += 360.0;
                }
                double doubleValue = lonLat * 10000;
                String toString = String.valueOf(doubleValue);

                int temp = (int) Math.round(Double.valueOf(toString));
                AppLogger.debug(TAG, "BinaryLonField temp" + temp);

                String binarytemp = Long.toBinaryString(temp);
                AppLogger.debug(TAG, "BinaryLonField temp value" + binarytemp + ":size is" + binarytemp.length());

                // When the value is too wide, reversing, cutting and reversing back keeps the
                // lowest bits digits.
                if (bits < binarytemp.length()) {
                    AppLogger.debug(TAG, "BinaryLonField " + bits + "::" + binarytemp.length());
                    StringBuilder sb = new StringBuilder(binarytemp);
                    sb = sb.reverse();
                    binarytemp = sb.substring(0, bits);
                    sb = new StringBuilder(binarytemp);
                    sb = sb.reverse();
                    binarytemp = sb.toString();
                } else if (bits > binarytemp.length()) {
                    AppLogger.debug(TAG, "BinaryLonField " + bits + "::" + binarytemp.length());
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
                AppLogger.debug(TAG, "BinaryLonField return answer is " + answer);
                return answer;
            }
        }
        return "";
    }
}
