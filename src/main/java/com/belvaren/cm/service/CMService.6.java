package com.belvaren.cm.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Y;
import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;
import com.obvavik.utils.NetworkUtils;
import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.payload.CursorRecord;
import com.belvaren.service2.ThoriumXManager;
import com.belvaren.espresso.EspressoUtils;
import com.belvaren.forms.FormProcessingException;
import com.belvaren.log.AppLogger;
import com.belvaren.map.argos.util.ArgosSyncException;
import com.belvaren.diagnostics.AdminResultCallback;
import com.belvaren.preferences.DeveloperModePreferences;
import com.belvaren.prefs.PreferenceUtils;
import com.belvaren.preferences3.RssiSettings;
import com.belvaren.util.BeaconPreferences;
import com.belvaren.util.LocationHelper;
import app.iridium.model.ConnectionMode;
import app.iridium.model.ModemType;
import app.iridium.model.NetworkType;
import app.iridium.core.model.impl.TritonParameterSettings;
import app.iridium.model.impl.NetworkState;
import app.iridium.core.service.ThoriumService;
import settings.core.store.AppSettings;
import fr.mellaren.thorium.exception.ThoriumException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.apache.commons.lang3.StringUtils;

public class CMService extends Service implements Runnable, Handler.Callback, LocationListener {

	static final String TAG;

	@Y
	private final static b.v.a.a.a_2 lock;

	/**
	 * -1 until a pending request is read, and afterwards holds the type with the forced flag
	 * removed.
	 */
	private int currentRequestType = -1;

	private static final String KEY_TRANSFER_ID = "cmservice_key_transfer_id";

	private static final String MAC_ADDR_KEY = "cmservice_key_mac_addr";

	private final static int RETRY_LIMIT = 30;

	private static final int STATUS_UNSET = -2;

	private final static int TIMEOUT_MS = 30000;

	private ThoriumService thoriumService;

	private volatile Handler handler;

	private LocationHelper locationHelper;

	private static final int MODE_FALLBACK = 3;

	private static final int MODE_DEFAULT = 4;

	private static final int FLAG_ACTIVE = 1;

	private static final String WAKE_LOCK_TAG = "KeepCMServiceWakeLock";

	private static final int MSG_SEND_COMMAND = 5;

	private RssiSettings mTrackingHelper;

	Messenger fallbackMessenger;

	private ServicePreferences connectionManager;

	private String email;
	private String thoriumId;
	private String apid;

	private DeveloperModePreferences formSettings;

	private class AdminResultListener implements
			AdminResultCallback {
		private short mRequestId;
		private byte mCommand;

		public AdminResultListener(final short requestId,
				final byte command) {
			mRequestId = requestId;
			mCommand = command;
		}

		@Override
		public void onCommandResult(final int status, final String message, final String filename) {
			Log.d(TAG, "CMService onCommandResult");
			// Commands 1 and 11 store nothing. For other commands the request id sits in the low
			// bits, the command from bit 24 and the status from bit 28. For example, request 5,
			// command 3 and status 0 give 5 + 3 × 16777216 = 50331653.
			if (mCommand != 1
					&& mCommand != 11) {
				// Status, command and request id packed into one reference id.
				final long refId = mRequestId + (mCommand << 24)
						+ (long) (status << 28);
				// A status of 0 stores the filename and any other status stores the message.
				final String customMessage = status == 0 ? filename : message;
				CmdbUtils.addRequest(CMService.this, 0L,
						-4, customMessage,
						refId);
			}
			AppLogger.debug(TAG, "AdminResultListener mCommand " + mCommand);
			AppLogger.debug(TAG, "AdminResultListener mRequestId " + mRequestId);
			AppLogger.debug(TAG, "AdminResultListener message " + message);
			AppLogger.debug(TAG, "AdminResultListener filename " + filename);
		}
	}

	private void handleWeatherRequest(Message msg) {
		if (msg.getData() != null) {
			long id = msg.getData().getLong("key_weather_id");
			double lat = msg.getData().getDouble("key_weather_lat");
			double lon = msg.getData().getDouble("key_weather_lon");
			ConnectionMode strategy = ConnectionMode.fromId(msg.getData()
					.getInt("key_cm_channel_strategy_type"));
			// These fields are overwritten by every weather message, including with null when a
			// key is missing.
			this.thoriumId = msg.getData().getString("key_thoriumid");
			this.email = msg.getData().getString("key_email");
			this.apid = msg.getData().getString("key_apid");
			AppLogger.debug(TAG, "Apid : " + this.apid);
			AppLogger.debug(TAG,
					"Strategy : "
							+ ((strategy == null) ? "null" : strategy.getCode()));

			AppLogger.debug(TAG, "Storing weather request: " + id + " " + lat
					+ " " + lon);
			// The stored weather row id becomes the reference of request type 2. The client gets a
			// reply only when both inserts succeed.
			long refId = CmdbUtils.addWeatherRequest(this, msg.getData());
			if (refId != -1L) {

				long requestId = CmdbUtils.addRequest(this, msg.getData()
						.getLong("key_client_id"),
						2, refId);

				AppLogger.debug(TAG, "request Id " + requestId);
				if (requestId != -1L) {
					if (msg.replyTo != null) {
						Bundle cData = new Bundle();
						cData.putInt("key_request_status",
								0);
						cData.putLong("key_cm_id", requestId);
						cData.putLong(
								"key_client_id",
								msg.getData().getLong("key_client_id"));
						// A reply with what 2 and status 0 confirms the queued request and returns
						// its id.
						Message cMsg = Message.obtain(null,
								2);
						cMsg.setData(cData);
						try {
							msg.replyTo.send(cMsg);
						} catch (RemoteException e) {
							AppLogger.errorWithStackTrace(TAG,
									"Error sending response to weather request: ",
									e);
						}
					} else {
						AppLogger.debug(TAG,
								"Null replyTo in weather request.");
					}
				} else {
					AppLogger.error(TAG, "Error adding weather request to the database.");
				}
			} else {
				AppLogger.error(TAG,"There was a problem adding the weather request to the database.");
			}
		} else {
			AppLogger.error(TAG,"There is no data in the request message for sending file.");
		}
	}

	public static void startCMService(@NonNull Context context) {
		ServicePreferences preferences = ServicePreferences
				.getInstance(context);
		// Under the instrumentation test runner the real service is not started. Otherwise a
		// leftover mock flag is cleared before starting.
		if (preferences.isMockServiceRunning()) {
			if (EspressoUtils.isAndroidJUnitRunnerPresent()) {
				// don't start for tests
				return;
			} else {
				preferences.setMockServiceRunning(false);
			}
		}
		b.g.b.b_2.a(context, new Intent(context, CMService.class));
	}

	private void checkRssiState() {
		AppLogger.debug(TAG, "RSSI : Check RSSI state in CMService");
		long lastTimeRssiRequest = mTrackingHelper.getLastTimeRssiRequestOrDefault(-1L);
		long currentDate = new Date().getTime();
		long elapsedTime = currentDate - lastTimeRssiRequest;
		long minRssiAcquisition = mTrackingHelper.getMinimumDelayBeforeNewRssiOrDefault();
		// The delay setting is in minutes, so 15 becomes 900000 ms. With no stored request time
		// the default is -1, the elapsed time is the whole clock value and a scan is launched.
		long minRssiAcquisitionMs = minRssiAcquisition * 60L * 1000L;
		AppLogger.debug(TAG, "RSSI : Last Rssi date : " + lastTimeRssiRequest
				+ ", currentDate : " + currentDate + ", elapsed time : "
				+ elapsedTime + ", minimumTimeBeforeAcquisition : "
				+ minRssiAcquisitionMs);
		if (elapsedTime > minRssiAcquisitionMs) {
			// Only ThoriumXManager can launch a coverage scan. Other services skip it without
			// updating the timestamp.
			if (thoriumService instanceof ThoriumXManager) {
				try {
					AppLogger.debug(TAG, "RSSI : Launch request Iridium coverage");
					IrdSvcReturnCode code = this.thoriumService.launchIridiumCoverage();
					// The time and pending flag are saved only when the modem accepts the scan, so
					// a refused scan is retried on the next check.
					if (code != null
							&& code == IrdSvcReturnCode.IRID_SVC_RET_OK_MODEM_WILL_BE_ENABLED_SOON_FOR_COVERAGE_SCAN) {

						AppLogger.debug(TAG, "RSSI : launchIridiumCoverageThoriumX - Save date for RSSI request");
						mTrackingHelper.setLastTimeRssiRequest(System.currentTimeMillis());

						AppLogger.debug(TAG, "RSSI : Save RSSI request to pending");
						mTrackingHelper.setRssiRequestPending(true);

						if (fallbackMessenger != null) {
							AppLogger.debug(TAG, "RSSI : Request TST location from Home client");
							Message msg = Message.obtain(handler, 8);
							fallbackMessenger.send(msg);
						}
					}
				} catch (ThoriumException | RemoteException e) {
					AppLogger.error(TAG, "Error while requesting Iridium coverage : " + e);
				}
			}
		} else {
			AppLogger.debug(TAG, "RSSI : No need to launch request for Iridium coverage, it's too early");
		}
	}

	private void handleSendZoneList(Message msg) {
		AppLogger.debug(TAG, "sendZoneList");
		if (msg.getData() != null) {

			long zoneId = CmdbUtils.addZoneList(this, msg.getData());

			AppLogger.debug(TAG, "sendZoneList zoneID: " + zoneId);
			if (zoneId != -1L) {

				// The ids are updated only once the zone list has been stored.
				this.thoriumId = msg.getData().getString("key_thoriumid");
				this.email = msg.getData().getString("key_email");

				AppLogger.debug(TAG, "Thorium Id: " + this.thoriumId
						+ " Email: " + this.email);

				// Request type 14 refers to the stored zone list row.
				CmdbUtils.addRequest(this, msg.getData().getLong(
								"key_client_id"),
						14, zoneId);
				AppLogger.debug(TAG, "sendZone List After writing Request to DB");

			} else {
				AppLogger.error(TAG, "There was a problem adding the Zone List to the database.");
			}
		} else {
			AppLogger.error(TAG, "There is no data in the request message for sending Zone List.");
		}
	}

	private void handleFishRecommendationsRefresh(Message msg) {
		boolean isRequestAdded = CmdbUtils.addRequest(this, msg.getData()
				.getLong("key_client_id"),
				19) != -1L;
		if (!isRequestAdded) {
			// The request could not be stored, so the refresh button timer is reset.
			PreferenceUtils.put(this,
					"FISH_RECOMMENDATIONS_REFRESH_BTN_TIMER", -1);
		}
	}

	/**
	 * Returns the cursor placed on the first pending request whose channel can be used now, with
	 * that channel. If none can be used, the cursor is after the last row and the channel is the
	 * last one resolved, or null when there were no rows. The caller owns the cursor and must
	 * close it.
	 */
	private CursorRecord getNextPendingRequest() {
		Cursor cursor = CmdbUtils.getPendingSplit(this);
		NetworkType channel = null;
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {

				// Leaves currentRequestType holding the masked type of the row last examined, even
				// when no row is chosen.
				currentRequestType = cursor.getInt(cursor
						.getColumnIndex("TYPE"));
				AppLogger.debugWithFlag(TAG,
						"Request type before check: " + currentRequestType,
						true);
				boolean forceBluetooth = false;
				// Bit 16 flags a forced sending mode, the low 16 bits hold the request type.
				if (currentRequestType >= 0
						&& (0x10000 & currentRequestType) > 0) {
					forceBluetooth = true;
					currentRequestType = currentRequestType
							& 0xffff;
				}
				AppLogger.debugWithFlag(TAG, "CMService mCurrentRequestType : "
						+ this.currentRequestType, true);
				AppLogger.debug(TAG, "CMService Pending Request Details  : "
						+ cursor.getLong(cursor.getColumnIndex("CLIENT_ID"))
						+ ":: "
						+ cursor.getLong(cursor.getColumnIndex("REF_ID")));

				boolean hasNetworkConnection = NetworkUtils
						.isNetworkAvailable(getApplicationContext());
				boolean isConnectedToBeacon = thoriumService.isConnected();
				AppLogger.debug(TAG, "Network state : Internet -> "
						+ hasNetworkConnection);
				AppLogger.debug(TAG, "Network state : Connected to beacon -> "
						+ isConnectedToBeacon);

				channel = resolveChannelType(cursor.getLong(cursor
						.getColumnIndex("START_DATE")), this.currentRequestType,
						cursor.getLong(cursor.getColumnIndex("REF_ID")));
				boolean status = false;

				// For any beacon type other than TRITON, a cellular request goes over Iridium
				// instead.
				if (BeaconPreferences.getBeaconType(this) != ModemType.TRITON
						&& channel == NetworkType.CELLULAR) {
					channel = NetworkType.IRIDIUM;
				}

				// An Iridium request is picked when the beacon is connected. Type 6 is also picked
				// while disconnected unless the forced flag was set.
				if (channel == NetworkType.IRIDIUM) {
					if (isConnectedToBeacon
							|| (this.currentRequestType == 6
									&& !forceBluetooth)) {
						break;
					}
				} else {
					// Cellular state is queried only for channels other than Iridium.
					NetworkState cellularState = thoriumService.getCellularNetworkState();
					status = cellularState == NetworkState.NETWORK_AVAILABLE;
					if ((channel == NetworkType.CELLULAR && status)
							|| (channel == NetworkType.INTERNET && hasNetworkConnection)) {
						break;
					} else if (channel == NetworkType.ANY
							&& (hasNetworkConnection || isConnectedToBeacon || status)) {
						if (hasNetworkConnection) {
							channel = NetworkType.INTERNET;
						} else if (status) {
							channel = NetworkType.CELLULAR;
						} else if (isConnectedToBeacon) {
							channel = NetworkType.IRIDIUM;
						}
						break;
					}
				}
				cursor.moveToNext();
			}
		}
		return new CursorRecord(cursor, channel);
	}

	private void handleRetrieveConfigFile(Message msg) {
		Bundle data = msg.getData();
		String fileName = data
				.getString("key_command_config_file_type");
		int requestId = data
				.getInt("key_command_config_request_id");
		// Only "tcpipconfig" (type 11) and "formconfig" (type 12) queue a request, and any other
		// name is ignored. A missing request id reads as 0.
		if (fileName != null) {
			if (fileName.equals("tcpipconfig")) {
				CmdbUtils
						.addRequest(this, -1L, 11,
								requestId);
			} else if (fileName.equals("formconfig")) {
				CmdbUtils.addRequest(this, -1L,
						12, requestId);
			}
		} else {
			AppLogger.error(TAG,
					"Cannot process retrieve config file request! Unknown type");
		}
	}

	private void handleStoreCommandResponse(Message msg) {
		if (msg.getData() != null) {

			String response = msg.getData().getString("key_cmd_resp");
			AppLogger.debug(TAG, "Storing command response: " + response);
			// Request type 4 is queued with no client id and no reference.
			CmdbUtils.addRequest(this, -1L, 4,
					-1L);

		} else {
			AppLogger.error(TAG, "There is no data in the request message for sending file.");
		}
	}

	/**
	 * Runs only while the crash key is stored. The first usable pending request is marked failed
	 * with a fixed message. The key is removed only after both cursors are closed, so an exception
	 * escaping earlier leaves it set and the cleanup runs again next time.
	 */
	private void handleCrashedRequest() {
		final AppSettings appSettings = new AppSettings(getApplicationContext());
		if (!appSettings.contains("UNCAUGHT_EXCEPTION_FAIL_REQUEST")) {
			return;
		}

		AppLogger.debug(TAG, "Crashing request found");
		Cursor byLocationCursor = null;
		CursorRecord record = getNextPendingRequest();
		Cursor cursor = record.getCursor();
		try {
			// getNextPendingRequest leaves the cursor after the last row when nothing is usable,
			// so nothing is marked failed.
			if (!cursor.isAfterLast()) {
				long requestId = cursor.getLong(cursor
						.getColumnIndex("_ID"));
				AppLogger.debug(TAG, "Crashing request ID: " + requestId);

				CmdbUtils.markFailedWithMessage(getApplicationContext(), requestId,
						"Unable to process this request.");

				int failedRequestType = cursor.getInt(cursor
						.getColumnIndex("TYPE"));
				// Type 6 errors are reported unless developer mode is on with sending of form
				// errors turned off.
				if (failedRequestType == 6) {
					boolean sendFormError = !formSettings
							.isDeveloperModeEnabled()
							|| formSettings.isSendingOfFormErrors();
					if (sendFormError) {
						long refId = cursor.getLong(cursor
								.getColumnIndex("REF_ID"));
						try {
							byLocationCursor = CmdbUtils.getForm(
									getApplicationContext(), refId);
							if (byLocationCursor != null && byLocationCursor.getCount() > 0) {
								if (byLocationCursor.moveToFirst()) {
									String fileName = byLocationCursor
											.getString(byLocationCursor
													.getColumnIndex("FORM_FILE"));
									// The stored crash message is reported, or "Uncaught
									// Exception" if the key has no string.
									String exceptionMessage = appSettings
											.getString(
													"UNCAUGHT_EXCEPTION_FAIL_REQUEST",
													"Uncaught Exception");
									reportFormProcessingError(
											fileName,
											new FormProcessingException(
													exceptionMessage));
								}
							}
						} finally {
							if (byLocationCursor != null) {
								byLocationCursor.close();
							}
						}
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		appSettings.remove("UNCAUGHT_EXCEPTION_FAIL_REQUEST");
	}

	private void handleThailandFishingMessage(Message msg) {
		AppLogger.debug(TAG, "sendThailandFishingMessage Method");
		if (msg.getData() != null) {

			long refId = CmdbUtils
					.addBeaconEvent(getApplicationContext(), msg.getData());
			if (refId != -1L) {
				// Request type 20 refers to the stored beacon event. The reply follows the same
				// rule as weather requests.
				long requestId = CmdbUtils.addRequest(this, msg.getData()
								.getLong("key_client_id"),
						20, refId);
				AppLogger.debug(TAG, "Adding new thailand fishing send event request: " + requestId);
				if (requestId != -1L) {
					if (msg.replyTo != null) {
						Bundle cData = new Bundle();
						cData.putInt("key_request_status",
								0);
						cData.putLong("key_cm_id", requestId);
						cData.putLong("key_client_id",
								msg.getData().getLong(
										"key_client_id"));
						Message cMsg = Message.obtain(null,
								2);
						cMsg.setData(cData);
						try {
							msg.replyTo.send(cMsg);
						} catch (RemoteException e) {
							AppLogger.errorWithStackTrace(TAG,
									"Error sending thailand fishing event response to the module: ", e);
						}
					} else {
						AppLogger.debug(TAG, "Null replyTo in thailand fishing event request.");
					}
				} else {
					AppLogger.error(TAG, "Error adding thailand fishing event request to the database.");
				}
			} else {
				AppLogger.error(TAG,
						"There was a problem adding the thailand fishing event to the database.");
			}
		} else {
			AppLogger.error(TAG,
					"There is no data in the request message for sending the thailand fishing event.");
		}
	}

	private void handleArgosContent(@NonNull String received) throws ArgosSyncException {

		AppLogger.debug(TAG, "Received ARGOS content: " + received);
		AppLogger.debug(TAG, "ARGOS content size: " + received.length());
		final String[] parts = received.split(",");
		if (parts.length <= 0) {
			throw new ArgosSyncException(
					getString(com.belvaren_marlin.R.string.argos_sync_error_message_bad_format_received_data));
		}

		// A digit run longer than int range passes this check, but Integer.valueOf then throws
		// NumberFormatException rather than ArgosSyncException.
		if (!StringUtils.isNumeric(parts[0])) {
			throw new ArgosSyncException(
					getString(com.belvaren_marlin.R.string.argos_sync_error_message_bad_format_received_data_response_type));
		}

		final Integer responseType = Integer.valueOf(parts[0]);
		// Type 1 and type 2 go to different sync methods. Any other numeric type is ignored
		// without an error.
		switch (responseType) {
			case 1:
				syncArgosTransmitters2(received);
				break;

			case 2:
				syncArgosTransmitters(received);
				break;
		}
	}

	private void requestBeaconTypeManagement(@NonNull ModemType beaconType) {
		Message newMsg = new Message();
		Bundle bundle = new Bundle();
		bundle.putSerializable("key_beacon_type_management",
				beaconType);
		newMsg.setData(bundle);
		// The message is handled directly on the calling thread and never passes through the
		// handler.
		setBeaconType(newMsg);
	}

	/**
	 * Returns the time of the last known fix, preferring GPS over network. With no fix it
	 * registers this service for updates every 30 s on each enabled provider and returns the
	 * current time.
	 */
	private long getGpsFix() {
		AppLogger.debug(TAG, "Getting GPS Fix");
		locationHelper = new LocationHelper(this);
		if (locationHelper != null) {
			boolean gpsEnabled = locationHelper
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean networkEnabled = locationHelper
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			Location networkLocation = null;
			Location gpsLocation;
			if (networkEnabled) {
				networkLocation = locationHelper
						.getLastLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (gpsEnabled) {
				gpsLocation = locationHelper
						.getLastLocation(LocationManager.GPS_PROVIDER);
			} else {
				gpsLocation = null;
			}

			Location location = null;
			if (gpsLocation != null) {
				location = gpsLocation;
				AppLogger.debug(TAG, "Location provider:GPS");
			} else if (networkLocation != null) {
				AppLogger.debug(TAG, "Location provider:Network");
				location = networkLocation;
			}

			if (location != null) {
				AppLogger.debug(
						TAG,
						"GPS Fix:"
								+ location.getTime()
								+ "/"
								+ new SimpleDateFormat("HH:mm", Locale.US)
										.format(new Date(location.getTime())));
				return location.getTime();
			} else {
				AppLogger.debug(TAG, "GPS Fix null");
				if (gpsEnabled) {
					locationHelper.requestUpdates(
							LocationManager.GPS_PROVIDER, 30000L, 0.0F, this);
				}
				if (networkEnabled) {
					locationHelper.requestUpdates(
							LocationManager.NETWORK_PROVIDER, 30000L, 0.0F, this);
				}
				return System.currentTimeMillis();
			}
		} else {
			return System.currentTimeMillis();
		}
	}

	private void handleGetTritonParameterSettings(Message msg) {
		long beaconId = -1;
		if (thoriumService != null) {
			try {
				// The beacon event is stored first so a failure can mark it with status 2. If the
				// failure comes before the store, beaconId stays -1.
				beaconId = CmdbUtils.addBeaconEvent(this, msg.getData());
				TritonParameterSettings parameterSettings = thoriumService.getTritonParameterSettings();
				if (parameterSettings != null) {
					Bundle bundle = new Bundle();
					bundle.putParcelable(
							"CM_KEY_GET_TRITON_PARAMETER_SETTINGS",
							parameterSettings);
					Message newMsg = new Message();
					newMsg.what = 19;
					newMsg.setData(bundle);
					// The reply carries what 19. Nothing is sent when the settings are null.
					msg.replyTo.send(newMsg);
				}
			} catch (ThoriumException | RemoteException e) {
				CmdbUtils.setBeaconStatus(getApplicationContext(), beaconId, 2);
				AppLogger.errorWithStackTrace(TAG,
						"Error while getting parameterSettings", e);
			}
		}
	}

	/**
	 * Sends one reply per client id that has a row, built from the first row only. Ids with no row
	 * get no reply.
	 */
	private void handleGetRequestStatus(@NonNull final Message msg) {
		if (msg.replyTo != null && msg.getData() != null) {
			final long[] ids = msg.getData().getLongArray(
					"key_request_ids");
			if (ids != null) {
				for (long id : ids) {
					AppLogger.debug(TAG, "Getting status for request with client id #" + id);
					Cursor statusRow = null;
					try {
						statusRow = CmdbUtils.getRequestsByClient(this, id);
						if (statusRow != null && statusRow.moveToFirst()) {
							Bundle cData = new Bundle();
							int status = statusRow.getInt(statusRow
									.getColumnIndex("STATUS"));
							// Only STATUS 1 and 2 pass through. Every other value is reported as
							// 0, and only status 2 adds a code and message.
							if (status == 1) {
								cData.putInt("key_request_status",
										1);
							} else if (status == 2) {
								cData.putInt("key_request_status",
										2);
								cData.putInt("key_request_code", -1);
								String message = statusRow.getString(statusRow
										.getColumnIndex("MESSAGE"));
								cData.putString("key_request_message",
										message);
							} else {
								cData.putInt("key_request_status",
										0);
							}
							cData.putLong(
									"key_cm_id",
									statusRow.getLong(statusRow
											.getColumnIndex("_ID")));
							cData.putLong(
									"key_client_id",
									statusRow
											.getLong(statusRow
													.getColumnIndex("CLIENT_ID")));
							sendResponse(msg.replyTo, cData);
						} else {
							AppLogger.warning(TAG, "Client id: " + id + " not found");
						}
					} finally {
						if (statusRow != null) {
							statusRow.close();
						}
					}
				}
			}
		}
	}

	/**
	 * Synchronized so concurrent callers in this service each get their own transfer id.
	 */
	private synchronized int getStateCode() {
		return connectionManager.nextTransferId();
	}

}
