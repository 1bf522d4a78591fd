/*
 * Decodes a binary position download into TRITON PingStatus objects. After a fixed header, the
 * bytes are expanded to bits and cut into fixed-size packets. Each packet's bit string is then
 * split into date, position, speed, satellite and fix fields.
 */
package app.iridium.model.impl;

import app.iridium.model.ModemType;
import app.iridium.model.PingInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class ThoriumParser {

  private static final int PACKET_LENGTH = 106;

  private static final int HEADER_SIZE = 26;

  public static List<PingInfo> parseMessages(byte[] msg) {
    List<PingInfo> messages = new ArrayList<>();
    // CUT HEADER
    byte[] line = new byte[msg.length - HEADER_SIZE];
    int pos = 0;
    for (int i = 26; i < msg.length; i++) {
      line[pos] = msg[i];
      pos++;
    }
    // CONVERT TO BINARY VALUE
    boolean[] data = new boolean[line.length * 8];
    // Bits are taken most significant first, so byte 0x80 sets only the first of its eight flags.
    for (int i = 0; i < line.length * 8; i++)
      if ((line[i / 8] & (1 << (7 - (i % 8)))) > 0) data[i] = true;
    // CUT NEW PACKETS
    int index = 0;
    List<boolean[]> messagesBinary = new ArrayList<>();
    // Trailing bits short of a full packet are dropped: 27 bytes after the header are 216 bits,
    // giving two packets and 4 leftover bits.
    while (index + PACKET_LENGTH <= data.length) {
      // skip the 8-bit packet header
      messagesBinary.add(Arrays.copyOfRange(data, index + 8, index + PACKET_LENGTH));
      index += PACKET_LENGTH;
    }
    // CONVERT TO STRING
    for (boolean[] record : messagesBinary) {
      StringBuffer binaryRecord = new StringBuffer();
      for (boolean bool : record) {
        int bit = bool ? 1 : 0;
        binaryRecord.append(bit);
      }
      messages.add(parseMessage(binaryRecord.toString()));
    }
    return messages;
  }

  /**
   * Bit offsets must match the 98-bit record left after each packet's 8-bit header is skipped.
   */
  private static PingInfo parseMessage(String message) {
    String year = message.substring(0, 3);
    String month = message.substring(3, 7);
    String day = message.substring(7, 12);
    String hour = message.substring(12, 17);
    String min = message.substring(17, 23);
    String sec = message.substring(23, 29);
    String latitude = message.substring(29, 50);
    String longitude = message.substring(50, 72);
    String speed = message.substring(72, 80);
    String satellites = message.substring(80, 89);
    String fix = message.substring(89, 90);
    String packetCount = message.substring(90, 91);
    String beaconCount = message.substring(90, 97);
    int y = Integer.parseInt(year, 2) + 2010;
    int m = Integer.parseInt(month, 2);
    int d = Integer.parseInt(day, 2);
    int h = Integer.parseInt(hour, 2);
    int min1 = Integer.parseInt(min, 2);
    int s = Integer.parseInt(sec, 2);
    // Latitude is offset by 900000 and scaled by 10000: raw 1234567 gives 33.4567.
    Float lat = Float.valueOf(Integer.parseInt(latitude, 2) - 900000) / 10000;
    Float lon = Float.valueOf(Integer.parseInt(longitude, 2)) / 10000;
    // Longitudes above 180 wrap to negative: raw 3000000 gives 300.0, then -60.0.
    if (lon > 180) lon -= 360;
    int sat = Integer.parseInt(satellites, 2);
    float spd = Float.valueOf(Integer.parseInt(speed, 2)) / 2;
    int fix2 = Integer.parseInt(fix, 2);
    // The calendar starts at the current time, so fields not set here, such as milliseconds, keep
    // their current values.
    GregorianCalendar calendar = new GregorianCalendar();
    calendar.set(Calendar.YEAR, y);
    calendar.set(Calendar.MONTH, m - 1);
    calendar.set(Calendar.DAY_OF_MONTH, d);
    calendar.set(Calendar.HOUR_OF_DAY, h);
    calendar.set(Calendar.MINUTE, min1);
    calendar.set(Calendar.SECOND, s);
    return new PingStatus(
        calendar.getTime(), lat.toString(), lon.toString(), sat, spd, fix2, ModemType.TRITON);
  }
}
