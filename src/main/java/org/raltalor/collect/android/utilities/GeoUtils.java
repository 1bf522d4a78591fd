package org.raltalor.collect.android.utilities;

import java.text.ParseException;
import java.util.Locale;

/**
 * Coordinates as text: "DD MM.mmm H" (degrees, decimal minutes, hemisphere) or "DD MM SS.s H"
 * (degrees, minutes, decimal seconds, hemisphere), with H one of N, S, E, W. South and west give
 * negative decimal degrees.
 */
public class GeoUtils {

    /**
     * "45 30.600 S" gives -45.51.
     */
    public static double convertDecimalMinToDecimalDegrees(String value) {
        String[] parts = value.trim().split("\\s+");
        double degrees = Double.parseDouble(parts[0]) + Double.parseDouble(parts[1]) / 60;
        return signed(degrees, parts[parts.length - 1]);
    }

    /**
     * "45 30 36.0 S" gives -45.51.
     */
    public static double convertDMSToDecimalDegrees(String value) {
        String[] parts = value.trim().split("\\s+");
        double degrees = Double.parseDouble(parts[0]) + Double.parseDouble(parts[1]) / 60
                + Double.parseDouble(parts[2]) / 3600;
        return signed(degrees, parts[parts.length - 1]);
    }

    /**
     * -45.51 as a latitude gives "45 30.600 S".
     */
    public static String convertLocationDataToDecimalMinString(double coordinate, boolean isLatitude) throws ParseException {
        double abs = Math.abs(coordinate);
        int degrees = (int) abs;
        double minutes = (abs - degrees) * 60;
        return String.format(Locale.US, "%d %06.3f %s", degrees, minutes, hemisphere(coordinate, isLatitude));
    }

    /**
     * -45.51 as a latitude gives "45 30 36.0 S".
     */
    public static String convertLocationDataToDecimalSecString(double coordinate, boolean isLatitude) throws ParseException {
        double abs = Math.abs(coordinate);
        int degrees = (int) abs;
        int minutes = (int) ((abs - degrees) * 60);
        double seconds = (abs - degrees - minutes / 60.0) * 3600;
        return String.format(Locale.US, "%d %02d %04.1f %s", degrees, minutes, seconds, hemisphere(coordinate, isLatitude));
    }

    private static String hemisphere(double coordinate, boolean isLatitude) {
        if (isLatitude) {
            return coordinate < 0 ? "S" : "N";
        }
        return coordinate < 0 ? "W" : "E";
    }

    private static double signed(double degrees, String hemisphere) {
        String h = hemisphere.toUpperCase(Locale.US);
        return h.equals("S") || h.equals("W") ? -degrees : degrees;
    }
}
