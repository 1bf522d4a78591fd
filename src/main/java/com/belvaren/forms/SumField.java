/*
 * Adds up the integer answers of the comma-separated field names and renders the total. It renders
 * an empty string when no named field has a non-blank answer.
 */
package com.belvaren.forms;

import java.util.ArrayList;
import java.util.Map;

/**
 * Field that sums up a number of other fields.
 */

public class SumField extends com.belvaren.forms.FormField {
    ArrayList<String> fieldNames = new ArrayList<>();

    public SumField(String definition) {
        super(4);
        // Might just be a single field to take results of.
        String fields[] = definition.trim().split(",");
        if (fields.length > 0) {
            for (String field : fields) {
                // Names are kept untrimmed, so "a, b" looks up the key " b".
                fieldNames.add(field);
            }
        }
    }

    @Override
    public String render(Map<String, String> answers) throws FormProcessingException {
        int sum = 0;
        int notNullFields = 0;
        for(String fieldName : fieldNames) {
            if (answers.containsKey(fieldName)) {
                String value = answers.get(fieldName);
                if (value.trim().length() > 0) {
                    try {
                        // Only emptiness is judged on the trimmed value. Parsing uses the raw
                        // value, so " 3" throws and render fails.
                        int amount = Integer.parseInt(value);
                        sum += amount;
                        notNullFields++;
                    } catch (NumberFormatException e) {
                        throw new FormProcessingException(e);
                    }
                }
            }
        }
        // E.g. a="3", b="" and c="4" give "7". Missing and blank fields are skipped rather than
        // counted as 0.
        return (notNullFields == 0 ? "" : String.valueOf(sum));
    }
}
