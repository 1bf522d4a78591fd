package com.belvaren.forms;

import java.util.ArrayList;
import java.util.Map;

/**
 * Updates the answers of the listed source fields from the answer of the last-listed field, by
 * replacing, concatenating or summing.
 */
public class FormUpdateRule {
    private static final int MODE_REPLACE = 1;
    private static final int MODE_CONCAT = 2;
    private static final int MODE_SUM = 3;
    private static final int MODE_SUM_FLOAT = 4;

    private String separator = ""; // only used in CONCAT mode
    private int mode = MODE_REPLACE;
    // The fields that get updated
    private ArrayList<String> sourceFields;
    // The target field (i.e. what the update value will be taken from to update the other fields)
    private String targetField;

    /**
     * updateType "updateconcat", "updatesum" or "updatesumfloat" is matched case-insensitively.
     * Any other value, including null, means replace. ruleString is "a,b,...,target". With fewer
     * than two parts the rule stays inactive and apply returns false.
     */
    public FormUpdateRule(String updateType, String ruleString) {
        // separate by commas.
        if (updateType != null) {
            updateType = updateType.trim().toLowerCase();
            if (updateType.equals("updateconcat")) {
                mode = MODE_CONCAT;
            }
            else if (updateType.equals("updatesum")) {
                mode = MODE_SUM;
            }
            else if (updateType.equals("updatesumfloat")) {
                mode = MODE_SUM_FLOAT;
            }
        }
        ruleString = ruleString.trim();
        // Now look at the rule string to determine if it's a concat rule with any separator string specified
        if (mode == MODE_CONCAT) {
            // In concat mode a leading quoted separator is taken off. For example, '" - ",a,b'
            // gives separator " - " and rule "a,b". The separator cannot contain a quote. With no
            // comma after the closing quote, the quoted text stays in the rule.
            if (ruleString.length() > 1) {
                // Definitely a character there. Starts with a quote?
                if (ruleString.charAt(0) == '"') {
                    // Find the next quote char.
                    int nextQuote = ruleString.indexOf('\"', 1);
                    if (nextQuote != -1) {
                        separator = ruleString.substring(1, nextQuote);
                        // Check if there's a comma after this - look for it.
                        int comma = ruleString.indexOf(",", nextQuote);
                        if (comma != -1 && comma+1 < ruleString.length()) {
                            // Grab from this till the end of the string
                            ruleString = ruleString.substring(comma+1);
                        }
                    }
                }
            }
        }

        String[] rule = ruleString.split(",");
        if (rule != null && rule.length > 1) {
            sourceFields = new ArrayList<>(rule.length-1);
            for (int i = 0; i < rule.length-1; i++) {
                // Source names are not trimmed, while the target name is.
                sourceFields.add(rule[i]);
            }
            targetField = rule[rule.length-1].trim();
        }
    }

    public String getTargetField() {
        return this.targetField;
    }

    /**
     * Apply the rule to the passed in map.
     * @param answers
     * @return true if some kind of updating was done, false otherwise.
     */
    public boolean apply(Map<String, String> answers) {
        // Returns false while the rule is inactive or the target has no answer.
        if (sourceFields != null && targetField != null) {
            // 1st check the target field has an answer
            if (answers.containsKey(targetField)) {
                // With several sources, only those that already have an answer are overwritten. A
                // single source is always written.
                if (mode == MODE_REPLACE) {
                    boolean updated = false;
                    // Read from the target and set the source fields.
                    for (String sourceField : sourceFields) {
                        // Do not update if this source field does not exist in the answers yet.
                        if (!answers.containsKey(sourceField)) {
                            // A single source field is written even when it has no answer yet.
                            if (sourceFields.size() == 1)
                            {
                                answers.put(sourceField, answers.get(targetField));
                                updated = true;
                            } else
                                continue;
                        }
                        answers.put(sourceField, answers.get(targetField));
                        updated = true;
                    }
                    return updated;
                } else if (mode == MODE_CONCAT) {
                    // Appends the separator and then the target value. For example, "x" with "-"
                    // and "y" gives "x-y". Returns true even when nothing was written.
                    for (String sourceField : sourceFields) {
                        // Do not update if this source field does not exist in the answers yet.
                        if (!answers.containsKey(sourceField)) {
                            // A single source field is written even when it has no answer yet.
                            if (sourceFields.size() == 1)
                            {
                                answers.put(sourceField, answers.get(targetField));
                                continue;
                            } else
                                continue;
                        }

                        if (answers.containsKey(sourceField)) {
                            // concat!
                            String concatedAnswer = answers.get(sourceField) + separator + answers.get(targetField);
                            answers.put(sourceField, concatedAnswer);
                        } else {
                            answers.put(sourceField, answers.get(targetField));
                        }
                    }
                    return true;
                } else if (mode == MODE_SUM) {
                    // Only the first source field is used, and any others are ignored. Source "3"
                    // plus target "4" gives "7". A non-numeric value on either side returns false
                    // and leaves the map unchanged.
                    try {
                        int targetValue = Integer.parseInt(answers.get(targetField));
                        if (answers.containsKey(sourceFields.get(0))) {
                            targetValue += Integer.parseInt(answers.get(sourceFields.get(0)));
                        }
                        answers.put(sourceFields.get(0), String.valueOf(targetValue));
                        return true;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else if (mode == MODE_SUM_FLOAT) {
                    try {
                        // The result is written with String.valueOf(float), so "3" plus "4" gives
                        // "7.0".
                        float targetValue = Float.parseFloat(answers.get(targetField));
                        if (answers.containsKey(sourceFields.get(0))) {
                            targetValue += Float.parseFloat(answers.get(sourceFields.get(0)));
                        }
                        answers.put(sourceFields.get(0), String.valueOf(targetValue));
                        return true;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }
}
