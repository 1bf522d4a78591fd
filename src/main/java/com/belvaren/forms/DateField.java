/*
 * Reformats one date or date-time answer from the answer map into a configured SimpleDateFormat
 * pattern, and can shift date-time values to UTC first. The constructor reads a comma-separated
 * description. render looks up the answer and picks the input pattern by the answer's length.
 * convertToUtc does the zone shift and can also be called on its own. Missing, blank or
 * unparseable answers render as an empty string, but a date-time that convertToUtc cannot parse
 * throws.
 */
package com.belvaren.forms;

import androidx.annotation.Nullable;
import com.belvaren.log.AppLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DateField extends FormField {

    private static final String TAG = "DateField";

    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String UTC_ZONE = "UTC";

    private String fieldName;
    private String outputFormat;
    private String timeZoneFieldName;
    private boolean utc;

    public DateField(String fieldDescription) throws FormProcessingException {
        super(TYPE_CODE_23);
        // Parts in order are: answer field name, output pattern, an optional zone flag, and an
        // optional name of a field holding zone text. Fewer than two parts is rejected.
        String[] params = fieldDescription.trim().split(",");
        if (params.length < 2) {
            throw new FormProcessingException("Date field requires at least 2 parts in definition: " + fieldDescription);
        }
        fieldName = params[0].trim();
        outputFormat = params[1].trim();
        // The flag is uppercased before comparing, so "utc" also turns conversion on; any other
        // text leaves it off.
        utc = ((params.length >= 3) ? params[2].trim().toUpperCase().equals(UTC_ZONE) : false);
        // The zone field name is read only when there are exactly four parts; with five or more it
        // is ignored.
        if (params.length == 4) timeZoneFieldName = params[3].trim();

    }

    @Override
    public String render(Map<String, String> allFields) throws FormProcessingException {
        // A field with no entry in the map renders as empty rather than failing.
        if (!allFields.containsKey(fieldName)) return "";

        String fieldValue = allFields.get(fieldName);

        AppLogger.debug(TAG, "Input: " + fieldValue);
        if (fieldValue.trim().length() == 0) return "";

        // A value longer than the ten characters of yyyy-MM-dd is treated as a date-time and
        // parsed with DATE_TIME_FORMAT; a bare date of exactly ten characters uses DATE_FORMAT.
        boolean hasTime = ((fieldValue.trim().length() > 10) ? true : false);
        if (hasTime) {
            if (utc) {
                // The zone text comes from another answer in the same map. It is null when no zone
                // field was configured or that field has no answer.
                String timeZoneString = (timeZoneFieldName != null) ? (allFields.get(timeZoneFieldName)) : null;
                AppLogger.debug(TAG, "Convert to UTC. Set timezone: " + timeZoneString);
                fieldValue = convertToUtc(fieldValue, timeZoneString);
            } else {
                // Date-time input may carry a fractional part after '.'. Everything
                // from the first '.' on is cut off before parsing.
                fieldValue = fieldValue.contains(".") ? fieldValue.substring(0, fieldValue.indexOf(".")) : fieldValue;
            }
        }
        String format = hasTime ? DATE_TIME_FORMAT : DATE_FORMAT;
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        try {
            // After convertToUtc, the value is UTC wall time written as DATE_TIME_FORMAT text, so
            // it parses here like any other date-time before being reformatted.
            Date d = sdf.parse(fieldValue);
            SimpleDateFormat ofmt = new SimpleDateFormat(outputFormat, Locale.US);
            return ofmt.format(d);
        } catch (ParseException e) {
            // Parse failures are logged and swallowed, so the field renders as an empty string.
            AppLogger.errorWithStackTrace(TAG, "DateField parse error: " + e.getMessage(), e);
            return "";
        }
    }

    public static String convertToUtc(String torontoTime, @Nullable String timeZoneString) throws FormProcessingException {

        // Null or empty input returns null instead of throwing.
        if (torontoTime == null || torontoTime.length() == 0) {
            return null;
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault());
        // Zone text is used only when it contains a space, and its second space-separated token is
        // the zone id. For example, "x Europe/Paris" parses the input as Paris local time. Without
        // a space, the default zone applies.
        if (timeZoneString != null && timeZoneString.contains(" ")) {
            String[] parts = timeZoneString.split(" ");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone(parts[1]));
        }
        try {
            // Any fractional part from the first '.' on is dropped so the text matches
            // DATE_TIME_FORMAT.
            Date d = simpleDateFormat.parse(torontoTime.contains(".") ? torontoTime.substring(0, torontoTime.indexOf(".")) : torontoTime);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(d);
            // Switching the same formatter to UTC after parsing formats the same instant as UTC
            // wall time. For example, 10:30:00 parsed in a zone five hours behind UTC comes out as
            // 15:30:00.
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone(UTC_ZONE));
            AppLogger.debug(TAG, "UTC Time: " + simpleDateFormat.format(calendar.getTime()));
            return simpleDateFormat.format(calendar.getTime());
        } catch (ParseException e) {
            // Unlike render, a bad date-time here is reported to the caller as an exception.
            throw new FormProcessingException("Not a valid date/time answer: " + torontoTime);
        }

    }

}
