/*
 * Handles uncaught exceptions by deciding whether the app may restart, using a crash counter and a
 * timestamp kept in preferences. While restarts are allowed, it writes the stack trace plus this
 * process's logcat lines to a timestamped report file. It then shows a crash warning screen, can
 * schedule CMService to start again, and exits. After too many crashes in a short window it clears
 * the counter, goes to the home screen, stops the app's services and kills the process.
 */
package com.belvaren;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.belvaren.cm.service.CMService;
import com.belvaren.kiosk.CrashWarningActivity;
import com.belvaren.log.AppLogger;

import net.grandcentrix.tray.AppPreferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static final String COUNTER_KEY = "UNCAUGHT_EXCEPTION_COUNTER";
    private static final String INSTANCE_KEY = "UNCAUGHT_EXCEPTION_INSTANCE";
    public static final String FAIL_REQUEST_KEY = "UNCAUGHT_EXCEPTION_FAIL_REQUEST";
    /**
     * Restarts stop once the count has reached MAX_RESTARTS and a further crash comes within
     * RESTART_WINDOW_MILLIS of the crash that began the streak.
     */
    private static final short MAX_RESTARTS = 3;
    /**
     * Period frame for the number of crashes allowed, measured in milliseconds.
     */
    private static final long RESTART_WINDOW_MILLIS = TimeUnit.SECONDS.toMillis(60L);

    public static final String WARNING_MESSAGE_KEY = "warning-message";

    private String reportPath;
    private Context context;

    public CrashHandler(String path, Context context) {
        this.reportPath = path;
        this.context = context;
    }

    private void showCrashWarning(Throwable ex) {
        Intent intent = new Intent(context, CrashWarningActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(WARNING_MESSAGE_KEY, ex.getMessage());
        AppLogger.errorWithStackTrace("CLSAUncaughtException", "Exception Message:" + ex.getMessage(), ex);
        context.startActivity(intent);
    }

    @Override
    public synchronized void uncaughtException(Thread t, Throwable ex) {
        AppLogger.debug("CLSAUncaughtException", "Uncaught Exception");
        boolean restart = true;



        AppPreferences appSettings = new AppPreferences(context);

        // The timestamp is set only when a streak begins, so the window runs from its first crash.
        // Crashes at 0, 10 and 20 s give counts 1, 2 and 3. A crash at 30 s finds count 3 and a 30
        // s gap, within 60 s, so restart is false. Had that crash come at 90 s, the count would
        // reset to 1 and the app would restart.
        if (appSettings.contains(COUNTER_KEY)) {
            long savedInstance = appSettings.getLong(INSTANCE_KEY, -1L);
            int counter = appSettings.getInt(COUNTER_KEY, -1);
            if (counter < MAX_RESTARTS) {
                appSettings.putInt(COUNTER_KEY, ++counter);
            } else if (savedInstance != -1 &&
                    (System.currentTimeMillis() - savedInstance) <= RESTART_WINDOW_MILLIS) {
                restart = false;
                appSettings.putLong(INSTANCE_KEY, System.currentTimeMillis());
            } else {
                appSettings.putInt(COUNTER_KEY, 1);
                appSettings.putLong(INSTANCE_KEY, System.currentTimeMillis());
            }
        } else {
            appSettings.putInt(COUNTER_KEY, 1);
            appSettings.putLong(INSTANCE_KEY, System.currentTimeMillis());
        }


        if (restart) {
            // Only a report path containing CMSERVICE schedules the service to start one second
            // later on the elapsed-time clock, through a one-shot pending intent.
            if (reportPath.contains("CMSERVICE")) {
                Intent intent = new Intent(context, CMService.class);
                intent.setPackage(CMService.class.getPackage().getName());
                PendingIntent pendingIntent = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_ONE_SHOT);
                AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, pendingIntent);
                AppLogger.debug(TAG, "Restart CMService");
            }

            Date curDate = new Date(System.currentTimeMillis());
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd_HH-mm-ss", Locale.US);
            String date = formatter.format(curDate);
            // Adding the crash time makes each report a separate file; the parent directories are
            // created before writing.
            String fileName = reportPath + "_" + date + ".txt";
            String stackTrace;

            StringWriter errors = new StringWriter();
            PrintWriter pw = new PrintWriter(errors);
            ex.printStackTrace(pw);
            stackTrace = errors.toString();
            pw.close();

            try {
                File file = new File(fileName);
                file.getParentFile().mkdirs();
                BufferedWriter buf = new BufferedWriter(new FileWriter(file));

                buf.write(stackTrace + '\n');

                appendLogcat(buf);

                buf.flush();
                buf.close();
            } catch (IOException e) {
            }

            // The warning activity is launched in a new task before System.exit ends this process.
            showCrashWarning(ex);

            // exit the app
            System.exit(0);
        } else {
            AppLogger.error(TAG,
                    "exceeded max number of restart attempts within allowed time. Will not attempt to restart the app.");
            // Clearing both keys lets the next crash begin a fresh streak at count 1.
            appSettings.remove(COUNTER_KEY);
            appSettings.remove(INSTANCE_KEY);
            if (reportPath.contains("CMSERVICE")) {
                // Only the CMSERVICE path keeps the crash message under FAIL_REQUEST_KEY.
                appSettings.putString(FAIL_REQUEST_KEY, ex.getMessage());
            }

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            // Depends on the static context that the application's onCreate sets.
            CLSAApplication.stopServices();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private void appendLogcat(BufferedWriter buf) {
        try {
            // capture logcat
            String processId = Integer.toString(android.os.Process.myPid());
            // -d dumps the current log buffer and exits, so the read loop ends; a line is kept
            // when it contains the process id text anywhere.
            String command = "logcat -d -v time";
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains(processId)) {
                    buf.append(line).append("\n");
                }
            }
        } catch (IOException e) {
            AppLogger.errorWithStackTrace(TAG, "print logcat failed", e);
        }
    }

}
