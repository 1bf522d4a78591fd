package com.belvaren.forms;

import java.util.Map;

/**
 * Return substring.
 * The field definition must be of the form: [field],[start index],[length]
 * If the passed in value is not at least as long as start + length then the whole value is returned.
 *
 */
public class SubstringField extends com.belvaren.forms.FormField {
    private String fieldName;
    /**
     * endIndex is exclusive and equals start plus length. For example, "2,3" selects indices 2 to
     * 4.
     */
    private int startIndex, endIndex;

    /**
     * A start or length that is not a number is rethrown as FormProcessingException.
     */
    public SubstringField(String definition) throws FormProcessingException {
        super(3);
        String parts[] = definition.trim().split(",");
        if (parts.length != 3) {
            throw new FormProcessingException("Substring field requires three parts in definition: " + definition);
        }
        fieldName = parts[0].trim();
        try {
            startIndex = Integer.parseInt(parts[1].trim());
            endIndex = startIndex + Integer.parseInt(parts[2].trim());
        } catch (NumberFormatException e) {
            throw new FormProcessingException(e);
        }

    }

    @Override
    public String render(Map<String,String> answers) throws FormProcessingException {

        String value = "";
        if (answers.containsKey(fieldName)) {
            value = answers.get(fieldName);
            // Only the end is checked against the length. "ABCDEF" with start 2 and length 3 gives
            // "CDE", while "ABCD" is returned whole. A missing field gives "".
            if (value.length() >= endIndex) {
                value = value.substring(startIndex, endIndex);
            }
            else {
                // Don't have enough characters, so return the full value.
            }
        }
        return value;
    }
}
