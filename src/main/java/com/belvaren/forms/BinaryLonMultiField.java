/*
 * Encodes a longitude given as degrees, minutes, seconds and a hemisphere into a fixed-width
 * binary string. Five comma-separated parts name separate degree, minute, second and hemisphere
 * questions plus a bit width. Two parts name one question holding all four values plus the width,
 * and the part count fixes the mode render uses. render sums the parts into decimal degrees and
 * adds 180 for the western hemisphere instead of negating. It then scales by 10000 and hands the
 * rounded integer with bits to FormProcessor.toBinaryString.
 */
package com.belvaren.forms;

import java.util.Map;

import com.belvaren.log.AppLogger;

public class BinaryLonMultiField extends FormField {
    private static final String TAG = "BinaryLonMultiField";

    private String question;
    private String lonDegressQuestion;
    private String lonMinutesQuestion;
    private String lonSecondsQuestion;
    private String lonHemQuestion;

    /**
     * This is 5 or 2 for every constructed instance, because the constructor throws for any other
     * part count.
     */
    private int mode;
    private int bits;

    public BinaryLonMultiField(String nodeDefinition) throws FormProcessingException {
        super(18);
        String[] parts = nodeDefinition.trim().split(",");

        if (parts.length == 5) {
            lonDegressQuestion = parts[0].trim();
            lonMinutesQuestion = parts[1].trim();
            lonSecondsQuestion = parts[2].trim();
            lonHemQuestion = parts[3].trim();

            mode = 5;

            AppLogger.debug(TAG, "BinaryLonMultiField mLonDegressQuestion " + lonDegressQuestion);
            AppLogger.debug(TAG, "BinaryLonMultiField mLonMinutesQuestion " + lonMinutesQuestion);
            AppLogger.debug(TAG, "BinaryLonMultiField mLonSecondsQuestion " + lonSecondsQuestion);
            AppLogger.debug(TAG, "BinaryLonMultiField mLonHemQuestion " + lonHemQuestion);

            try {
                bits = Integer.parseInt(parts[4].trim());
                AppLogger.debug(TAG, "BinaryLonMultiField mBits " + bits);
            } catch (NumberFormatException e) {
                throw new FormProcessingException(e);
            }

        } else if (parts.length == 2) {
            mode = 2;
            question = parts[0].trim();
            try {
                bits = Integer.parseInt(parts[1].trim());
                AppLogger.debug(TAG, "BinaryLonMultiField mBits " + bits);
            } catch (NumberFormatException e) {
                throw new FormProcessingException(e);
            }
        } else {
            throw new FormProcessingException("BinaryLonMultiField field requires five or two parts in definition: " + nodeDefinition);
        }
    }

    @Override
    public String render(Map<String, String> variables) throws FormProcessingException {
        // These fallbacks apply when a mode-5 question is missing or not an integer: zero for each
        // angle part, and 1, treated as east, for the hemisphere.
        int lonDegAnswer = 0;
        int lonMinAnswer = 0;
        int lonSecAnswer = 0;
        int lonHemAnswer = 1;
        if (mode == 5) {
            if (variables.containsKey(lonDegressQuestion)) {
                try {
                    lonDegAnswer = Integer.valueOf(variables.get(lonDegressQuestion).trim());
                } catch (NumberFormatException e) {
                    // A bad mode-5 value is only logged and its default kept, whereas mode 2
                    // rethrows as FormProcessingException.
                    AppLogger.errorWithStackTrace(TAG, "Bad answer for lon degrees: " + variables.get(lonDegressQuestion).trim(), e);
                }
            }
            if (variables.containsKey(lonMinutesQuestion)) {
                try {
                    lonMinAnswer = Integer.valueOf(variables.get(lonMinutesQuestion).trim());
                } catch (NumberFormatException e) {
                    AppLogger.errorWithStackTrace(TAG, "Bad answer for lon minutes: " + variables.get(lonMinutesQuestion).trim(), e);
                }
            }
            if (variables.containsKey(lonSecondsQuestion)) {
                try {
                    lonSecAnswer = Integer.valueOf(variables.get(lonSecondsQuestion).trim());
                } catch (NumberFormatException e) {
                    AppLogger.errorWithStackTrace(TAG, "Bad answer for lon seconds: " + variables.get(lonSecondsQuestion).trim(), e);
                }
            }
            if (variables.containsKey(lonHemQuestion)) {
                try {
                    // Only the sign of this integer matters later: any negative value counts as
                    // west, and zero or positive counts as east.
                    lonHemAnswer = Integer.valueOf(variables.get(lonHemQuestion).trim());
                } catch (NumberFormatException e) {
                    AppLogger.errorWithStackTrace(TAG, "Bad answer for lon hemisphere: " + variables.get(lonHemQuestion).trim(), e);
                }

            }
        } else if (mode == 2) {
            if (variables.containsKey(question)) {
                try {
                    String latline = variables.get(question).trim();
                    // Expects four space-separated tokens: hemisphere letter, then integer
                    // degrees, minutes and seconds. Fewer tokens throw
                    // ArrayIndexOutOfBoundsException, which is not caught here. If a later token
                    // fails to parse, a FormProcessingException is thrown.
                    String[] quadrentVariables = latline.split(" ");
                    // anything other than "W" counts as the eastern hemisphere
                    int hemAnswer = 1;
                    // For example, "W 75° 15' 0''" gives hemisphere -1, degrees 75, minutes 15 and
                    // seconds 0.
                    if (quadrentVariables[0].equals("E")) {
                        hemAnswer = 1;
                    } else if (quadrentVariables[0].equals("W")) {
                        hemAnswer = -1;
                    }
                    lonHemAnswer = hemAnswer;
                    lonDegAnswer = Integer.valueOf(quadrentVariables[1].replace("°", ""));
                    lonMinAnswer = Integer.valueOf(quadrentVariables[2].replace("'", ""));
                    lonSecAnswer = Integer.valueOf(quadrentVariables[3].replace("'", ""));
                    AppLogger.debug(TAG, "lATITUDE : " + latline);
                } catch (NumberFormatException e) {
                    AppLogger.errorWithStackTrace(TAG, "Bad answer for lon: " + variables.get(question).trim(), e);
                    throw new FormProcessingException(e);
                }
            } else {
                // A missing combined question gives an empty string, whereas mode 5 with no
                // answers encodes its defaults as 0.
                return "";
            }
        }

        AppLogger.debug(TAG, "Deg : " + lonDegAnswer);
        AppLogger.debug(TAG, "Min : " + lonMinAnswer);
        AppLogger.debug(TAG, "Sec : " + lonSecAnswer);
        AppLogger.debug(TAG, "Hem : " + lonHemAnswer);

        // Example: 75, 15 and 0 give 75 + 0.25 + 0 = 75.25.
        double lonLat = lonDegAnswer + ((double) lonMinAnswer / 60) + ((double) lonSecAnswer / (60 * 60));

        // Western values are offset rather than negated, so W 75.25 becomes 255.25 and encodes as
        // 2552500, while E 75.25 encodes as 752500.
        if (lonHemAnswer < 0) {
            lonLat = lonLat + 180.0;
        }

        double doubleValue = lonLat * 10000;

        // Adding 0.5 before truncating rounds non-negative values to the nearest integer, which
        // absorbs floating-point error from the fractional minutes and seconds.
        int temp = (int) (doubleValue + 0.5);
        String answer = FormProcessor.toBinaryString(temp, bits);
        AppLogger.debug(TAG, "BinaryLonMultiField return answer is " + answer);
        return answer;
    }
}
