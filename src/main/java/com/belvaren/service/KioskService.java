/*
 * Keeps a kiosk loop thread running and tracks whether white list mode is on. Each start command
 * reads the white_list extra: true starts a 15-minute timer and false cancels it. It also starts a
 * loop thread only if none is alive. launchScreenIfBackgrounded calls KioskUtils.restartApp with
 * HomeActivity or RegistrationActivity when kiosk mode is on, isAppInBackground returns false, and
 * white list mode is off.
 */
package com.belvaren.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.NonNull;

import com.belvaren.log.AppLogger;
import com.belvaren.ui.HomeActivity;
import com.belvaren.ui.RegistrationActivity;
import com.belvaren.util.DemoMode;
import com.belvaren.util.DialogUtils;
import com.belvaren.util.KioskUtils;

import java.util.concurrent.TimeUnit;

public class KioskService extends Service{

    static final String TAG = KioskService.class.getSimpleName();
    private static final long TIMER_DURATION_MILLIS = TimeUnit.MINUTES.toMillis(15);

    static final long RESTART_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(2);

    Context context;

    /**
     * Declared volatile so writes here are visible to other threads, such as the loop thread.
     */
    volatile boolean running = false;
    boolean whiteListEnabled = false;

    private Handler handler;
    private Runnable timeoutTask;
    private Thread loopThread;

    private boolean isRegistrationComplete()
    {
    	if (DemoMode.isDemoAvailable())
    	{
    		return true;
    	}
    	
    	return DialogUtils.isRegistrationComplete(this);
    }
    
    
    private void startTimer()
    {
        // Cancels any pending task first, so repeated starts restart the 15 minutes instead of
        // stacking timeouts.
        stopTimer();
        handler = new Handler();
    	timeoutTask = new WhiteListTimeoutRunnable(this);
    	handler.postDelayed(timeoutTask, TIMER_DURATION_MILLIS);    
    	AppLogger.debug(TAG, "Timer started");
    }

    private void stopTimer()
    {
    	AppLogger.debug(TAG, "Timer stopped");
        if (handler != null) {
        	handler.removeCallbacks(timeoutTask);
        }
    }

    @Override public IBinder onBind(Intent intent) {
        AppLogger.debug(TAG, "KioskService bound");
        return null;
    }

    @Override public void onCreate() {
        AppLogger.debug(TAG, "KioskService created");
    }

    @Override public void onDestroy() {
        AppLogger.info(TAG, "Stopping KioskService");
        running = false;
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        context = this;
        // A sticky restart delivers a null intent, so the previous white list value and timer are
        // kept.
        if (intent != null) {
            whiteListEnabled = intent.getBooleanExtra("white_list", false);
            if (whiteListEnabled) {
            	startTimer();
            } else {
            	stopTimer();
            }
        }
        
            
        AppLogger.debug(TAG, "WhiteList:" + whiteListEnabled);

        // Prevents a second loop thread when start commands repeat.
        if (loopThread == null || !loopThread.isAlive()) {
            loopThread = new Thread(new KioskLoopRunnable(this));
            loopThread.start();
        }
        AppLogger.debug(TAG, "KioskService running");

        return Service.START_STICKY;
    }

    final void launchScreenIfBackgrounded() {

        if (KioskUtils.isKioskMode(context) && !KioskUtils.isAppInBackground(context)) {
            AppLogger.info(TAG, "App in Background");
            AppLogger.info(TAG, "WHITE LIST:" + whiteListEnabled);
            
        if(!whiteListEnabled) {
            // Demo mode counts as registered.
            if(isRegistrationComplete())
            {
                KioskUtils.restartApp(context, HomeActivity.class);
            }
            else
            {
            	KioskUtils.restartApp(context, RegistrationActivity.class);
            }
        }
        }
    }

    /**
     * The intent carries no white_list extra, so this start turns white list mode off and cancels
     * the timer.
     */
    public static void start(@NonNull Context context) {
        Intent serviceIntent = new Intent(context, KioskService.class);
        context.startService(serviceIntent);
    }    
    
}
