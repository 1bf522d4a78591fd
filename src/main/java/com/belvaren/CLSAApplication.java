/*
 * Sets up the app process: on creation it stores the application context in a static field and
 * installs a crash handler that writes reports under external storage. Resource flags can turn on
 * debugging tools and crash reporting. It then starts CMService, FesService and KioskService; the
 * first two start only when they are not already running. Static helpers read the stored context,
 * check whether a service is running and stop the three services, and the ones that use the stored
 * context work only after onCreate has set it.
 */
package com.belvaren;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StrictMode;

import androidx.annotation.VisibleForTesting;

import com.obvavik.utils.Constants;
import com.belvaren.cm.service.CMService;
import com.belvaren.datacounter.AppPreferences;
import com.belvaren.fes.FesService;
import com.belvaren.log.AppLogger;
import com.belvaren.logs.upload.LogUpload;
import com.belvaren.prefs.PreferenceUtils;
import com.belvaren.receiver.DataConsumptionPeriodicCheckingReceiver;
import com.belvaren.receiver.LocationScheduledReceiver;
import com.belvaren.receiver.ThoriumXCheckMailboxPeriodicReceiver;
import com.belvaren.service.KioskService;
import com.belvaren_marlin.R;
import com.crashlytics.android.Crashlytics;
import com.facebook.stetho.Stetho;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;

import org.raltalor.collect.android.Collect;

public class CLSAApplication extends androidx.multidex.MultiDexApplication {
    private static final String TAG = CLSAApplication.class.getSimpleName();
    /**
     * Null until onCreate or setContext runs; getContext and stopServices read it.
     */
    private static Context appContext;

    public CLSAApplication() {
    }

    @VisibleForTesting
    public static void setContext(Context context) {
        CLSAApplication.appContext = context;
    }

    /**
     * Scans every running service the system reports for one whose class name equals
     * serviceClassName. With isShouldStart false any match counts as running. With it true the
     * first match decides, and it counts only if its started flag is set, so a service that is
     * only bound gives false.
     */
    public static boolean isServiceRunning(Context context, String serviceClassName, boolean isShouldStart) {
        boolean isRunning;

        isRunning = false;
        ActivityManager activityManager;
        activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(serviceClassName)) {
                if (isShouldStart) {
                    if (service.started) {
                        isRunning = true;
                    }
                    break;
                } else {
                    isRunning = true;
                    break;
                }
            }
        }
        return isRunning;
    }

    /**
     * Launches logcat as a separate process that writes every tag at verbose level, with
     * timestamps, to a file in the external storage root; the process is not waited on and keeps
     * writing after this returns.
     */
    public static void saveLogcat() {
        String mypath = Environment.getExternalStorageDirectory() + File.separator + "Loooog.txt";
        try {
            Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "-f", mypath, "*:V"});
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the static context, so onCreate or setContext must have run first or this throws on a
     * null context.
     */
    public static void stopServices() {
        AppLogger.info(TAG, "Send intent to stop Services");
        appContext.stopService(new Intent(appContext, CMService.class));
        appContext.stopService(new Intent(appContext, KioskService.class));
        appContext.stopService(new Intent(appContext, FesService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored first because the preference read, the crash handler and the service starts below
        // all use the static context.
        CLSAApplication.setContext(this.getApplicationContext());

        if (this.getResources().getBoolean(R.bool.isDevelopment)) {
            Stetho.initialize(Stetho.newInitializerBuilder(this).enableDumpapp(Stetho.defaultDumperPluginsProvider(this)).enableWebKitInspector(Stetho.defaultInspectorModulesProvider(this)).build());
        }


        LogUpload.initialize(this);

        // Stays -1 if the package lookup fails; this value and the stored SHARED_PREF_VERSION are
        // only logged here, not compared.
        int appVersion = -1;
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            appVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            AppLogger.error(TAG, ex.toString());
        }

        int appVersionPreference = PreferenceUtils.getInt(CLSAApplication.appContext, "SHARED_PREF_VERSION", Constants.DEFAULT_INT_ZERO);

        AppLogger.debug(TAG, "appVersionPreference " + appVersionPreference);
        AppLogger.debug(TAG, "appVersion " + appVersion);

        // Checked before starting, so a restarted process does not start CMService and run
        // Collect's setup a second time.
        boolean isRunningCMService = isServiceRunning(this, CMService.class.getName(), false);
        AppLogger.debug(TAG, "CMService running " + isRunningCMService);

        AppLogger.setLogFile(this.getFilesDir().getAbsolutePath() + File.separator + "ErrorLog.log");


        // Reports go to unhandled/CLSA under external storage; CrashHandler schedules a service
        // restart only for paths containing CMSERVICE.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(Environment.getExternalStorageDirectory() + File.separator +
                "unhandled" + File.separator + "CLSA", CLSAApplication.appContext));

        if (this.getResources().getBoolean(R.bool.crashLogging)) {
            Fabric.with(this, new Crashlytics());
            setupCrashlyticsUser();
        }



        if (!isRunningCMService) {
            CMService.startCMService(CLSAApplication.appContext);
            Collect.init(CLSAApplication.appContext);
            Collect.createODKDirs(this);
        }

        boolean isRunningFesService = isServiceRunning(this, FesService.class.getName(), false);

        if (!isRunningFesService) {
            FesService.start(this);
        }

        // Covers the case where CMService was already running and the block above skipped
        // Collect.init, leaving no activity logger.
        if (Collect.getInstance()!=null && Collect.getInstance().getActivityLogger() == null) {
            AppLogger.debug(TAG, "Collect.getActivityLogger() null");
            Collect.init(CLSAApplication.appContext);
        }

        // Unlike the other two services, KioskService is started on every launch with no running
        // check.
        KioskService.start(this);

        // The three alarm receivers are registered at runtime on the application object, so they
        // stay registered as long as the process lives.
        registerReceiver(new LocationScheduledReceiver(), new IntentFilter("com.belvaren_marlin.LOCATION_ALARM"));
        registerReceiver(new ThoriumXCheckMailboxPeriodicReceiver(), new IntentFilter("com.belvaren_marlin.CHECK_MAILBOX_ALARM"));
        registerReceiver(new DataConsumptionPeriodicCheckingReceiver(), new IntentFilter("com.belvaren_marlin.DATA_CONSUMPTION_ALARM"));
    }

    public static Context getContext() {
        return appContext;
    }

    private void configureStrictMode() {
        StrictMode.setVmPolicy((new StrictMode.VmPolicy.Builder()).detectLeakedSqlLiteObjects().detectLeakedClosableObjects().detectActivityLeaks().penaltyLog().build());
    }

    /**
     * Tags crash reports with the stored identifier and user address, using -1 for either when
     * nothing is stored.
     */
    private void setupCrashlyticsUser() {
        AppPreferences appPreferences = new AppPreferences(getApplicationContext());
        String thoriumId = appPreferences.getThoriumId("-1");
        String userAddress = appPreferences.getUserAddress("-1");

        Crashlytics.setUserIdentifier(thoriumId);
        Crashlytics.setUserName(userAddress);
    }
}
