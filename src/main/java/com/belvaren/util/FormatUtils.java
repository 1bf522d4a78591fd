package com.belvaren.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belvaren.CLSAApplication;
import com.belvaren.log.AppLogger;
import com.belvaren.settings.UserSettings;
import com.belvaren.prefs.MultiProcessPreferences;
import com.belvaren_marlin.R;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * A class which provides formatting methods e.g. DateTime, Speed...
 *
 * This class should contain (preferably) static formatting method
 *
 */
public class FormatUtils
{
    private final static String TAG = "FormatUtils";

    /** Constants used to resize the anemometer icon */
    private static final float iconScale = 17.464788f;

    /** Percent of max size for each beaufort unit */
    private static final int arrowScalePercents[] = {0, 15, 22, 29, 36, 43, 50, 57, 64, 71, 78, 85, 92};

    /* Speed limits of each Beaufort unit */
    private static final double beaufortThresholds[] = {0.0, 3.0, 6.0, 10.0, 15.0, 21.0, 27.0, 33.0, 40.0, 47.0, 55.0, 63.0, 71.0};

    /**
     * Keeps track of loaded typefaces to save repeat loading.
     */
    private static final Hashtable<String, SoftReference<Typeface>> typefaceCache = new Hashtable<>();

    private FormatUtils() {
        //hidden constructor
    }

    public static void applyTypefaceFromAttributes(View view, Context context, AttributeSet attrs, int[] attrTypeface, int indexTypeface) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, attrTypeface);
        applyTypeface(view, context, styledAttributes.getString(indexTypeface));
        // Recycled only after the font name has been read out; the TypedArray must not be used
        // afterwards. An absent attribute gives a null name, which applyTypeface ignores.
        styledAttributes.recycle();
    }

    /**
     * Maps a wind speed in knots to a Beaufort index from 0 to 12, searching beaufortThresholds
     * from the highest down.
     */
    public static int getBeaufortIndex(int windSpeedKts) {
        for (int i = beaufortThresholds.length - 1; i >= 0; i--) {
            if (windSpeedKts > beaufortThresholds[i]) {
                // Steps up to the band above the threshold just passed. 5 kts passes 3.0 at index
                // 1 and yields 2, while exactly 3 kts only passes 0.0 and yields 1, so a speed
                // equal to a threshold stays in the lower band.
                i++;
                // Speeds above 71 kts would give 13. Clamping to 12 keeps the result a valid index
                // into arrowScalePercents, which has 13 entries.
                return (i > 12 ? 12 : i);
            }
        }
        // Reached only for speeds of zero or below.
        return 0;
    }

    public static String formatCoordinateSouthWest(String stringValue, int formatType) {
        return formatCoordinateWithHemisphere(stringValue, formatType, false);
    }

    public static boolean isPortrait(@NonNull Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        // Landscape and undefined orientations both count as not portrait.
        return (Configuration.ORIENTATION_PORTRAIT == orientation);
    }

    /**
     * Set the font of the given text view
     *
     * @param viewToApplyFont : The view to apply font on
     * @param context         : Context used to load the font asset
     * @param fontName        : Font Name
     * @return true if the font was applied
     */
    private static boolean applyTypeface(View viewToApplyFont, Context context, String fontName) {
        // Null or empty names leave the view unchanged.
        if (TextUtils.isEmpty(fontName)) {
            return false;
        }
        // Any failure while loading or applying the font, such as a missing asset, is logged and
        // reported as false instead of propagating.
        try {
            Typeface typeface = loadTypeface(context, fontName);
            if (viewToApplyFont instanceof TextView) {
                ((TextView) viewToApplyFont).setTypeface(typeface);
            } else {
                ((Button) viewToApplyFont).setTypeface(typeface);
            }
            return true;
        } catch (Exception e) {
            AppLogger.errorWithStackTrace(TAG, "Could not get typface  " + fontName, e);
            return false;
        }


    }

    /**
     * Converts knots by the user's unit setting. 1 is mph, 2 and 4 keep the knot value under
     * different labels, and anything else is km/h. For 10 kts that gives 12 mph (11.51 rounded) or
     * 19 km/h (18.52 rounded).
     */
    public static SpeedInfo getSpeedInfo(Context context, float speedInKnots) {
        UserSettings userSettings = UserSettings.getInstance(context);
        int speedUnit = userSettings.getSpeedUnit();
        String formattedSpeedString;
        if (speedUnit == 1) {
            formattedSpeedString = Math.round(1.151*speedInKnots) + " " + context.getString(R.string.mph);
        } else if (speedUnit == 2) {
            formattedSpeedString = Math.round(speedInKnots) + " " + context.getString(R.string.knots);
        } else if (speedUnit == 4) {
            formattedSpeedString = Math.round(speedInKnots) + " " + context.getString(R.string.nmih_unit);
        } else {
            formattedSpeedString = Math.round(1.852*speedInKnots) + " " + context.getString(R.string.kmh_unit);
        }
        // speedInUnits holds the unconverted knot value; only the string is in the chosen unit.
        return new SpeedInfo(speedInKnots, formattedSpeedString);
    }

    public static Typeface loadTypeface(Context context, String fontName) {
        // The lock makes lookup and insert one step, so concurrent callers do not each load the
        // same font. A SoftReference may be cleared under memory pressure, and the font is then
        // loaded again from assets/fonts/ and re-cached.
        synchronized (typefaceCache) {
            if (typefaceCache.get(fontName) != null) {
                SoftReference<Typeface> ref = typefaceCache.get(fontName);
                if (ref.get() != null) {
                    return ref.get();
                }
            }

            // A missing asset throws here; applyTypeface catches that and returns false.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
            typefaceCache.put(fontName, new SoftReference<>(typeface));
            return typeface;
        }
    }

    public static Bitmap createBeaufortArrowBitmap(int windSpeed, float density, Resources resources) {
        // Retrieve the native arrow for resizing
        Bitmap arrowImage = BitmapFactory.decodeResource(resources, R.drawable.icn_windarrow_portrait);

        // Get scale percent
        int beaufortIndex = getBeaufortIndex(windSpeed);
        float scalePercent = arrowScalePercents[beaufortIndex];
        // Multiplying before dividing keeps integer precision: a 100 px wide arrow at 15% gives
        // 1500 / 100 = 15 px. The result is truncated, so 50 px gives 7.
        int scaleWidth = (arrowImage.getWidth() * (int) scalePercent / 100);
        int scaleHeight = (arrowImage.getHeight() * (int)  scalePercent / 100);

        // Resize the arrow image
        if (scaleWidth == 0 || scaleHeight == 0) {
            // Index 0 maps to 0%, so speeds of zero or below give no arrow and null is returned.
            // createScaledBitmap would throw for a zero size.
            return null;
        }
        return Bitmap.createScaledBitmap(arrowImage, scaleWidth, scaleHeight, false);
    }

    public static class SpeedInfo
    {
        public float speedInUnits;
        public String text;

        public SpeedInfo(float _speedInUnits, String _speedString) {
            speedInUnits = _speedInUnits;
            text = _speedString;
        }
    }

    public static Bitmap createScaledIconBitmap(int iconId, double currentZoom, Resources resources) {
        Bitmap scaledBitmap;

        // Retrieve the native icon bitmap
        Bitmap bitmap = BitmapFactory.decodeResource(resources, iconId);

        // Grow the icon from its 24dp base size according to the zoom level
        double zoom = currentZoom;
        // The 24dp base size in pixels, truncated: 48 px at density 2.0.
        int IconScaled_width = (int) (24 * resources.getDisplayMetrics().density);
        int IconScaled_height = (int) (24 * resources.getDisplayMetrics().density);

        // Grows by iconScale px per zoom level, truncated: zoom 10 adds 174 px, so 48 becomes 222.
        // A zoom low enough to bring the size to zero or below makes createScaledBitmap throw.
        IconScaled_width = (int) (zoom * iconScale) + IconScaled_width;
        IconScaled_height = (int) (zoom * iconScale) + IconScaled_height;
        scaledBitmap = Bitmap.createScaledBitmap(bitmap, IconScaled_width, IconScaled_height, true);
        return scaledBitmap;
    }

    /**
     * @param location : the location to format
     * @return String containing the speed in knots of the passed location
     */
    public static String formatLocationSpeed(Context context, Location location) {
        // Converts metres per second to knots: 5 m/s is 9.72 and is shown as 10.
        float speedInKnots = location.getSpeed() * (float) 1.94384;
        return formatKnots(context, Math.round(speedInKnots));
    }

    public static String formatCoordinate(String stringValue, int coordinateFormat) {
        return formatCoordinateWithHemisphere(stringValue, coordinateFormat, true);
    }

    /**
     * Formats the Lat/Lon in the given coordinate format.
     */
    public static String formatCoordinateWithHemisphere(String stringValue, int coordinateFormat, boolean aboveZero) {
        // A null value gives an empty string. A non-numeric value makes parseDouble throw
        // NumberFormatException.
        if (stringValue == null) {
            return "";
        }
        double value = Double.parseDouble(stringValue);

        int formatType = Location.FORMAT_DEGREES;
        int decimalPlaces = 4;
        // Unrecognised format codes keep whole degrees with 4 decimal places.
        switch (coordinateFormat) {
            // 123.76439 E
            case 1:
                formatType = Location.FORMAT_DEGREES;
                decimalPlaces = 5;
                break;

            // 123:45.9464 E
            case 2:
                formatType = Location.FORMAT_MINUTES;
                decimalPlaces = 4;
                break;

            // 123:45:56.789 E
            case 3:
                formatType = Location.FORMAT_SECONDS;
                decimalPlaces = 3;
                break;
        }

        StringBuilder returnValue = new StringBuilder(Location.convert(value, formatType));
        int decimalPointIndex = returnValue.indexOf(".");
        int currentDecimalPlaces = -1;
        if (decimalPointIndex != -1) {
            currentDecimalPlaces = returnValue.length() - 1 - decimalPointIndex;

            if (currentDecimalPlaces > decimalPlaces) {
                // Extra digits are cut, not rounded: with 4 places, 45.946428 becomes 45.9464.
                returnValue.delete(returnValue.length() - (currentDecimalPlaces - decimalPlaces), returnValue.length());
            } else if (currentDecimalPlaces < decimalPlaces) {
                // Short fractions are padded with zeros to the fixed width. Output with no decimal
                // point is left as it is.
                for (int i = 0; i < decimalPlaces - currentDecimalPlaces; i++) {
                    returnValue.append('0');
                }
            }
        }

        //Check for negative value to avoid printing the "-" sign
        if (returnValue.charAt(0) == '-') {
            // The sign is dropped and carried by the suffix instead. aboveZero true gives N or S
            // and false gives E or W; formatCoordinate passes true and formatCoordinateSouthWest
            // passes false.
            returnValue.deleteCharAt(0);
            if (aboveZero) {
                returnValue.append(" S");
            } else {
                returnValue.append(" W");
            }

        } else {
            if (aboveZero) {
                returnValue.append(" N");
            } else {
                returnValue.append(" E");
            }
        }
        returnValue.trimToSize();

        //if the minutes value is a single digit then insert a leading 0 to get two digit minutes for formats 2 and 3.
        if (formatType != Location.FORMAT_DEGREES) {
            int indexOfSeparator = returnValue.indexOf(":");
            // Pads a one-digit minutes field, so "12:5.1234 N" becomes "12:05.1234 N", and in
            // seconds format "12:5:3.123 E" becomes "12:05:3.123 E". The seconds field is not
            // padded. The suffix appended above guarantees a character exists at this index.
            String oneCharAfterFirstSeparator = Character.toString(returnValue.charAt(indexOfSeparator + 2));
            if (oneCharAfterFirstSeparator.equals(".") || oneCharAfterFirstSeparator.equals(":")) {
                returnValue.insert(indexOfSeparator + 1, "0");
            }
        }

        return returnValue.toString();
    }

    /**
     * @see #formatDateInZone(DateFormat, long, TimeZone)
     */
    public static String formatDate(DateFormat format, long milliseconds) {
        return formatDateInZone(format, milliseconds, TimeZone.getDefault());
    }

    /**
     * Adjusts the given format's pattern and formats the passed time with it.
     *
     * @param format the date format to adjust and use, must be a SimpleDateFormat
     * @param milliseconds the time to format
     * @param timeZone the time zone to format in
     * @return String containing the date in the required format
     */
    public static String formatDateInZone(DateFormat format, long milliseconds, TimeZone timeZone) {
        String formattedDate;
        Date date = new Date(milliseconds);
        // This changes the caller's format, and its time zone and pattern stay changed after the
        // call. The format must be a SimpleDateFormat or the cast below throws ClassCastException.
        format.setTimeZone(timeZone);

        //Four digit year, two digit day and month, "-" as separator
        String pattern = ((SimpleDateFormat) format).toPattern();
        // Normalises to a four-digit year, two-digit day and month, and '-' separators, so
        // "M/d/yy" becomes "MM-dd-yyyy". Other separators, such as '.', are kept.
        pattern = pattern.replaceAll("y+", "yyyy");
        if (!pattern.contains("dd")) {
            pattern = pattern.replace("d", "dd");
        }
        if (!pattern.contains("MM")) {
            pattern = pattern.replace("M", "MM");
        }
        pattern = pattern.replace("/", "-");
        ((SimpleDateFormat) format).applyPattern(pattern);

        formattedDate = format.format(date);

        return formattedDate;
    }

    public static String formatTime(Date date, boolean isUtc) {
        String formattedDate;
        // A fresh format per call, so forcing GMT here does not affect other callers.
        DateFormat timeFormat = FormatUtils.createTimeFormat();
        if (isUtc) {
            timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        formattedDate = timeFormat.format(date);

        return formattedDate;
    }

    public static DateFormat createTimeFormat() {
        String pattern = "HH:mm:ss"; //TIME IN 24-HOUR FORMAT
        return new SimpleDateFormat(pattern, Locale.getDefault());
    }

    public static String formatDateLocal(Context context, Date date) {
        DateFormat dateFormat = FormatUtils.getDateFormat(context);

        return dateFormat.format(date);
    }

    /**
     * Formats the date depending on the two boolean parameters
     *
     * @param context          The context used to save the pattern in shared prefs
     * @param date             The date to be formatted
     * @param useUtc           Should the return String display the date in UTC instead of local time
     * @param updatePreference If true, the DateFormat pattern will be saved in shared prefs
     * @return a String representation of the given date
     */
    public static String formatDateWithOptions(Context context, Date date, boolean useUtc, boolean updatePreference) {
        DateFormat displayedDateFormat = createDateFormat(context, useUtc, updatePreference);
        String displayedDate = displayedDateFormat.format(date);

        return displayedDate;
    }

    /**
     * @param context
     * @return the short local date format with four digit year and two digit day and month
     */
    public static DateFormat getDateFormat(Context context) {
        return createDateFormat(context, false, false);
    }

    private static DateFormat createDateFormat(Context context, boolean useUtc, boolean updatePreference) {
        DateFormat dateFormat;
        int dateFormatStyle = DateFormat.SHORT;

        // A new instance is created on each call, so no DateFormat is shared between callers.
        dateFormat = SimpleDateFormat.getDateInstance(dateFormatStyle, Locale.getDefault());

        //Set the formatter to return UTC/GMT time if user requires it
        if (useUtc) {
            TimeZone timeZone = TimeZone.getTimeZone("GMT");
            dateFormat.setTimeZone(timeZone);
        }

        // getDateInstance need not return a SimpleDateFormat. In that case the locale format is
        // returned unchanged and no preference is written.
        if (dateFormat instanceof SimpleDateFormat) {
            String pattern = ((SimpleDateFormat) dateFormat).toPattern();
            //REPLACES "YY" OR "YYYY" WITH FULL "YYYY" FOR DISPLAY PURPOSES
            pattern = pattern.replaceAll("y+", "yyyy");
            //ENSURES THAT DD AND MM ARE ALWAYS TWO DIGITS
            if (!pattern.contains("dd")) {
                pattern = pattern.replace("d", "dd");
            }
            if (!pattern.contains("MM")) {
                pattern = pattern.replace("M", "MM");
            }
            pattern = pattern.replace("/", "-");

            //Set the SimpleDateFormat to use the newly-created pattern
            ((SimpleDateFormat) dateFormat).applyPattern(pattern);

            if (updatePreference) {
                //SAVE THE PATTERN TO SHARED PREFS
                MultiProcessPreferences sharedPrefs = MultiProcessPreferences.getInstance(context);
                // Stores the rewritten pattern, not the locale's original.
                sharedPrefs.putString("home_date_format", pattern);
                AppLogger.debug(TAG, "Saved Pattern: " + sharedPrefs.getString("home_date_format", ""));
            }
        }

        return dateFormat;

    }

    public static String formatBearing(Location location) {
        // The bearing is truncated toward zero: 359.9° becomes 359 and shows as "359 (N)".
        return formatBearingDegrees(Float.valueOf(location.getBearing()).intValue());
    }

    public static String formatBearingDegrees(int bearing) {
        return bearing + " (" + DialogUtils.getCompassPoint(bearing) + ")";
    }

    /**
     * @param context used to get the unit label
     * @param speed :SPEED in knots - gets formatted as is -
     * @return the rounded speed followed by the knots label
     */
    public static String formatKnots(Context context, float speed) {
        // Math.round rounds halves up, so 12.5 shows as 13.
        return Math.round(speed) + " " + context.getString(R.string.knots);
    }

    /**
     * Finds and highlights all the key words that are extracted from the search query that is typed in the search box
     *
     * @param ss    the text to highlight in
     * @param color unused, the highlight color is taken from the resources
     * @param title the key word to highlight
     * @return the same SpannableString with the matches highlighted
     */
    public static SpannableString highlightMatches(SpannableString ss, int color, String title) {
        // Matches are found case-insensitively and never overlap, since each search starts after
        // the previous match.
        String SS = ss.toString();
        int offset;

        while (StringUtils.containsIgnoreCase(SS, title)) {
            // An empty title matches everywhere and never shortens the remainder, so without this
            // return the loop would not end. A null title never enters the loop, because
            // containsIgnoreCase returns false for it.
            if (TextUtils.isEmpty(title)) {
                return ss;
            }
            offset = StringUtils.indexOfIgnoreCase(SS, title);
            // Turns a position in the shrinking remainder back into a position in ss. For "abcab"
            // and "ab", the first match spans 0..2 and leaves "cab"; the second has offset 1, so 5
            // - 3 + 1 = 3 and it spans 3..5.
            int beginChunck = ss.length() - SS.length() + offset;
            int endChunck = beginChunck + title.length();
            int highlightColor = CLSAApplication.getContext().getResources().getColor(R.color.light_red);
            ss.setSpan(new BackgroundColorSpan(highlightColor), beginChunck, endChunck, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            // Get the remaining string to search.
            // The next search will go through the remaining string (subString after every find occurrence) in the while loop
            SS = SS.substring(offset + title.length());
        }
        return ss;
    }

    /**
     * Loops thru the list of titles(keywords) to highlight each and pass it to the highlightMatches function
     * @param ss     the text to highlight in
     * @param color  unused, passed on to highlightMatches
     * @param titles : this would be the extracted keywords of the search query
     * @return the same SpannableString with the matches highlighted
     */
    public static SpannableString highlightAll(SpannableString ss, int color, List<String> titles) {
        // A null list returns ss unchanged. Null or empty titles are skipped by highlightMatches.
        if (titles != null) {
            for (String title : titles) {
                highlightMatches(ss, color, title);
            }
        }
        return ss;
    }
}
