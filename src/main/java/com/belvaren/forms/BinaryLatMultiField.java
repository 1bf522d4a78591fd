/*
 * Encodes a latitude given as degrees, minutes, seconds and a hemisphere into a fixed-width binary
 * string. The constructor picks a mode from the number of comma-separated parts. Five parts name
 * separate degree, minute, second and hemisphere questions plus a bit width, and two parts name
 * one question holding all four values plus the width. render gathers the four numbers according
 * to the mode and combines them into signed decimal degrees. It then shifts by 90, scales by 10000
 * and passes the rounded integer with bits to FormProcessor.toBinaryString.
 */
package com.belvaren.forms;

import java.util.Map;

import com.belvaren.log.AppLogger;

public class BinaryLatMultiField extends FormField {
    private static final String TAG = "BinaryLatMultiField";

    private String question;
    private String latDegressQuestion;
    private String latMinutesQuestion;
    private String latSecondsQuestion;
    private String latHemQuestion;

    /**
     * Set only by the constructor, to 5 or 2 to match the part count, and read by render to choose
     * how the answers are gathered.
     */
    private int mode;
    private int bits;

    public BinaryLatMultiField(String nodeDefinition) throws FormProcessingException {
        super(17);
        String[] parts = nodeDefinition.trim().split(",");

        if (parts.length == 5) {
            latDegressQuestion = parts[0].trim();
            latMinutesQuestion = parts[1].trim();
            latSecondsQuestion = parts[2].trim();
            latHemQuestion = parts[3].trim();

            mode = 5;

            AppLogger.debug(TAG, "BinaryLatMultiField mLatDegressQuestion " + latDegressQuestion);
            AppLogger.debug(TAG, "BinaryLatMultiField mLatMinutesQuestion " + latMinutesQuestion);
            AppLogger.debug(TAG, "BinaryLatMultiField mLatSecondsQuestion " + latSecondsQuestion);
            AppLogger.debug(TAG, "BinaryLatMultiField mLatHemQuestion " + latHemQuestion);

            try {
                bits = Integer.parseInt(parts[4].trim());
                AppLogger.debug(TAG, "BinaryLatMultiField mBits " + bits);
            } catch (NumberFormatException e) {
                throw new FormProcessingException(e);
            }

        } else if (parts.length == 2) {
            question = parts[0].trim();
            mode = 2;
            try {
                bits = Integer.parseInt(parts[1].trim());
                AppLogger.debug(TAG, "BinaryLatMultiField mBits " + bits);
            } catch (NumberFormatException e) {
                throw new FormProcessingException(e);
            }
        } else {
            // Any part count other than five or two is rejected, so every constructed instance has
            // mode 5 or 2.
            throw new FormProcessingException("BinaryLatMultiField field requires five or two parts in definition: " + nodeDefinition);
        }
    }

    @Override
    public String render(Map<String, String> variables) throws FormProcessingException {
        // These defaults stand when a mode-5 question is absent or its answer is not an integer:
        // zero for degrees, minutes and seconds, and 1 as the hemisphere multiplier.
        int latDegAnswer = 0;
        int latMinAnswer = 0;
        int latSecAnswer = 0;
        int latHemAnswer = 1;
        // Mode 5 never returns early, so with no answers at all the defaults give (0 + 90) * 10000
        // = 900000.
        if (mode == 5) {
            if (variables.containsKey(latDegressQuestion)) {
                try {
                    latDegAnswer = Integer.valueOf(variables.get(latDegressQuestion).trim());
                } catch (NumberFormatException e) {
                    // A bad mode-5 value is only logged and its default kept, whereas mode 2
                    // rethrows.
                    AppLogger.errorWithStackTrace(TAG, "Bad answer for lat degrees: " + variables.get(latDegressQuestion).trim(), e);
                }
            }
            if (variables.containsKey(latMinutesQuestion)) {
                try {
                    latMinAnswer = Integer.valueOf(variables.get(latMinutesQuestion).trim());
                } catch (NumberFormatException e) {
                    AppLogger.errorWithStackTrace(TAG, "Bad answer for lat minutes: " + variables.get(latMinutesQuestion).trim(), e);
                }
            }
            if (variables.containsKey(latSecondsQuestion)) {
                try {
                    latSecAnswer = Integer.valueOf(variables.get(latSecondsQuestion).trim());
                } catch (NumberFormatException e) {
                    AppLogger.errorWithStackTrace(TAG, "Bad answer for lat seconds: " + variables.get(latSecondsQuestion).trim(), e);
                }
            }
            if (variables.containsKey(latHemQuestion)) {
                try {
                    // The hemisphere answer multiplies the whole latitude, for example -1 for
                    // south, and is used with whatever magnitude it has.
                    latHemAnswer = Integer.valueOf(variables.get(latHemQuestion).trim());
                } catch (NumberFormatException e) {
                    AppLogger.errorWithStackTrace(TAG, "Bad answer for lat hemisphere: " + variables.get(latHemQuestion).trim(), e);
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
                    // anything other than "S" counts as the northern hemisphere
                    int hem = 1;
                    // For example, "S 12° 30' 36''" gives hem -1, degrees 12, minutes 30 and
                    // seconds 36; replace removes every apostrophe, so a doubled one after the
                    // seconds is stripped too.
                    if (quadrentVariables[0].equals("N")) {
                        hem = 1;
                    } else if (quadrentVariables[0].equals("S")) {
                        hem = -1;
                    }
                    latHemAnswer = hem;
                    latDegAnswer = Integer.valueOf(quadrentVariables[1].replace("°", ""));
                    latMinAnswer = Integer.valueOf(quadrentVariables[2].replace("'", ""));
                    latSecAnswer = Integer.valueOf(quadrentVariables[3].replace("'", ""));
                    AppLogger.debug(TAG, "lATITUDE : " + latline);
                } catch (NumberFormatException e) {
                    AppLogger.errorWithStackTrace(TAG, "Bad answer for lat: " + variables.get(question).trim(), e);
                    throw new FormProcessingException(e);
                }
            } else {
                // Unlike mode 5, a missing combined question yields an empty string rather than an
                // encoded default.
                return "";
            }
        }
        AppLogger.debug(TAG, "Deg : " + latDegAnswer);
        AppLogger.debug(TAG, "Min : " + latMinAnswer);
        AppLogger.debug(TAG, "Sec : " + latSecAnswer);
        AppLogger.debug(TAG, "Hem : " + latHemAnswer);

        // Example: 12, 30 and 36 give 12 + 0.5 + 0.01 = 12.51; with hemisphere -1 the next line
        // gives (-12.51 + 90) * 10000 = 774900.
        double latLat = latDegAnswer + ((double) latMinAnswer / 60) + ((double) latSecAnswer / (60 * 60));

        double doubleValue = ((latLat * latHemAnswer) + 90) * 10000;

        // Adding 0.5 before the cast rounds to nearest for non-negative values, so a product that
        // came out as 774899.9999999 would still become 774900.
        int temp = (int) (doubleValue + 0.5);
        String answer = FormProcessor.toBinaryString(temp, bits);
        AppLogger.debug(TAG, "BinaryLatMultiField return answer is " + answer);
        return answer;
    }

}
