/*
 * Packs an event's type string and its location fix into a bit string, then into bytes. encode
 * writes each UTF-8 byte of the type as 8 bits, followed by the year (4 bits counted from 2017),
 * month (4), day (5), hour (5) and minute (6). Latitude and longitude follow, scaled by 10000 and
 * offset to be non-negative, in 21 and 22 bits. The bits are cut into bytes, and a final partial
 * byte is padded with zero bits on the right. A missing location, an invalid coordinate or a zero
 * time yields an empty array.
 */
package com.belvaren.payload;

import android.location.Location;

import com.belvaren.fa.event.FaEvent;
import com.belvaren.log.AppLogger;
import com.belvaren.util.InputValidator;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

public class LocationEncoder
{
    private static final String TAG = LocationEncoder.class.getSimpleName();

    private Location location;
    private String content;

    public LocationEncoder(FaEvent event)
    {
        this.content = event.getType();
        location = event.getLocation();
    }

    public byte[] encode()
    {
        StringBuilder sb = new StringBuilder();

        if (location != null && InputValidator.isValidCoordinate(Double.toString(location.getLatitude())) && InputValidator.isValidCoordinate(Double.toString(location.getLongitude())) && location.getTime() != 0) // If a coordinate is invalid, leave sb empty
        {
            try
            {
                // If UTF-8 is reported unsupported, the type bits are skipped but the date and
                // position bits are still written.
                byte[] encodedType = content.getBytes("UTF-8");

                for(int i = 0; i < encodedType.length; i++)
                {
                    sb.append(toPaddedBinary(encodedType[i], 8));
                }
            }
            catch (UnsupportedEncodingException e)
            {
                AppLogger.error(TAG, "Character encoding is not supported");
            }
            // Calendar.getInstance uses the device's default time zone, so the date and time
            // fields are local time.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(location.getTime());

            sb.append(encodeYear(calendar.get(Calendar.YEAR)));
            sb.append(toPaddedBinary(calendar.get(Calendar.MONTH) + 1, 4)); // Be aware that Calendar.MONTH is zero-based
            sb.append(toPaddedBinary(calendar.get(Calendar.DAY_OF_MONTH), 5));

            sb.append(toPaddedBinary(calendar.get(Calendar.HOUR_OF_DAY), 5));
            sb.append(toPaddedBinary(calendar.get(Calendar.MINUTE), 6));
            // Example: latitude 45.5 gives (45.5 + 90) * 10000 = 1355000, within 21 bits (at most
            // 2097151). Longitude reaches at most 3600000, within 22 bits (at most 4194303). The
            // int cast truncates toward zero.
            sb.append(toPaddedBinary((int) ((location.getLatitude() + 90) * 10000), 21));
            sb.append(toPaddedBinary((int) ((location.getLongitude() + 180) * 10000), 22));
        }

        String bitCode = sb.toString();

        // Rounds up to whole bytes: a 100-bit string gives 13 bytes.
        byte[] byteArray = new byte[(int) Math.ceil(((double)bitCode.length()) / 8)];

        int count = 0;
        for(int i = 0; i < bitCode.length() ;i += 8)
        {

            // Uses < rather than <=, so an exact final 8-bit chunk also takes the padding branch,
            // where it needs no padding and parses the same.
            if(i + 8 < bitCode.length())
            {
                // parseInt gives 0 to 255, and the byte cast maps values above 127 to negatives
                // while keeping the same bits.
                byteArray[count] = ((byte) Integer.parseInt(bitCode.substring(i, i + 8),2));
            }
            else
            {

                String str = bitCode.substring(i);
                while(str.length() < 8)
                {
                    str += "0";
                }
                byteArray[count] = ((byte)Integer.parseInt(str, 2));
            }

            count += 1;
        }

        return byteArray;
    }

    /**
     * Left-pads with zeros to the given width but never truncates, so a value that needs more bits
     * than length comes back at its full width.
     */
    private String toPaddedBinary(int input, int length)
    {
        String binaryString = Integer.toBinaryString(input);
        while(binaryString.length() < length)
        {
            binaryString = "0" + binaryString;
        }
        return binaryString;
    }

    /**
     * Four bits counted from 2017: 2017 gives 0000 and 2032 gives 1111. Years outside that range throw instead.
     */
    private String encodeYear(int year)
    {
        String yearCode;
        int code = 0;

        if (year > 2032 || year < 2017)
        {
            AppLogger.error(TAG, year + " The year value is outside of the specifications range. The transmission will fail.");
            throw new RuntimeException(TAG +": " + year + "The year value is outside of the specifications range. Transmission will fail.");
        }
        // Counts up from 2017 to the year, so code is the year minus 2017: 2024 gives 7, written
        // as 0111.
        for(int i = 2017;year != i; i++)
        {
            code += 1;
        }


        yearCode = toPaddedBinary(code, 4);

        return yearCode;
    }

}
