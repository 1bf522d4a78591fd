/*
 * Checks an identifier against a rule tied to the beacon type, and checks that a string is usable
 * as a coordinate.
 */
package com.belvaren.util;

import android.content.Context;

import androidx.annotation.NonNull;

import app.iridium.model.ModemType;

import com.belvaren.log.AppLogger;

import org.apache.commons.lang3.StringUtils;

public class InputValidator {

  private final static String TAG = "InputValidator";

  /**
   * Returns false only when the beacon type is TRITON and the value, with every + and - removed,
   * is exactly six digits; for example, 12-34+56 gives false. Any other beacon type gives true.
   */
  public static boolean isValidNumericId(Context context, @NonNull String hhIdValue) {
    if (BeaconPreferences.getBeaconType(context) == ModemType.TRITON) {
      String hhIdToValidate = hhIdValue.replace("+", "").replace("-", "");

      if (StringUtils.isNumeric(hhIdToValidate) && hhIdToValidate.length() == 6) {
        return false;
      }
    }

    return true;
  }

  /**
   * Null or empty input, text that does not parse, NaN, and the bounds -180 and 180 themselves all
   * give false.
   */
  public static boolean isValidCoordinate(String coordinate) {
    if (!StringUtils.isEmpty(coordinate)) {
      try {
        double val = Double.parseDouble(coordinate);
        if (!Double.isNaN(val) && val > -180 && val < 180) {
          return true;
        }
      } catch (NumberFormatException e) {

        AppLogger.error(TAG, "Error while parsing coordinate to double : " + e.toString());
      }
    }

    return false;
  }

}
