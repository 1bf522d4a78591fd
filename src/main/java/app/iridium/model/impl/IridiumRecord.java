/*
 * Parses a comma-separated position report into a Vms: coordinates get a sign and decimal point, a
 * packed hex timestamp becomes a Date, and further hex fields become speed and integer values. The
 * ModemType must be set before init runs, since it picks the coordinate format and the year base.
 */
package app.iridium.model.impl;

import app.iridium.model.ModemType;

import cls.thoriumx.IridiumServiceAPI.Vms;

import com.belvaren.log.AppLogger;

import java.util.Date;

public class IridiumRecord implements Vms {

  protected Date time;
  protected String latitude;
  protected String longitude;
  protected ModemType type;
  protected float speed = 0.0F;
  protected int statusCode = 0;
  protected int range = 0;
  protected int duration = 0;

  private static final String logTag;

  static {
    logTag = "IridiumRecord";
  }

  @Override
  public int getHeading() {
    return statusCode;
  }

  @Override
  public float getSpeed() {
    return speed;
  }

  @Override
  public final String getLatitude() {
    return latitude;
  }

  @Override
  public final String getLongitude() {
    return longitude;
  }

  @Override
  public int getHdop() {
    return duration;
  }

  @Override
  public int getSatellites() {
    return range;
  }

  @Override
  public String toString() {
    return "" + latitude + "," + longitude;
  }

  /**
   * Type stays null here, so the decimal point is inserted and the year base is 110.
   */
  public IridiumRecord(String record) {
    init(record);
  }

  public IridiumRecord(String record, ModemType type) {
    this.type = type;
    init(record);
  }

  public IridiumRecord() {
    this.longitude = "000.0000";
    this.latitude = "00.0000";
  }

  private void init(String record) {
    String[] values = record.split(",");
    AppLogger.debug(logTag, "parseThorium data" + record);
    if (values != null && values.length > 2) {
      // Hemisphere letters become signs; unless the type is TRITON, +123456 then becomes +12.3456.
      latitude = values[2].replace('N', '+').replace('S', '-');
      longitude = values[3].replace('E', '+').replace('W', '-');
      if (type != ModemType.TRITON) {
        latitude = latitude.substring(0, 3) + "." + latitude.substring(3, 7);
        longitude = longitude.substring(0, 4) + "." + longitude.substring(4, 8);
      }
      time = new Date();
      // setYear counts from 1900, so base 110 plus hex digit 3 gives 2013.
      time.setYear(
          (type == ModemType.TST ? 107 : 110) + Integer.parseInt(values[1].substring(0, 1), 16));
      // Resetting the day first stops today's day, say the 31st, from rolling a shorter month over
      // into the next.
      time.setDate(1);
      time.setMonth(Integer.parseInt(values[1].substring(1, 2), 16) - 1);
      time.setDate(Integer.parseInt(values[1].substring(2, 4), 16));
      time.setHours(Integer.parseInt(values[1].substring(4, 6), 16));
      time.setMinutes(Integer.parseInt(values[1].substring(6, 8), 16));
      // One hex digit in 5-second steps: b gives 55 seconds.
      time.setSeconds(Integer.parseInt(values[1].substring(8, 9), 16) * 5);
      // Half units: hex 1e is 30, giving 15.0.
      speed = 0.5F * Integer.parseInt(values[4], 16);
      statusCode = Integer.parseInt(values[5], 16);
      range = Integer.parseInt(values[6], 16);
      duration = Integer.parseInt(values[7].substring(0, 2), 16);
    }
  }

  @Override
  public Date getDate() {
    return time;
  }
}
