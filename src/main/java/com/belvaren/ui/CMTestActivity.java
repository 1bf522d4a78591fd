/*
 * Drives a CmServiceClient by hand from buttons. onCreate wires every button to one onClick,
 * restores the last device and email address from preferences, and creates the client. onStart
 * binds, onStop disconnects and onDestroy cleans up. Email, registration, weather and file sends
 * each use requestCounter as the request id and then raise it by one; the size test and
 * database-file buttons do not. Connection, location, bundle, status-report and device callbacks
 * are passed to runOnUiThread as small runnables before touching views, while request updates and
 * command results are only logged.
 */
package com.belvaren.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belvaren.AppConstants;
import com.belvaren.cm.CmServiceClient;
import com.belvaren.cm.ServiceCallbacks;
import com.belvaren.payload.EmailMessage;
import com.belvaren.payload.FileInfo;
import com.belvaren.payload.RegistrationMessage;
import com.belvaren.payload.WeatherMessage;
import com.belvaren.log.AppLogger;
import com.belvaren.diagnostics.AdminResultCallback;
import com.belvaren.diagnostics.MmRequests;
import com.belvaren_marlin.R;

import app.iridium.model.ConnectionMode;
import app.iridium.model.impl.ChannelCounters;
import app.iridium.model.impl.NetworkStatus;
import fr.mellaren.thorium.services.impl.BluetoothConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Activity to test communications with a Communication Module. Used for development purposes.
 */
@SuppressLint("SetTextI18n")
public class CMTestActivity extends BaseActivity implements View.OnClickListener, ServiceCallbacks.ConnectionListener, AdminResultCallback {

	/**
	 * Log tag for every debug line written here.
	 */
	static final String TAG = "CMTestActivity";

	/**
	 * Created in onCreate and set to null in onDestroy; onStart, onStop and onClick use it without
	 * a null check.
	 */
	CmServiceClient cmClient;

	TextView statusText;
	EditText deviceAddrField;

	/**
	 * Buttons are compared by identity in onClick, so each must be the exact view this activity
	 * registered.
	 */
	Button connectButton;
	Button disconnectButton;
	Button shutdownButton;

    Button sendEmailButton;
    EditText emailAddrField;

    Button sendRegButton;
    Button sendWeatherButton;

    Button sizeButton;
    Button smallFileButton;
    Button mediumFileButton;
    Button largeFileButton;
    Button dbFilesButton;

	TextView thoriumStatusText;
	TextView thoriumLatText;
	TextView thoriumLonText;
	TextView thoriumHeadingText;
	TextView thoriumSpeedText;
	TextView thoriumDateText;
	TextView thoriumRssiText;
	TextView thoriumIdText;

	/**
	 * Client request id for the next send; it starts at 1 and rises after each numbered send, so
	 * the first email uses 1 and the next file send uses 2.
	 */
	long requestCounter = 1;

    /**
     * volatile so a value written by a callback on one thread is seen by reads on another.
     */
    volatile int lastSignal;

	@Override
	public void onClick(View v) {

		// Closes the soft keyboard before acting; this needs a focused view to exist.
		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);

        if(v == connectButton) {
			final String deviceAddr = deviceAddrField.getText().toString();
			// checkBluetoothAddress accepts only the colon-separated form with uppercase hex
			// digits, so any other input is neither saved nor used.
			if(BluetoothAdapter.checkBluetoothAddress(deviceAddr)) {
				// Saving the address lets onCreate prefill the field on the next launch.
				SharedPreferences pref = getPreferences(AppConstants.MULTI_PROCESS_MODE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("DEVICE_ADDR", deviceAddr);
				editor.apply();
				BluetoothAdapter adapter = BluetoothConnection.getBluetoothAdapter(getApplicationContext());
				BluetoothDevice device = adapter.getRemoteDevice(deviceAddr);
				cmClient.connectToDevice(device);
			}
        } else if(v == disconnectButton) {
			cmClient.disconnectDevice();
        } else if(v == shutdownButton) {
			// This button sends a location request to the client.
			cmClient.requestLocation();
        } else if(v == sendEmailButton) {

            final String emailAddr = emailAddrField.getText().toString();
            // The address is saved even when empty, before any send.
            SharedPreferences pref = getPreferences(AppConstants.MULTI_PROCESS_MODE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("EMAIL_ADDR", emailAddr);
            editor.apply();

            AppLogger.debug(TAG, "Sending email request " + requestCounter + " to " + emailAddr);
            ArrayList<String> destinations = new ArrayList<>();

            destinations.add(emailAddr);

            // One destination, built from the field; the message is sent over satellite with fixed
            // test content.
            EmailMessage emailMsg = new EmailMessage(
                    destinations,
                    null,
                    "asample_test",
                    "Test Message",
                    "Test - Let me know if you get this - Alex",
                    ConnectionMode.SATELLITE);
            cmClient.sendEmail(requestCounter, emailMsg);
            requestCounter++;
        } else if(v == sendRegButton) {
            // Fixed sample registration details sent over satellite.
            RegistrationMessage regMsg = new RegistrationMessage(
                    ConnectionMode.SATELLITE,
                    "Alex Sample",
                    "Somewhere near Boston",
                    "asample@company.example",
                    "1.8.4",
                    "5.1",
                    "160",
                    0
            );
            cmClient.sendRegistration(requestCounter, regMsg);

            AppLogger.debug(TAG, "Sending registration request" + requestCounter);
            requestCounter++;
        } else if(v == sendWeatherButton) {
            // The counter goes both into the message and in as the request id, so both carry the
            // same number.
            WeatherMessage wxReq = new WeatherMessage(
                    3,
                    requestCounter,
                    null,
                    -72.0,
                    41.0,
                    ConnectionMode.SATELLITE
            );
            cmClient.sendWeatherRequest(requestCounter, wxReq, 0,"");

            AppLogger.debug(TAG, "Sending weather request" + requestCounter);
            requestCounter++;
        } else if(v == sizeButton) {
	        // Sends an empty command response without using or raising the counter.
	        cmClient.sendCommandResponse("");
	        AppLogger.debug(TAG, "Sent size test");
        } else if(v == smallFileButton) {
            // Created once with 1500 bytes counting 0 to 255 over and over and reused on later
            // clicks; byte 300 holds 300 % 256 = 44.
            File testFile = new File("/sdcard/test_small.txt");
            if(!testFile.exists()) {
                byte[] buffer = new byte[1500];
                for(int ii = 0; ii < buffer.length; ++ii) {
                    buffer[ii] = (byte) (ii % 256);
                }
                // The inner finally closes the stream even when write fails. An IOException is
                // only logged, and the file is still sent afterwards.
                try {
                    FileOutputStream fos = new FileOutputStream(testFile);
                    try {
                        fos.write(buffer);
                    } finally {
                        fos.close();
                    }
                }
                catch(IOException ex) {
                    AppLogger.debug(TAG, "Error: " + ex);
                }
            }
            // Sends the file's absolute path; no payload is built here.
            FileInfo file = new FileInfo(0, testFile.getAbsolutePath(), null);
            cmClient.sendFile(requestCounter, file);
            requestCounter++;
        } else if(v == mediumFileButton) {
            // Same scheme as the small file with 4000 bytes.
            File testFile = new File("/sdcard/test_medium.txt");
            if(!testFile.exists()) {
                byte[] buffer = new byte[4000];
                for(int ii = 0; ii < buffer.length; ++ii) {
                    buffer[ii] = (byte) (ii % 256);
                }
                try {
                    FileOutputStream fos = new FileOutputStream(testFile);
                    try {
                        fos.write(buffer);
                    } finally {
                        fos.close();
                    }
                }
                catch(IOException ex) {
                    AppLogger.debug(TAG, "Error: " + ex);
                }
            }
            FileInfo file = new FileInfo(0, testFile.getAbsolutePath(), null);
            cmClient.sendFile(requestCounter, file);
            requestCounter++;
        } else if(v == largeFileButton) {
            // Same scheme with 10000 bytes: 39 full 0-to-255 runs (9984 bytes) then 16 more.
            File testFile = new File("/sdcard/test_large.txt");
            if(!testFile.exists()) {
                byte[] buffer = new byte[10000];
                for(int ii = 0; ii < buffer.length; ++ii) {
                    buffer[ii] = (byte) (ii % 256);
                }
                try {
                    FileOutputStream fos = new FileOutputStream(testFile);
                    try {
                        fos.write(buffer);
                    } finally {
                        fos.close();
                    }
                }
                catch(IOException ex) {
                    AppLogger.debug(TAG, "Error: " + ex);
                }
            }
            FileInfo file = new FileInfo(0, testFile.getAbsolutePath(), null);
            cmClient.sendFile(requestCounter, file);
            requestCounter++;
        } else if(v == dbFilesButton) {
            AppLogger.debug(TAG, "Using MM to send DB files.");
	        // Uses this activity as both context and result callback, so the outcome arrives in
	        // onResult.
	        MmRequests.sendDatabaseFiles(this, this, 0);
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cm_test_layout);
		// Keeps the keyboard hidden when the screen opens with text fields on it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		statusText = (TextView)findViewById(R.id.cm_test_status);
		thoriumIdText = (TextView)findViewById(R.id.thorium_id);
		thoriumStatusText = (TextView)findViewById(R.id.thorium_status);
		thoriumLatText = (TextView)findViewById(R.id.thorium_lat);
		thoriumLonText = (TextView)findViewById(R.id.thorium_lon);
		thoriumHeadingText = (TextView)findViewById(R.id.thorium_heading);
		thoriumSpeedText = (TextView)findViewById(R.id.thorium_speed);
		thoriumDateText = (TextView)findViewById(R.id.thorium_date);
		thoriumRssiText = (TextView)findViewById(R.id.thorium_rssi);

		deviceAddrField = (EditText)findViewById(R.id.cm_test_device_addr);
      emailAddrField = (EditText) findViewById(R.id.cm_test_email_addr);
		
		// Restores the values saved by onClick; a key that was never saved leaves its field empty.
		SharedPreferences pref = getPreferences(AppConstants.MULTI_PROCESS_MODE);
		if(pref.contains("DEVICE_ADDR")) {
			deviceAddrField.setText(pref.getString("DEVICE_ADDR", ""));
		}
      if(pref.contains("EMAIL_ADDR")) {
         emailAddrField.setText(pref.getString("EMAIL_ADDR", ""));
      }

		connectButton = (Button)findViewById(R.id.cm_test_connect);
		connectButton.setOnClickListener(this);

		disconnectButton = (Button)findViewById(R.id.cm_test_disconnect);
		disconnectButton.setOnClickListener(this);
		
		shutdownButton = (Button)findViewById(R.id.cm_test_shutdown);
		shutdownButton.setOnClickListener(this);

		sendEmailButton = (Button) findViewById(R.id.cm_test_send_email);
		sendEmailButton.setOnClickListener(this);

        sendRegButton = (Button) findViewById(R.id.cm_test_send_reg);
        sendRegButton.setOnClickListener(this);

        sendWeatherButton = (Button) findViewById(R.id.cm_test_send_weather);
        sendWeatherButton.setOnClickListener(this);

        sizeButton = (Button) findViewById(R.id.cm_test_size);
        sizeButton.setOnClickListener(this);

        smallFileButton = (Button) findViewById(R.id.cm_test_send_file_small);
        smallFileButton.setOnClickListener(this);

        mediumFileButton = (Button) findViewById(R.id.cm_test_send_file_medium);
        mediumFileButton.setOnClickListener(this);

        largeFileButton = (Button) findViewById(R.id.cm_test_send_file_large);
        largeFileButton.setOnClickListener(this);

        dbFilesButton = (Button) findViewById(R.id.cm_test_send_db_files);
        dbFilesButton.setOnClickListener(this);

		// Created after all views exist, because callbacks from it update those views.
		cmClient = new CmServiceClient(this, 17);
	}

    @Override
    public void onDestroy() {

      // Clean up and drop the client before super.onDestroy so no later use can reach a released
      // client.
      if (cmClient != null) {
         cmClient.cleanup();
         cmClient = null;
      }

      super.onDestroy();
    }
	
	@Override
    public void onStart() {
        super.onStart();
        // The return value only says whether binding started; onConnected reports when it
        // completes.
        if (cmClient.bindToService()) {
            statusText.setText("Binding");
        }
        else {
            statusText.setText("Bind failed!");
        }
    }
	
	@Override
	public void onStop() {
		// Disconnects on every stop; the next onStart binds again.
		cmClient.disconnect();
	    super.onStop();     
	}

	@Override
	public void onConnected() {
		// Asks for the sending status as soon as the service link is up.
		cmClient.requestSendingStatus();
		runOnUiThread(new CmConnectedRunnable(this));
		AppLogger.debug(TAG, "Connected to CM");
	}

	@Override
	public void onDisconnected() {
        runOnUiThread(new CmDisconnectedRunnable(this));
		AppLogger.debug(TAG, "Disconnected from CM");
	}

	@Override
	public void onLocationUpdate(boolean dataAvail, String lat, String lon, int heading, float speed, Date date, int rssi, boolean systemDateCorrect) {
		// Every value except systemDateCorrect goes to the runnable that fills the location views.
		runOnUiThread(new CmTestResultUpdater(this, dataAvail, lat, lon, heading, speed, date, rssi));
	}

	@Override
	public void onBundleEvent(int status, int thoriumId, Bundle data) {
      // The runnable takes thoriumId before status.
      runOnUiThread(new ThoriumStatusRunnable(this, thoriumId, status));
	}

	@Override
	public void onResult(int requestId, String result, String status) {
		// Receives the outcome of the database-file request made through MmRequests.
		AppLogger.debug(TAG, "Command Result: " + requestId + " " + result + " " + status);
	}

    @Override
    public void onThoriumError(int code, String message) {

    }

    @Override
    public void onRequestUpdated(long clientId, long cmId, int status, int code, String message, int type) {
        // Request progress is only logged; no view shows it.
        AppLogger.debug(TAG, "Request("+clientId+":"+cmId+") updated.  Status: " + status);
    }

    @Override
	public void onThoriumStatusReport(int status, int rssi, int thoriumId, BluetoothDevice device) {

        lastSignal = thoriumId;
	    // The runnable takes thoriumId before status; thoriumId is also kept in lastSignal.
	    runOnUiThread(new ThoriumNotConnectedRunnable(this, thoriumId, status));
	}

	@Override
	public void onDeviceEvent(int event, BluetoothDevice device) {
		// Logged here, then shown on the UI thread with the device.
		AppLogger.debug(TAG, "Bluetooth connection update: " + event);
		runOnUiThread(new BluetoothConnectionUpdater(this, event, device));
	}

    @Override
    public void onChannelCounters(ChannelCounters counters){ }

    @Override
    public void onNetworkStateChanged(NetworkStatus.NetworkState networkState){ }
}
