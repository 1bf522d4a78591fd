/*
 * Kiosk-mode helpers: a preference flag turns the mode on, and KioskService is started with a
 * white-list extra of true or false to apply or lift it. The class also decides whether the app
 * counts as being in the background, finds the home launcher package, and restarts the app. It
 * derives four-digit codes from a date of birth, which it reads with the stored date pattern or
 * the locale's.
 */
package com.belvaren.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.PowerManager;
import android.widget.Toast;

import com.belvaren.log.AppLogger;
import com.belvaren.prefs.MultiProcessPreferences;
import com.belvaren.prefs.PreferenceUtils;
import com.belvaren.service.KioskService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class KioskUtils {

  private final static String TAG = "KioskUtils";
  public final static String KIOSK_MODE_PREF_KEY = "SHARED_PREF_KEY_KIOSK_MODE";
  /**
   * Default for the kiosk flag when nothing is stored, so the mode starts off.
   */
  public final static boolean LOCK_ENABLED = false;
  public final static String WHITE_LIST_EXTRA = "white_list";
  private static final String FALLBACK_VALUE = "Sw0rdfish";

  public static void setKioskMode(Context context, boolean status) {
    PreferenceUtils.put(context, KioskUtils.KIOSK_MODE_PREF_KEY, status);
    Toast.makeText(context, "Thorium is locked: " + status, Toast.LENGTH_LONG)
        .show();

    AppLogger.debug(TAG, "Kiosk Mode status:" + status);
  }

  /**
   * A null context, manager or process list gives false. If any foreground process lists a package
   * whose name contains this app's package name, the result is true; otherwise it is true only
   * when the screen is not interactive. For example, with another app in front and the screen on,
   * it returns false.
   */
  public static boolean isAppInBackground(Context context) {
    boolean isInBackground = false;

    if (context == null) {
      return false;
    }

    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

    if (activityManager == null) return false;

    List<ActivityManager.RunningAppProcessInfo> tasks = activityManager.getRunningAppProcesses();

    if (tasks == null) {
      return false;
    }

    //Traversing through all on Android OS active processes
    //to see if there is our application in the foreground

    ArrayList<String> pkgNamesOnForeground = new ArrayList<>();

    for (ActivityManager.RunningAppProcessInfo process : tasks) {

      if (process != null && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
        String[] pkgNames = process.pkgList;
        if (pkgNames != null) {
          ArrayList<String> asList = new ArrayList<>(Arrays.asList(process.pkgList));
          pkgNamesOnForeground.addAll(asList);
        }
      }
    }


    // The home package is resolved here only for the log line and does not affect the result.
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_HOME);
    ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    String currentHomePackage = resolveInfo.activityInfo.packageName;


    AppLogger.debug(TAG, "HOME:" + currentHomePackage);

    for (String pkgName : pkgNamesOnForeground) {
      if (pkgName != null && pkgName.contains(context.getApplicationContext().getPackageName())) {
        isInBackground = true;
      }
    }

    if (!isInBackground) {
      AppLogger.debug(TAG, "Thorium in background");
      boolean isScreenOn = false;
      PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      // isInteractive is used from API 20 on, and older devices use isScreenOn.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
        isScreenOn = powerManager.isInteractive();
      } else {
        isScreenOn = powerManager.isScreenOn();
      }

      if (!isScreenOn) {
        AppLogger.debug(TAG, "Thorium in SLEEP Mode");
      }
      isInBackground = !isScreenOn;
    }

    return isInBackground;
  }


  public static boolean isKioskMode(Context context) {
    return MultiProcessPreferences.getInstance(context)
        .getBoolean(KioskUtils.KIOSK_MODE_PREF_KEY, LOCK_ENABLED);
  }

  /**
   * The service starts only when the flag is set, whereas stopKioskService sends the false extra
   * whatever the flag is.
   */
  public static void startKioskService(Context context) {
    if (isKioskMode(context)) {
      Intent sIntent = new Intent(context, KioskService.class);
      sIntent.putExtra(WHITE_LIST_EXTRA, true);
      context.startService(sIntent);
    }
  }

  public static void stopKioskService(Context context) {
    Intent sIntent = new Intent(context, KioskService.class);
    sIntent.putExtra(WHITE_LIST_EXTRA, false);
    context.startService(sIntent);
  }

  /**
   * Prefers the stored home_date_format, even an empty one. Without it, the pattern of the
   * context's date format is used, and an empty pattern is returned when that format is not a
   * SimpleDateFormat or the context is null.
   */
  private static String getDatePattern(Context context) {
    if (context == null) return "";
    MultiProcessPreferences appPrefs = MultiProcessPreferences.getInstance(context);
    if (appPrefs.contains("home_date_format")) {
      return appPrefs.getString("home_date_format", "");
    }
    AppLogger.debug(TAG, "No date pattern defined");
    try {
      SimpleDateFormat dateFormat = (SimpleDateFormat) FormatUtils.getDateFormat(context);
      return dateFormat.toPattern();
    } catch (ClassCastException e) {
      return "";
    }
  }

  /**
   * Starts the target activity in a new task, clearing any copy above it, then ends the process
   * with System.exit, so nothing after this call runs.
   */
  public static void restartApp(Context context, Class restartClass) {
    AppLogger.debug(TAG, "App restarting " + restartClass.getName());
    Intent intent = new Intent(context, restartClass);

    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

    context.startActivity(intent);
    System.exit(0);
  }

  public static String getHomePackageName(Context context) {
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_HOME);
    ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    String currentHomePackage = resolveInfo.activityInfo.packageName;

    AppLogger.debug(TAG, "HOME:" + currentHomePackage);

    return currentHomePackage;
  }

  public static String generateYearMonthCode(Context context, String dateOfBirth) {
    return generateDateCode(context, dateOfBirth, "yyMM");
  }

  /**
   * Parses the date with the source pattern and re-formats it with dateFormat before coding its
   * digits. For example, with yyMM and a date in March 1985 the value is 8503, which becomes
   * 8+1=9, 5+2=7, 0+3=3, 3+4=7, giving 9737. Input of seven characters or fewer, or a parse
   * failure, returns the fallback constant.
   */
  public static String generateDateCode(Context context, String dateOfBirth, String dateFormat) {
    StringBuilder code = new StringBuilder();
    int i;

    String pattern = KioskUtils.getDatePattern(context);
    SimpleDateFormat sourceDateformat = new SimpleDateFormat(pattern, Locale.getDefault());
    SimpleDateFormat datePartSdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
    AppLogger.debug(TAG, "Date Format: " + pattern);

    if (dateOfBirth.length() > 7) {
      Date day;
      try {
        day = sourceDateformat.parse(dateOfBirth);
      } catch (ParseException e) {
        AppLogger.error(TAG,
            "Exception parsing date " + dateOfBirth + " to format " + pattern);
        return KioskUtils.FALLBACK_VALUE;
      }
      String value = datePartSdf.format(day);
      int c;

      // Each of the first four digits is shifted by its position plus one, modulo 10
      try {
        for (i = 0; i < 4; i++) {
          c = 1 + i;
          c = (c + value.charAt(i) - '0') % 10;

          code.append(c);
        }
      } catch (NumberFormatException npe) {

        return KioskUtils.FALLBACK_VALUE;
      }

      return code.toString();

    } else {

      return KioskUtils.FALLBACK_VALUE;
    }

  }

  public static String generateDayCode(Context context, String dateOfBirth) {
    // For 7 March the MMdd value is 0307, coded as 1, 2+3=5, 3, (4+7)%10=1, giving 1531.
    return generateDateCode(context, dateOfBirth, "MMdd");
  }

  /**
   * The kiosk service is started, if the flag is set, before the activity launches. The request
   * code is always 1, and a null activity does nothing.
   */
  public static void launchActivityForResult(Activity activity, Intent intent) {
    if (activity != null) {
      KioskUtils.startKioskService(activity);
      activity.startActivityForResult(intent, 1);
    }
  }
}
