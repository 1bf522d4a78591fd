/*
 * Replaces the osmdroid scale bar text with localized resource strings. It picks metric, imperial
 * or nautical from getUnitsOfMeasure, and any other value falls through to metric. Each system has
 * a whole-unit range, a one-decimal range and a small-unit range.
 */
package com.belvaren.map.scale;

import android.content.Context;

import com.belvaren_marlin.R;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ScaleBarOverlay;

/**
 * Variant of {@link ScaleBarOverlay} which formats the scale text with localized string resources.
 */
public class LocalizedScaleBarOverlay extends ScaleBarOverlay {
    private Context context;

    public LocalizedScaleBarOverlay(MapView mapView, Context context) {
        super(mapView);
        this.context = context;
    }

    @Override
    protected String scaleBarLengthText(double meters) {
        switch (getUnitsOfMeasure()) {
            default:
            case metric:
                // At 5,000 m and above, whole kilometres: 12,400 m gives round(12.4) = 12.
                if (meters >= 5_000) {
                    return context.getResources().getString(R.string.format_distance_kilometers, Math.round
                            (meters / 1_000));
                } else if (meters >= 200) {
                    // From 200 m up to 5,000 m, one decimal: 1,234 m gives round(12.34) = 12, and
                    // 12 / 10.0 = 1.2 km.
                    return context.getResources().getString(R.string.format_distance_kilometers, Math.round
                            (meters / 100) / 10.0);
                } else {
                    // Below 200 m, the raw double metre value is passed to the format string.
                    return context.getResources().getString(R.string.format_distance_meters, meters);
                }

            case imperial:
                // 8,046.72 m is 5 statute miles (5 × 1,609.344), and 321.8688 m is 0.2 miles.
                // Between them, one decimal is shown: 1,000 m gives round(6.21) = 6, so 0.6.
                if (meters >= 8_046.72) {
                    return context.getResources().getString(R.string.format_distance_miles, Math.round(meters /
                            1_609.344));
                } else if (meters >= 321.8688) {
                    return context.getResources().getString(R.string.format_distance_miles, Math.round(meters /
                            160.9344) / 10.0);
                } else {
                    // 3.28083990 is feet per metre: 100 m gives 328 ft.
                    return context.getResources().getString(R.string.format_distance_feet, Math.round(meters *
                            3.28083990));
                }

            case nautical:
                // 1,852 × 5 = 9,260 m is 5 nautical miles and 1,852 × 0.2 = 370.4 m is 0.2.
                // Between them, one decimal is shown via 185.2 m per tenth; below that, feet are
                // shown as in imperial.
                if (meters >= 1_852 * 5) {
                    return context.getResources().getString(R.string.format_distance_nautical_miles, Math.round
                            (meters / 1_852));
                } else if (meters >= 1_852 * 0.2) {
                    return context.getResources().getString(R.string.format_distance_nautical_miles, Math.round
                            (meters / 185.2) / 10.0);
                } else {
                    return context.getResources().getString(R.string.format_distance_feet, Math.round(meters * 3.28083990));
                }
        }
    }
}
