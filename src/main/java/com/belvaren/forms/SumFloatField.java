/*
 * Adds the numeric answers named in a comma-separated list and renders the total with
 * String.valueOf. Missing or blank answers are skipped; if none remain the result is empty, and
 * any non-numeric answer throws.
 */
package com.belvaren.forms;

import java.util.ArrayList;
import java.util.Map;

public class SumFloatField extends FormField {

    ArrayList<String> fieldNames;

    public SumFloatField(String fieldDescription) {
        super(TYPE_CODE_5);
        fieldNames = new ArrayList<String>();
        String[] params = fieldDescription.trim().split(",");
        // Names are kept untrimmed, so "a, b" looks up "a" and " b".
        if (params.length > 0) for (String param : params) fieldNames.add(param);
    }

    @Override
    public String render(Map<String, String> allFields) throws FormProcessingException {
        double total = 0;
        int valuesFound = 0;
        for (String fieldName : fieldNames) {
            if (!allFields.containsKey(fieldName)) continue;
            String fieldValue = allFields.get(fieldName);
            if (fieldValue.trim().length() <= 0) continue;
            try {
                double value = Double.parseDouble(fieldValue);
                // For example, answers "1.5" and "2" total 3.5, rendered as "3.5".
                total += value;
                valuesFound++;
            } catch (NumberFormatException e) {
                throw new FormProcessingException(e);
            }
        }
        // With no usable answers the field renders as empty rather than "0.0".
        if (valuesFound == 0) return "";
        return String.valueOf(total);
    }

}
