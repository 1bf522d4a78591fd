/*
 * Turns a numeric answer into a one-bit sign. It returns "1" when the answer text starts with '-',
 * "0" for any other non-blank answer, and an empty string when the question is unanswered or
 * blank. The whole constructor argument, untrimmed, is used as the question key.
 */
package com.belvaren.forms;

import com.belvaren.log.AppLogger;

import java.util.Map;

public class BinarySignField extends FormField {
    private static final String TAG = BinarySignField.class.getName();

    private static final String NEGATIVE_SIGN = "-";
    private String question;


    public BinarySignField(String part) throws FormProcessingException {
        super(16);

        question = part;
    }

    @Override
    public String render(Map<String, String> answers) throws FormProcessingException {
        String result;

        if (answers.containsKey(question)) {
            String answer = answers.get(question);

            if (answer.trim().length() > 0) {
                AppLogger.debug(TAG, "BinarySignField" + answer);
                // The blank test trims the answer but this test does not, so ' -5' with a leading
                // space gives "0".
                if (answer.startsWith(NEGATIVE_SIGN)) {
                    AppLogger.debug(TAG, "negative " + answer);
                    result = "1";
                } else {
                    AppLogger.debug(TAG, "positive " + answer);
                    result = "0";
                }

            } else {
                result = "";
            }
        } else {
            result = "";
        }

        return result;

    }
}
