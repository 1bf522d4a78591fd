/*
 * Static helpers for showing wind speed and judging screen size. buildWindSpeedLabel builds a
 * two-colour label whose unit text follows the user's speed-unit setting, and convertSpeed scales
 * a value into the same numbered units, so the two switches must stay in step if a unit is added.
 * isCompactScreen measures the display in dp, and formatSpeedSuffix renders a point's Beaufort
 * index for appending after a speed.
 */
package com.belvaren.marlinweather;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import com.belvaren.marlinweather.model.ForecastPoint;
import com.belvaren.settings.UserSettings;
import com.belvaren.util.FormatUtils;
import com.belvaren_marlin.R;

import java.util.Locale;

public class CoordinateFormatter {



    /**
     * The leading label text is coloured with marlin_text_blue. Everything after the single
     * separating space (unit, space, Beaufort text) is coloured white, starting at
     * colorSpanPosition. Any unit setting other than 1, 3 or 4 keeps the knots text, so this
     * method never fails on an unknown unit.
     */
    public static SpannableStringBuilder buildWindSpeedLabel(Context context) {

        int units = UserSettings.getInstance(context).getSpeedUnit();

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();

        String labelPart = context.getString(R.string.wind_speed_label);
        stringBuilder.append(labelPart);
        stringBuilder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.marlin_text_blue)),
                0, stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        stringBuilder.append(" ");

        // Recorded after the space, so the white span starts on the unit text and the space stays
        // uncoloured.
        int colorSpanPosition = stringBuilder.length();

        String suffixPart = context.getString(R.string.knots);
        switch(units){
            case 1:
                suffixPart = context.getString(R.string.mph);
                break;
            case 2:
                suffixPart = context.getString(R.string.knots);
                break;
            case 3:
                suffixPart = context.getString(R.string.kmh_unit);
                break;
            case 4:
                suffixPart = context.getString(R.string.nmih_unit);
                break;
        }
        stringBuilder.append(suffixPart);
        stringBuilder.append(" ");
        labelPart = context.getString(R.string.beaufort);
        stringBuilder.append(labelPart);
        stringBuilder.setSpan(new ForegroundColorSpan(Color.WHITE), colorSpanPosition,
                stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return stringBuilder;
    }

    /**
     * The input is taken as knots, since unit 2, which buildWindSpeedLabel labels as knots,
     * returns it unchanged. Units 1 and 3 use the knot factors for mph and km/h; for example, 10
     * becomes 11.51 with unit 1 and 18.52 with unit 3. Unit 4 also returns the value unchanged.
     * Unlike the label, any other unit throws.
     */
    public static double convertSpeed(double speed, int units) {

        double result = speed;

        switch(units){
            case 1:
                result *= 1.151;
                break;
            case 2:
                result = speed;
                break;
            case 3:
                result = speed * 1.852;
                break;
            case 4:
                result = speed;
                break;
            default: throw new IllegalArgumentException("Unsupported unit: " + units);
        }

        return result;
    }

    private static float[] getScreenSizeDp(Context context) {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        float[] size = new float[2];

        // Pixels divided by density give dp; for example, 1080 px at density 3.0 gives 360 dp.
        size[0] = metrics.widthPixels/metrics.density;
        size[1] = metrics.heightPixels/metrics.density;

        return size;
    }

    public static boolean isCompactScreen(Context context) {
        float[] size = CoordinateFormatter.getScreenSizeDp(context);
        // Either dimension alone is enough. A 360 x 640 dp phone is compact on both counts, and
        // 800 x 680 dp is compact only by height.
        if(size[0] <= 599 || size[1] <= 700) {
            return true;
        }
        return false;
    }

    @NonNull
    public static String formatSpeedSuffix(ForecastPoint point) {
        return String.format(Locale.getDefault(), "\u00A0(%1d)", FormatUtils.getBeaufortIndex(point.getWindSpeed()));
    }
}
