/*
 * Checks the month's data use against a configured limit and warns once at 80% and once at 100%.
 * Each start command either runs the check at once, if the CM client is already connected, or
 * binds and leaves the check to onConnected. onConnected clears the reached flags when the month
 * has changed since the stored timestamp, then requests modem status unless both flags are already
 * set. Counters arriving in onChannelCounters are compared with the limit. Each threshold crossed
 * shows an overlay dialog, or a notification without overlay permission, and is recorded so it
 * does not repeat that month.
 */
package com.belvaren.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.belvaren.cm.CmServiceClient;
import com.belvaren.cm.ServiceCallbacks;
import com.belvaren.datacounter.AppPreferences;
import com.belvaren.log.AppLogger;
import com.belvaren.permission.PermissionHelper;
import com.belvaren.util.DialogUtils;
import com.belvaren.util.NotificationHelper;
import com.belvaren_marlin.R;

import app.iridium.model.impl.ChannelCounters;
import app.iridium.model.impl.NetworkStatus;

import java.util.Calendar;
import java.util.Date;

public class DataConsumptionPeriodicService extends Service implements ServiceCallbacks.ConnectionListener {

    private static final String TAG = DataConsumptionPeriodicService.class.getSimpleName();

    private CmServiceClient cmClient;
    private AppPreferences dataCounter;
    
    @Override
	public void onDisconnected() {
		AppLogger.debug(TAG, "Client disconnected to CMService");
	}
	
	@Override
	public void onConnected() {
		AppLogger.debug(TAG, "Client connected to CMService");
		AppLogger.debug(TAG, "Start to check data consumption");
		// Test if we're in a new month, and if so reset the counters.
		long lastTime = dataCounter.getDataLimitTimestamp(0);
		Calendar nowCal = Calendar.getInstance();
		Calendar limitCal = Calendar.getInstance();
		limitCal.setTimeInMillis(lastTime);
		
		// Both month and year must match; the same month of a different year counts as a new
		// month.
		boolean sameMonth = (nowCal.get(Calendar.MONTH) == limitCal.get(Calendar.MONTH))
				&& (nowCal.get(Calendar.YEAR) == limitCal.get(Calendar.YEAR));
		
		if (!sameMonth)
		{
			// Moving the stored timestamp to now means later checks this month keep the flags.
			dataCounter.setDataLimitTimestamp(System.currentTimeMillis());
			resetCounters();
		}
		
		// If both limits have been reached, no need to request !
		boolean limit80Reached = dataCounter.getDataLimit80Reached();
		boolean limit100Reached = dataCounter.getDataLimit100Reached();
		// Skipping the request also means no counters are requested, so no further alert can be
		// raised from this check.
		if (sameMonth && limit80Reached && limit100Reached)
		{
			return;
		}
		
		// A failed request leaves nothing to wait for, so the connection is dropped.
		if (!cmClient.requestModemStatus()) {
			disconnectCm();
		}
	}
	
	private void resetCounters()
	{
		dataCounter.setDataLimit80Reached(false);
		dataCounter.setDataLimit100Reached(false);
	}
	
	@Override
	public void onCreate() {
    	cmClient = new CmServiceClient(this, 0);
    	dataCounter = new AppPreferences(this);
	}

    @Override
    public void onDestroy() {
        super.onDestroy();

        disconnectCm();
		AppLogger.debug(TAG, "Service destroyed");
    }

	@Nullable
	@Override
	public IBinder onBind(Intent intent){
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.debug(TAG, "onStartCommand");

        // When the client is already connected, the check is run directly; otherwise it waits for
        // the connection callback.
        if (cmClient.isConnected()) {
        	onConnected();
        } else if (!cmClient.bindToService()){
            AppLogger.debug(TAG, "Cannot connect to CM.");
        } else {
        	AppLogger.debug(TAG, "Tried connecting to CM.");
        }
		return Service.START_STICKY;
	}

	private void disconnectCm() {
		if (cmClient != null && cmClient.isConnected()) {
			cmClient.disconnect();
		}
	}


	@Override
	public void onChannelCounters(ChannelCounters counters) {
		
		String output = counters == null ? "null" : "OK";
		
		AppLogger.debug(TAG, "Data counter received ! State : " + output);
		
		if (counters != null) {
			// If we have an Iridium limit, than make sure we don't go over the limit.
			int iridiumLimit = dataCounter.getIridiumDataLimit(0);
			if (iridiumLimit > 0) 
			{
				// Sums both counter values in bytes, then integer division by 1000 gives kilobytes
				// to compare with the limit. Example: 700000 + 500000 bytes is 1200 kB. With a
				// limit of 1000, 1200 > 1000 fires the 100% alert and 1200 > 800.0 fires the 80%
				// alert in the same call, 100% first.
				long dataUse = counters.getSecondValue() +
						counters.getFirstValue();
				
				// Data counter is in bytes, transform to kilobytes.
				dataUse /= 1000;
				
				if (!dataCounter.getDataLimit100Reached())
				{
					boolean data100reached = dataUse > iridiumLimit ? true : false; 
					if (data100reached)
					{
						// Show 100% warning.
						showDataLimitAlert(100, iridiumLimit);
						dataCounter.setDataLimit100Reached(true);
					}
				}
				
				if (!dataCounter.getDataLimit80Reached())
				{
					// The comparisons are strict, so use exactly at the limit, or at exactly 80%
					// of it, triggers nothing.
					boolean data80reached = dataUse > (iridiumLimit * 0.8) ? true : false; 
					if (data80reached)
					{
						// Show 80% warning.
						showDataLimitAlert(80, iridiumLimit);
						dataCounter.setDataLimit80Reached(true);
					}
				}
			}
		}
	}

	private void showDataLimitAlert(int percent, int limit)
	{ 
		if (PermissionHelper.hasOverlayPermission(this)) {
			final AlertDialog alertDialog = new AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(DataConsumptionPeriodicService.this, R.style.Theme_clsa))
			.create();

			if ((alertDialog != null) && (alertDialog.getWindow() != null)) {

				alertDialog.setTitle(getString(R.string.data_consumption_warning_data_limit));
				String message = getString(R.string.data_consumption_warning_data_limit_reached, percent, limit);
				alertDialog.setMessage(message);
			
				DialogUtils.showOverlayDialog(alertDialog);
			} 
		} else {
			AppLogger.warning(TAG, "No SYSTEM_ALERT permission");
			showDataLimitNotification(percent, limit);
		}
		
	}

	private void showDataLimitNotification(int percent, int limit)
	{
		NotificationHelper notificationHelper = new NotificationHelper(getApplicationContext());
		notificationHelper.showDataConsumptionNotification(percent, limit);
	}

	@Override
	public void onThoriumStatusReport(int status, int rssi, int thoriumId, BluetoothDevice device) { }

	@Override
	public void onBundleEvent(int status, int thoriumId, Bundle data) { }

	@Override
	public void onDeviceEvent(int event, BluetoothDevice device) { }

	@Override
	public void onThoriumError(int code, String message) { }

	@Override
	public void onRequestUpdated(long clientId, long cmId, int status, int code, String message, int type) { }

	@Override
	public void onNetworkStateChanged(NetworkStatus.NetworkState networkState) { }

	@Override
	public void onLocationUpdate(boolean dataAvail, String lat, String lon, int heading, float speed, Date date, int rssi, boolean systemDateCorrect) { }

}
