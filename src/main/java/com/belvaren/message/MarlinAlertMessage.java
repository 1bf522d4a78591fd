/*
 * Decodes an alert message into a WeatherAlert by cutting the bit string of the whole input at
 * fixed offsets. Numeric fields are parsed as unsigned binary. Coordinates and typhoon intensity
 * are passed on as raw strings of 0 and 1. When a substring runs past the end, parsing stops, the
 * exception is logged, and the alert keeps only the fields set before that point. Unlike the other
 * classes here, it does not extend FreeFormMessage, so it has no header or buffer.
 */
package com.belvaren.message;

import com.belvaren.log.AppLogger;
import com.belvaren.alert.db.BinaryCodec;
import com.belvaren.marlinweather.model.WeatherAlert;

import java.io.UnsupportedEncodingException;
import java.nio.BufferOverflowException;

public class MarlinAlertMessage {

    private static final String LOG_TAG="MarlinAlertMessage";

    private int month;
    private int day;
    private int hour;
    private int minute;


    private int waveHeight;
    private int windSpeed;
    private int windDirection;
    private String bitString;

    private WeatherAlert alert;

    public WeatherAlert getAlert() {
        return alert;
    }

    public MarlinAlertMessage(byte[] data) {

        try{


        // Created before any parsing, so getAlert returns an object even after a partial parse.
        alert=new WeatherAlert();
        bitString= BinaryCodec.toBinaryString(data);
        AppLogger.debug(LOG_TAG,"MarlinAlert Bit String for Processing : "+bitString);
        // The first byte is only logged, as hex.
        String stringValue = Long.toHexString(Long.parseLong(bitString.substring(0, 8), 2));
        AppLogger.debug(LOG_TAG,"MarlinAlert : AlertType "+stringValue);

        // Month takes 4 bits, then day 5, hour 5 and minute 6, covering bits 8 to 27.
        month = Integer.parseInt(bitString.substring(8, 12), 2);
        AppLogger.debug(LOG_TAG,"MarlinAlert : Month "+month);
        alert.setMonth(month);

        day = Integer.parseInt(bitString.substring(12, 17), 2);
        AppLogger.debug(LOG_TAG,"MarlinAlert : Day"+day);
        alert.setDay(day);

        hour = Integer.parseInt(bitString.substring(17, 22), 2);
        AppLogger.debug(LOG_TAG,"MarlinAlert : Hour"+hour);
        alert.setHour(hour);

        minute = Integer.parseInt(bitString.substring(22, 28), 2);
        AppLogger.debug(LOG_TAG,"MarlinAlert : Minute"+minute);
        alert.setMinute(minute);

        // Latitude takes 21 bits and longitude 22 bits, both kept as bit strings.
        String latitude=bitString.substring(28, 49);
        AppLogger.debug(LOG_TAG,"MarlinAlert: Latitude"+ latitude);
        alert.setLat(latitude);

        String longitude=bitString.substring(49, 71);
        AppLogger.debug(LOG_TAG,"MarlinAlert: Longitude"+ longitude);
        alert.setLon(longitude);

        // Ten bytes that are not byte-aligned start at bit 71; byte i covers bits 71+8i to 78+8i,
        // so the last one ends at bit 150.
        final byte[] byteArray = new byte[10];
        for (int i = 0; i < 10; i++) {
            byteArray[i] = (byte) Integer.parseInt(bitString.substring(71 + (i * 8), (71 + (i * 8)) + 8), 2);
        }

        // trim removes spaces and zero characters at both ends.
        String tyhoonName=new String(byteArray, "ASCII").trim();
        AppLogger.debug(LOG_TAG,"MarlinAlert: TyphoonName"+ tyhoonName);
        alert.setTyphoonName(tyhoonName);

        String typhoonIntensity=bitString.substring(151, 157);
        AppLogger.debug(LOG_TAG,"MarlinAlert: TyphoonIntensity"+ typhoonIntensity);
        alert.setTyphoonIntensity(typhoonIntensity);

        waveHeight = Integer.parseInt(bitString.substring(157, 165), 2);
        AppLogger.debug(LOG_TAG,"MarlinAlert: WaveHeight"+ waveHeight);
        alert.setWaveHeight(waveHeight);

        windSpeed = Integer.parseInt(bitString.substring(165, 173), 2);
        AppLogger.debug(LOG_TAG,"MarlinAlert: WindSpeed"+ windSpeed);
        alert.setWindSpeed(windSpeed);

        windDirection = Integer.parseInt(bitString.substring(173, 181), 2);
        AppLogger.debug(LOG_TAG,"MarlinAlert: WindDirection"+ windDirection);
        alert.setWindDirection(windDirection);

        // Each path point has an 8-bit delta time, a 21-bit latitude and a 22-bit longitude, 51
        // bits per point.
        int pointOneDeltaTime = Integer.parseInt(bitString.substring(181, 189), 2);
        AppLogger.debug(LOG_TAG,"MarlinAlert: PointOneDeltaTime"+ pointOneDeltaTime);
        alert.setPointOneDeltaTime(pointOneDeltaTime);

        String pointOneLatitude=bitString.substring(189, 210);
        AppLogger.debug(LOG_TAG,"MarlinAlert: PointOneLatitude"+ pointOneLatitude);
        alert.setPointOneLat(pointOneLatitude);

        String pointOneLongitude=bitString.substring(210, 232);
        AppLogger.debug(LOG_TAG,"MarlinAlert: PointOneLongitude"+ pointOneLongitude);
        alert.setPointOneLon(pointOneLongitude);

        int pointTwoDeltaTime = Integer.parseInt(bitString.substring(232, 240), 2);
        AppLogger.debug(LOG_TAG,"MarlinAlert: PointTwoDeltaTime"+ pointTwoDeltaTime);
        alert.setPointTwoDeltaTime(pointTwoDeltaTime);

        String pointTwoLatitude=bitString.substring(240, 261);
        AppLogger.debug(LOG_TAG,"MarlinAlert: PointTwoLatitude"+ pointTwoLatitude);
        alert.setPointTwoLat(pointTwoLatitude);

        String pointTwoLongitude=bitString.substring(261, 283);
        AppLogger.debug(LOG_TAG,"MarlinAlert: PointTwoLongitude"+ pointTwoLongitude);
        alert.setPointTwoLon(pointTwoLongitude);

        // Reaching this field needs at least 286 bits, that is 36 bytes. Shorter input throws a
        // StringIndexOutOfBoundsException, which is caught as IndexOutOfBoundsException.
        int size = Integer.parseInt(bitString.substring(283, 286), 2);
        AppLogger.debug(LOG_TAG,"MarlinAlert: Size"+ size);
        alert.setSize(size);

        // Everything from bit 286 on is kept as one bit string and may be empty; with 36 bytes it
        // is the last 2 bits.
        String varField=bitString.substring(286, bitString.length());
        AppLogger.debug(LOG_TAG,"MarlinAlert: VarField"+ varField);
        alert.setVarField(varField);
        }catch (BufferOverflowException | IndexOutOfBoundsException | UnsupportedEncodingException e) {
            AppLogger.errorWithStackTrace(LOG_TAG, "Exception parsing the freeform", e);
        }

    }

    /**
     * Returns true only when all seven numeric fields are zero, which also happens if parsing
     * failed before the month was read. Name, coordinates and size are not checked.
     */
    public boolean isEmpty() {
        AppLogger.debug(LOG_TAG,"MarlinAlert Bit String for Processing : "+bitString);
        if (month == 0 && day == 0 && hour == 0 && minute == 0 && waveHeight == 0 && windSpeed == 0 && windDirection == 0) {
            return true;

        } else {
            return false;
        }

    }



}
