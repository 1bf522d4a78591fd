/*
 * Decodes a weather message into sixteen ForecastPoint objects. The byte-array constructor of
 * FreeFormMessage reads the eight-byte header. The caller supplies a bit string of the same bytes,
 * built by parse, from which a shared block of day, hour, position and resolution is read. Each
 * point copies that block and adds four one-byte values. save replaces the stored weather reports
 * with these points, and parse calls it right after construction.
 */
package com.belvaren.message;

import android.content.Context;

import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.log.AppLogger;
import com.belvaren.marlinweather.model.ForecastPoint;

import java.nio.BufferOverflowException;
import java.util.ArrayList;

public class MarlinWeatherMessage extends FreeFormMessage {
    private static final String LOG_TAG = "MarlinWeatherMessage";
    private ArrayList<ForecastPoint> points = new ArrayList<>();

    /**
     * Offsets below count from bit 0 of the whole message, header included, so bitString must hold
     * the bits of buffer.
     */
    public MarlinWeatherMessage(byte[] buffer, String bitString) {
        super(buffer);
        try {

            AppLogger.debug(LOG_TAG, "Marlin Bit String for Processing : " + bitString);
            int[] pressure = new int[16];
            int[] waveHeight = new int[16];
            int[] windSpeed = new int[16];
            int[] windDirection = new int[16];

            String stringValue = Long.toHexString(Long.parseLong(bitString.substring(0, 8), 2));
            AppLogger.debug(LOG_TAG, "Marlin  : WeatherType" + stringValue);

            // Day takes 5 bits at 8 to 12, and hour takes 5 bits at 13 to 17.
            int day = Integer.parseInt(bitString.substring(8, 13), 2);
            AppLogger.debug(LOG_TAG, "Marlin  : Day" + day);

            int hour = Integer.parseInt(bitString.substring(13, 18), 2);
            AppLogger.debug(LOG_TAG, "Marlin  : Hour" + hour);

            String latitude = bitString.substring(18, 39);
            AppLogger.debug(LOG_TAG, "Marlin  : Latitude" + latitude);


            String longitude = bitString.substring(39, 61);
            AppLogger.debug(LOG_TAG, "Marlin  : Longitude" + longitude);


            // Resolution is 4 bits, kept as a raw bit string.
            String resolution = bitString.substring(61, 65);

            AppLogger.debug(LOG_TAG, "Marlin  : Resolution" + resolution);
            // Point data starts at bit 65. Each point takes 32 bits: pressure, wave height, wind
            // speed and wind direction, 8 bits each.
            int startBits = 65;
            int endBits = 73;
            for (int i = 0; i < 16; i++) {
                ForecastPoint point = new ForecastPoint();
                point.setHour(hour);
                point.setDay(day);
                point.setLat(latitude);
                point.setLon(longitude);
                point.setResolution(resolution);
                // The window advances here, not after the wind direction read. Point 0 reads bits
                // 65-72, 73-80, 81-88 and 89-96, and point 1 starts at 97. The last point ends at
                // bit 577, so the input needs 73 bytes.
                if (i != 0) {
                    startBits = startBits + 8;
                    endBits = endBits + 8;
                }
                pressure[i] = Integer.parseInt(bitString.substring(startBits, endBits), 2);
                AppLogger.debug(LOG_TAG, "Marlin  : PointPressure i:" + i + "::" + Integer.parseInt(bitString.substring(startBits, endBits), 2));
                point.setPressure(pressure[i]);
                startBits = startBits + 8;
                endBits = endBits + 8;
                waveHeight[i] = Integer.parseInt(bitString.substring(startBits, endBits), 2);
                point.setWaveHeight(waveHeight[i]);
                AppLogger.debug(LOG_TAG, "Marlin  : PointWaveHeight i:" + i + "::" + Integer.parseInt(bitString.substring(startBits, endBits), 2));
                startBits = startBits + 8;
                endBits = endBits + 8;
                windSpeed[i] = Integer.parseInt(bitString.substring(startBits, endBits), 2);
                point.setWindSpeed(windSpeed[i]);
                AppLogger.debug(LOG_TAG, "Marlin  : PointWindSpeed i:" + i + "::" + Integer.parseInt(bitString.substring(startBits, endBits), 2));
                startBits = startBits + 8;
                endBits = endBits + 8;
                windDirection[i] = Integer.parseInt(bitString.substring(startBits, endBits), 2);
                point.setWindDirection(windDirection[i]);
                AppLogger.debug(LOG_TAG, "Marlin  : PointWindDirection i:" + i + "::" + Integer.parseInt(bitString.substring(startBits, endBits), 2));
                // A point is added only after its four values parse. A short input ends the loop,
                // leaving the points completed so far in the list.
                points.add(point);

            }


            AppLogger.debug(LOG_TAG, "Total Marlin Weather Objects Size is " + points.size());


        } catch (BufferOverflowException | IndexOutOfBoundsException e) {
            AppLogger.errorWithStackTrace(LOG_TAG, "Exception when creating freeform", e);
        }
    }

	/**
	 * Deletes all stored weather reports first, so an empty point list still clears them. It then
	 * stores the points in order.
	 */
	public void save(Context context) {
		if(points!=null)
		{
			CmdbUtils.deleteAllWeatherReports(context);
			for (int i=0;i<points.size();i++)
			{
				CmdbUtils.addWeatherReport(context,points.get(i));
			}
		}
    }

    public ArrayList<ForecastPoint> getPoints() {
        return points;
    }
}
