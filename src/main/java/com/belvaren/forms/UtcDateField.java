/*
 * Converts a time answer with an optional UTC offset to offset-free clock time in a chosen output
 * format. render parses either the first 16 characters as yyyy-MM-dd'T'HH:mm or the first 5 as
 * HH:mm. It then undoes any +hh[:mm] or -hh[:mm] offset found after the T by shifting a Calendar,
 * and formats the result.
 */
package com.belvaren.forms;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Process the field data that is a date and convert it to UTC
 */
public class UtcDateField extends com.belvaren.forms.FormField {
    private String fieldName;
    private String outputFormat;
    public UtcDateField(String definition) throws FormProcessingException {
        super(10);
        // The split is limited to two parts, so the output format may itself contain commas.
        String parts[] = definition.trim().split(",", 2);
        if (parts.length != 2) {
            throw new FormProcessingException("UTC field requires 2 parts in definition: " + definition);
        }
        fieldName = parts[0].trim();
        // 2nd field should be date format
        outputFormat = parts[1].trim();
    }

    @Override
    public String render(Map<String,String> answers) throws FormProcessingException {
        String utcTime = "";
        if (answers.containsKey(fieldName)) {
            String value = answers.get(fieldName);
            if (value.length() == 0) {
                return utcTime;
            }

            // Time part, including any offset
            String time = value;
            // Only the text after T is searched for an offset, which keeps the date's hyphens out
            // of the search.
            if (value.indexOf("T") != -1) {
                time = value.substring(value.indexOf("T") + 1);
            }
            Calendar cal = Calendar.getInstance();
            Date date = null;
            try {
                    date = value.indexOf("T") != -1
                            ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").parse(value.substring(0, 16))
                            : new SimpleDateFormat("HH:mm").parse(value.substring(0, 5));

            } catch (ParseException e) {
                throw new FormProcessingException("UTC field could not parse date: " + value);
            }

            cal.setTime(date);
            // An empty format is replaced with a default and stored back, so later renders reuse
            // that default.
            if (outputFormat.length() == 0) {
                outputFormat = "yyyy/MM/dd HH:mm:ss";
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat(outputFormat);
            // A trailing Z, or a time with no + or -, needs no adjustment.
            if (time.charAt(time.length() - 1) == 'Z') {
                // No offset required. Drop through.
            } else if (time.indexOf("+") != -1 || time.indexOf("-") != -1) {
                // Direction -1 undoes a + offset by subtracting it, and +1 undoes a - offset.
                // "14:30+02:00" becomes 12:30, and "09:15-05:00" becomes 14:15.
                int direction = -1;
                String tzBits[] = time.split("\\+");
                if (tzBits.length < 2) {
                    // No tz applied with "+"
                    tzBits = time.split("-");
                    direction *= -1;
                }
                String tzOffset = tzBits[1].toString();
                // Get the hours offset so we can undo it.
                int hours = 0, mins = 0;
                if (tzOffset.indexOf(":") != -1) {
                    String tzBits2[] = tzOffset.split(":");
                    hours = Integer.parseInt(tzBits2[0]);
                    mins = Integer.parseInt(tzBits2[1]);
                } else {
                    hours = Integer.parseInt(tzOffset);
                }
                // E.g. an offset of "05:30" gives 19,800 seconds; "02" with no colon gives 7,200.
                int secondsToAdjust = (hours * 60 * 60) + (mins * 60);
                cal.add(Calendar.SECOND, direction * secondsToAdjust);
            }

            // Neither cal nor dateFormat has a zone set, so both use the default time zone.
            utcTime = dateFormat.format(cal.getTime());
        }
        return utcTime;
    }
}
