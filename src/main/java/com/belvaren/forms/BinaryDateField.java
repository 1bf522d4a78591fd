/*
 * Turns a date-time answer into a fixed-width bit string of year, month, day, hour, minute and
 * second, in that order. The constructor reads the question id, a year offset, six bit widths and
 * an optional timezone mode and timezone question from a comma-separated definition. render
 * optionally passes the answer through DateField.convertToUtc, parses it with the pattern
 * yyyy-MM-dd'T'HH:mm:ss and reads each field from a Calendar. Each value is written in binary,
 * keeping only its low bits when too wide and zero-padding it on the left when too short, and the
 * six segments are concatenated.
 */
package com.belvaren.forms;

import com.belvaren.log.AppLogger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * This field gives the ability to put a date in a datetime file format (for ex.
 * mysql, postgresql) in a binary representation format following this format:
 * YYYY MM DD HH MM SS
 * <p/>
 * Format: QuestionID, Year Offset, Year Bits, Month Bits, Day bits, Hour Bits, Min Bits, Sec Bits
 *
 * @see FormField
 */

public class BinaryDateField extends FormField {

    private static final String TAG = "BinaryDateField";

    private String question;
    private int yearOffset;
    private int yearBits;
    private int monthBits;
    private int dayBits;
    private int hourBits;
    private int minuteBits;
    private int secondBits;
    private String timezoneQuestion;
    /**
     * Starts undefined; only the value 1 triggers timezone conversion, and any other number leaves
     * the input as given.
     */
    private int timezoneMode = UNDEFINED_TZ_MODE;
    private final static int UNDEFINED_TZ_MODE = -1;
    private final static int LOCAL_TZ_MODE = 1;

    /*
     * TIMEZONE MODES:
     * - 1: The input is converted to UTC, using the timezone answered to the timezone question.
     * - any other value: The input is rendered as it was provided.
    */

    /**
     * Create a binary date form field.
     *
     * @param definition The definition format is:
     *                   questionId, yearOffset, yearBits, monthBits, dayBits, hourBits,
     *                   minuteBits, secondBits [,timezoneMode [,timezoneQuestion]]
     * @throws FormProcessingException Thrown when the definition is invalid or malformed.
     */
    public BinaryDateField(String definition) throws FormProcessingException {
        super(10);
        String[] parts = definition.trim().split(",");
        // Eight parts are required; a ninth sets the timezone mode and a tenth names the question
        // whose answer gives the timezone.
        if (parts.length != 8 && parts.length != 9 && parts.length != 10) {
            throw new FormProcessingException("Substring field requires three parts in definition: " +
                    definition);
        }
        question = parts[0].trim();
        AppLogger.debug(TAG, "BinaryDateField mQuestion " + question);
        try {
            yearOffset = Integer.parseInt(parts[1].trim());
            yearBits = Integer.parseInt(parts[2].trim());
            monthBits = Integer.parseInt(parts[3].trim());
            dayBits = Integer.parseInt(parts[4].trim());
            hourBits = Integer.parseInt(parts[5].trim());
            minuteBits = Integer.parseInt(parts[6].trim());
            secondBits = Integer.parseInt(parts[7].trim());

            if (parts.length >= 9) {
                // Parsed inside the same try as the widths, so a non-numeric mode is also wrapped
                // in a FormProcessingException.
                timezoneMode = Integer.parseInt(parts[8].trim());
                if (parts.length == 10) {
                    timezoneQuestion = parts[9].trim();
                }
            }
        } catch (NumberFormatException ne) {
            throw new FormProcessingException(ne);
        }
    }

    @Override
    public String render(Map<String, String> params)
            throws FormProcessingException {

        // A question absent from params, or a blank answer, yields an empty string, not zero bits.
        if (params.containsKey(question)) {
            String input = params.get(question);
            AppLogger.debug(TAG, "Input: " + input);
            if (input.trim().length() > 0) {
                String inputDate = "";
                Date datetime;
                Calendar calendar;

                if (timezoneMode == LOCAL_TZ_MODE) {
                    String timezoneTo;
                    // Without a timezone question, or when that question is unanswered,
                    // convertToUtc receives null as the timezone.
                    if (timezoneQuestion != null) {
                        timezoneTo = params.get(timezoneQuestion);
                    } else {
                        timezoneTo = null;
                    }
                    AppLogger.debug(TAG, "Convert to UTC. Set timezone: " + timezoneTo);
                    inputDate = DateField.convertToUtc(input, timezoneTo);

                } else {
                    // Without conversion a fractional part after '.' is cut off:
                    // "2015-03-07T14:05:09.000" becomes "2015-03-07T14:05:09".
                    inputDate = input.contains(".") ? input.substring(0, input.indexOf(".")) : input;
                }

                // The parser and Calendar.getInstance both use the default timezone, so the fields
                // read back below match the text that was parsed.
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                calendar = Calendar.getInstance();
                try {
                    // An unparseable date is logged and rethrown wrapped, so render never emits a
                    // partial bit string.
                    datetime = format.parse(inputDate);
                } catch (Exception e) {
                    AppLogger.error(TAG, "BinaryDateField error: " + e.getMessage());
                    throw new FormProcessingException(e);
                }
                calendar.setTime(datetime);

                // Year binary
                int rawYear = calendar.get(Calendar.YEAR);
                // Subtracting the offset lets a narrow width hold recent years: 2015 with offset
                // 2000 gives 15, which is 001111 at six bits. A year below the offset goes
                // negative and toBinaryString then gives 32 bits, of which only the low yearBits
                // survive.
                rawYear = rawYear - Integer.valueOf(yearOffset);
                AppLogger.debug(TAG, "Year after offset of " + yearOffset + ": " + rawYear);
                String year = Integer.toBinaryString(rawYear);
                String yearString;
                if (year.length() > Integer.valueOf(yearBits)) {
                    // Keeping the low bits works by reversing, taking the first yearBits
                    // characters and reversing back afterwards. With offset 0 and six bits, 2015
                    // is 11111011111, which becomes 011111. A width of 0 always gives an empty
                    // segment.
                    year = new StringBuilder(year).reverse().substring(0, Integer.valueOf(yearBits));
                } else {
                    year = new StringBuilder(year).reverse().toString();
                    int lengthYear = year.length();
                    int lengthWithZeropad = Integer.valueOf(yearBits) - lengthYear;
                    for (int i = 0; i < lengthWithZeropad; i++) {
                        year = new StringBuilder(year).append("0").toString();
                    }
                }
                yearString = new StringBuilder(year).reverse().toString();
                AppLogger.debug(TAG, "Binary Year: " + yearString);

                // Month binary
                int rawMonth = calendar.get(Calendar.MONTH);
                // Calendar.MONTH counts from 0, so adding 1 gives 3 for March, written as 0011
                // with four bits.
                rawMonth = rawMonth + 1;
                String month = Integer.toBinaryString(rawMonth);
                String monthString;
                if (month.length() > Integer.valueOf(monthBits)) {
                    month = new StringBuilder(month).reverse().substring(0, Integer.valueOf(monthBits));
                } else {
                    // Pad with zeros
                    month = new StringBuilder(month).reverse().toString();
                    int lengthMonth = month.length();
                    int lengthWithZeroPad = Integer.valueOf(monthBits) - lengthMonth;

                    for (int i = 0; i < lengthWithZeroPad; i++) {
                        month = new StringBuilder(month).append("0").toString();
                    }
                }
                monthString = new StringBuilder(month).reverse().toString();
                AppLogger.debug(TAG, "Binary month: " + monthString);

                // Day binary
                int rawDay = calendar.get(Calendar.DAY_OF_MONTH);
                // DAY_OF_MONTH starts at 1, so the seventh becomes 111, padded to 00111 with five
                // bits.
                String day = Integer.toBinaryString(rawDay);
                String dayString;
                if (day.length() > Integer.valueOf(dayBits)) {
                    day = new StringBuilder(day).reverse().substring(0, Integer.valueOf(dayBits));
                } else {

                    // Pad with zeros
                    day = new StringBuilder(day).reverse().toString();
                    int lengthDay = day.length();
                    int lengthWithZeroPad = Integer.valueOf(dayBits) - lengthDay;

                    for (int i = 0; i < lengthWithZeroPad; i++) {
                        day = new StringBuilder(day).append("0").toString();
                    }
                }
                dayString = new StringBuilder(day).reverse().toString();
                AppLogger.debug(TAG, "Binary day: " + dayString);

                // hour
                int rawHour = calendar.get(Calendar.HOUR_OF_DAY);
                // HOUR_OF_DAY is 0 to 23, so 14 becomes 1110, or 01110 with five bits; afternoon
                // hours need at least five bits to survive the trim.
                String hour = Integer.toBinaryString(rawHour);
                String hourString;

                if (hour.length() > Integer.valueOf(hourBits)) {
                    hour = new StringBuilder(hour).reverse().substring(0, Integer.valueOf(hourBits));
                } else {
                    hour = new StringBuilder(hour).reverse().toString();
                    int lengthValue = hour.length();
                    int lengthWithZeroPad = Integer.valueOf(hourBits) - lengthValue;
                    for (int i = 0; i < lengthWithZeroPad; i++) {
                        hour = new StringBuilder(hour).append("0").toString();
                    }
                }
                hourString = new StringBuilder(hour).reverse().toString();
                AppLogger.debug(TAG, "Binary hour: " + hourString);

                // min
                int rawMin = calendar.get(Calendar.MINUTE);
                // Minutes run 0 to 59 and need six bits to fit whole; 5 becomes 000101.
                String min = Integer.toBinaryString(rawMin);
                String minString;

                if (min.length() > Integer.valueOf(minuteBits)) {
                    min = new StringBuilder(min).reverse().substring(0, Integer.valueOf(minuteBits));
                } else {
                    min = new StringBuilder(min).reverse().toString();
                    int lengthValue = min.length();
                    int lengthWithZeroPad = Integer.valueOf(minuteBits) - lengthValue;
                    for (int i = 0; i < lengthWithZeroPad; i++) {
                        min = new StringBuilder(min).append("0").toString();
                    }
                }
                minString = new StringBuilder(min).reverse().toString();
                AppLogger.debug(TAG, "Binary minutes: " + minString);

                // seconds
                int rawSecond = calendar.get(Calendar.SECOND);
                // Seconds follow the same rule as minutes; 9 becomes 001001 with six bits.
                String second = Integer.toBinaryString(rawSecond);
                String secondString;

                if (second.length() > Integer.valueOf(secondBits)) {
                    second = new StringBuilder(second).reverse().substring(0, Integer.valueOf(secondBits));
                } else {
                    second = new StringBuilder(second).reverse().toString();
                    int lengthValue = second.length();
                    int lengthWithZeroPad = Integer.valueOf(secondBits) - lengthValue;
                    for (int i = 0; i < lengthWithZeroPad; i++) {
                        second = new StringBuilder(second).append("0").toString();
                    }
                }
                secondString = new StringBuilder(second).reverse().toString();
                AppLogger.debug(TAG, "Binary seconds: " + secondString);

                // The total length is the sum of the six widths. With widths 6, 4, 5, 5, 6, 6 and
                // offset 2000, 2015-03-07T14:05:09 gives 001111 0011 00111 01110 000101 001001,
                // joined without spaces into 32 bits.
                String finalOutput = yearString + monthString + dayString + hourString + minString + secondString;
                AppLogger.debug(TAG, "Final output: " + finalOutput);
                return finalOutput;
            }
        }
        return "";
    }
}
