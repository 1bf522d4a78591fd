package com.belvaren.forms;

import com.belvaren.log.AppLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders one form value with text substitutions read from its definition string.
 */
public class ReplaceField extends FormField {

    private HashMap<String, String> replacements = new HashMap<String, String>();

    private String fieldName;

    /**
     * Definition format is "field_name,'option1','replacement1','option2','replacement2',...".
     * @param definition Format as described above
     * @throws FormProcessingException if the definition has fewer than three parts
     */
    public ReplaceField(String definition) throws FormProcessingException {
        super(20);
        // Splitting on raw commas only counts parts, so a comma inside a quoted option also counts
        // toward the three-part minimum.
        String[] parts = definition.trim().split(",");
        if (parts.length <= 2) {
            throw new FormProcessingException("Replace field requires at least three parts in definition: " + definition);
        }
        fieldName = parts[0].trim();
        // Everything after the first comma goes to the quote matcher, so commas inside quoted
        // options survive there.
        parseReplacements(definition.substring(definition.indexOf(",")+ 1));
    }

    private String applyReplacements(String string) {
        if (replacements != null && replacements.size() > 0) {
            // Substitutions run one after another in HashMap order, which is unspecified, and each
            // works on the output of the earlier ones.
            for (Map.Entry<String, String> entry : replacements.entrySet()) {

                String from = entry.getKey();
                if (from != null && entry.getValue() != null) {

                    string = string.replace(from, entry.getValue());
                }
            }
        }
        return string;
    }

    @Override
    public String render( Map<String,String> allValues)
            throws FormProcessingException {
        // An absent field renders as an empty string, while a field present with a null value
        // renders as null.
        if (allValues.containsKey(fieldName)) {
            String s = allValues.get(fieldName);
            if (s != null)
                s = applyReplacements(s);
            return s;
        }
        return "";
    }

    public void parseReplacements(String replacement) {
        if (replacement != null && replacement.trim().length() != 0) {
            // Empty quoted runs also match, so an empty '' counts toward the from/to
            // alternation.
            Pattern regex = Pattern.compile("'([^']*)'", Pattern.DOTALL);
            int i = 0;
            String from = null;
            String to = null;
            Matcher matcher = regex.matcher(replacement);
            while (matcher.find()) {
                //even numbers are FROM, odd numbers are TO
                if (i % 2 == 0) {
                    from = matcher.group(1).replaceAll("^'|'$", "");
                } else {
                    to = matcher.group(1).trim().replaceAll("^'|'$", "");
                    // A repeated option overwrites its earlier replacement, and a final option
                    // with no partner is never stored. An empty option is not stored either.
                    if (from.length() > 0) {
                        replacements.put(from, to);
                    }

                }
                i++;
            }
        }
        AppLogger.debug("ReplaceField","ReplacedMap:"+replacements.toString());
    }

}
