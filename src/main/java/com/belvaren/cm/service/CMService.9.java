package com.belvaren.cm.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Y;
import androidx.appcompat.app.n;

import base.service.logging.core.ServiceLogger;

import cls.thoriumx.IridiumServiceAPI.IrdSvcOperatingStatus;
import cls.thoriumx.IridiumServiceAPI.Vms;
import com.obvavik.utils.NetworkUtils;
import com.belvaren.message.ChannelStatusMessage;
import com.belvaren.message.DeviceInfoMessage;
import com.belvaren.message.FreeFormMessage;
import com.belvaren.message.LocationMessage;
import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.filedb.CmFile;
import com.belvaren.forms.FormProcessor;
import com.belvaren.log.AppLogger;
import com.belvaren.map.argos.data.ArgosDatabase;
import com.belvaren.map.argos.util.ArgosSyncException;
import com.belvaren.webservice.ThoriumClient;
import com.belvaren.datacounter.AppPreferences;
import com.belvaren.settings.FormSetting;
import com.belvaren.argos.model.ArgosLocation;
import com.belvaren.argos.model.ArgosResponseParser;
import com.belvaren.argos.model.ArgosSyncRecord;
import com.belvaren.sync.argos.model.ParsedArgosLocation;
import com.belvaren.argos.model.TimeSpan;
import com.belvaren.espresso.EspressoUtils;
import com.belvaren.util.BeaconPreferences;
import com.belvaren.util.DialogUtils;
import com.belvaren.util.NotificationHelper;
import com.belvaren_marlin.R;

import app.iridium.model.NetworkType;
import app.iridium.model.impl.BinaryMessage;
import device.access.api.client.ThoriumService;

import fr.mellaren.thorium.exception.ThoriumException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.raltalor.collect.android.Rules;

/**
 * The {@link android.app.Service} for handling CM requests.
 */
public class CMService extends Service implements Runnable, Handler.Callback, LocationListener {
	static final String TAG;

	private static final short CODE_ID = 1963;
	private static final String MAC_ADDR_KEY = "cmservice_key_mac_addr";
	private static final String KEY_TRANSFER_ID = "cmservice_key_transfer_id";
	private static final int MAX_DOWNLOAD_ATTEMPTS = 6;
	private static final int INVALID_ID = -2;
	private static final String WAKE_LOCK_TAG = "KeepCMServiceWakeLock";
	private static final int RETRY_LIMIT = 30;
	private static final int TIMEOUT_MS = 30000;
	private static final @Y
	ServiceLogger lock;
	private n alertDialog;

	private int thoriumId;
	/**
	 * -1 means no current request, as set by clearCurrentRequest.
	 */
	private long cmId = -1;
	private long clientId = -1;
	private long currentRefId = -1;
	Messenger weatherReplyTo;
	Messenger formReplyTo;
	private Vms vms;
	private Date lastLocationTime;
	private AppPreferences adminSettings;
	Messenger fallbackMessenger;
	private NotificationHelper argosSyncer;

	private boolean alertShown = false;
	private String email;
	private FormProcessor currentForm;

	/**
	 * The API object to communicate with Thorium.
	 */
	private ThoriumService thoriumService;

	Set<Messenger> pendingClients = new HashSet<Messenger>();

	/**
	 * Saves the most recent request type passed into the service. Set to
	 * <code>-1</code> once the current request is cleared.
	 */
	private int currentRequestType = -1;

	/**
	 * Sends a weather request over the internet or to Thorium.
	 * 
	 * @param registration
	 *            The weather request id.
	 * @return <code>true</code> if the request was processed successfully.
	 */
	private boolean sendWeatherRequest(final long registration, @NonNull NetworkType type) {

		if (type == NetworkType.INTERNET) {
			AppLogger.debug(TAG, "Send weather request through TCP/IP");
			if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
				AppLogger.debug(TAG, "sendWeatherRequestoInternet");

				int status;
				// The internet path reads currentRefId, not the registration argument.
				if (sendRequestToInternet(currentRefId)) {
					CmdbUtils.markCompletedLogged(this, cmId);

					status = 1;
				} else {
					CmdbUtils.markFailedWithMessage(this, cmId, "Unable to send request to internet.");
					status = 2;
				}
				// The weather request is deleted whether sending worked or not; status 1 means
				// sent and 2 means failed.
				CmdbUtils.deleteWeatherRequest(this, currentRefId);
				if (weatherReplyTo != null) {
					Bundle b = new Bundle();
					b.putInt("key_request_status", status);
					b.putLong("key_cm_id", cmId);
					b.putLong("key_client_id", clientId);
					Message msg = Message.obtain(null, 2);
					msg.setData(b);
					try {
						weatherReplyTo.send(msg);
					} catch (RemoteException e) {
						AppLogger.errorWithStackTrace(TAG, "Error sending response to weather request: ", e);
					}
				}

				// Only a successful send returns true. If no network is available, the database is
				// left untouched and false is returned.
				if (status == 1) {
					return true;
				}
			}

		} else {
			AppLogger.debug(TAG, "Send weather request to thorium");
			final Cursor c = CmdbUtils.getWeatherRequest(this, registration);
			if (c != null) {
				// A registration is accepted only when exactly one row matches; zero or several
				// rows log and return false.
				if (c.moveToFirst() && c.getCount() == 1) {
					final long requestId = c.getLong(c.getColumnIndex("REQUEST_ID"));
					final int requestType = c.getInt(c.getColumnIndex("REQUEST_TYPE"));
					final String areaOrZone = c.getString(c.getColumnIndex("AREA_OR_ZONE"));
					final double lat = c.getDouble(c.getColumnIndex("LAT"));
					final double lon = c.getDouble(c.getColumnIndex("LON"));

					AppLogger.debug(TAG, "Sending weather request: " + requestId + " " + lat + " " + lon);
					FreeFormMessage region = new LocationMessage(thoriumId, requestId, requestType, areaOrZone, lat, lon);
					AppLogger.debug(TAG, "Message: " + region.toString());

					BinaryMessage message = new BinaryMessage(BeaconPreferences.getBeaconType(this), type);
					message.setPayload(region.getPayloadBytes());
					try {
						thoriumService.openSession();
						boolean sent = thoriumService.sendMessage(message);
						if (sent) {
							// The cursor is closed here because the early return skips the close
							// below.
							c.close();
							return true;
						}
					} catch (ThoriumException e) {
						AppLogger.debug(TAG, "Error sending message: " + e);
					}
				} else {
					AppLogger.debug(TAG, "Can't find registration " + registration + " Count = " + String.valueOf(c.getCount()));
				}
				c.close();
			} else {
				AppLogger.debug(TAG, "Can't find registration " + registration + " Cursor is null");
			}
		}
		return false;
	}

	/**
	 * Fetches the current location from Thorium and sends it to the
	 * requesting client.
	 */
	private void handleLocationRequest(Message m) {
		AppLogger.info(TAG, "getTSTLocation");
		if (m.replyTo != null) {
			if (thoriumService.isConnected()) {
				try {
					updateRegionFromVmsYear();
					vms = thoriumService.fetchLocation(BeaconPreferences.getBeaconType(this), true);
					if (DialogUtils.isIxModel()) {
						// Only Ix models keep the requester in pendingClients.
						pendingClients.add(m.replyTo);
					}
					// lastLocationTime only moves forward when a fix carries a date, so an undated
					// fix never clears an earlier one.
					if (vms != null && vms.a() != null) {
						lastLocationTime = vms.a();
					}
				} catch (ThoriumException e) {
					// For some reason we couldn't fetch the fix. Send
					// back our last known fix.
					AppLogger.debug(TAG, "Exception getting location from Thorium: " + e);
				}
			}

			// The previous fix is still held in vms when the fetch fails or is skipped, so the
			// client gets the last known fix; it gets null only until some fetch has returned a
			// dated fix.
			sendLocation(m.replyTo, lastLocationTime != null ? vms : null);

		} else {
			AppLogger.debug(TAG, "No replyTo for location request");
		}
	}

	/**
	 * Sends an acknowledgement for the current transfer.
	 */
	private void sendAck(@NonNull NetworkType type) {
		// The transfer ref is cut to 16 bits for the ACK, so refs above 32767 wrap; for example
		// 70000 is sent as 4464, while -1 stays -1.
		FreeFormMessage ack = new ChannelStatusMessage(thoriumId, (short) currentRefId);

		BinaryMessage message = new BinaryMessage(BeaconPreferences.getBeaconType(this), type);
		message.setPayload(ack.getPayloadBytes());
		try {
			AppLogger.debug(TAG, "Sending ACK for transfer " + currentRefId);
			thoriumService.sendMessage(message);

		} catch (ThoriumException e) {
			AppLogger.errorWithStackTrace(TAG, "Exception sending ACK: ", e);
		}
	}

	/**
	 * Sends the zone list file of the given request.
	 * 
	 * @param registration
	 *            The zone list request id.
	 * @return <code>true</code> if the transmission attempt was successful.
	 */
	private boolean sendZoneList(final long registration, NetworkType type) {
		AppLogger.debug(TAG, "sendZone List to thorium");
		final Cursor c = CmdbUtils.getZoneList(this, registration);

		if (c != null && c.moveToFirst() && c.getCount() == 1) {
			String zoneFilePath = c.getString(c.getColumnIndex("ZONE_FILE_PATH"));
			String thoriumId = c.getString(c.getColumnIndex("THORIUM_ID"));
			AppLogger.debug(TAG, "sendZone Thorium ID " + thoriumId);
			AppLogger.debug(TAG, "sendZone ZoneFilePath " + zoneFilePath);

			c.close();
			// An empty path is treated as missing, so the request is not sent and false is
			// returned.
			if (zoneFilePath != null) {
				if (zoneFilePath.length() == 0)
					zoneFilePath = null;
			}

			if (null != zoneFilePath) {
				boolean status = handleMaskZone(zoneFilePath, thoriumId, registration, type);
				AppLogger.debug(TAG, "sendZone ZoneFilePath ret " + status);
				return status;
			} else {
				return false;
			}

		}
		return false;
	}

	/**
	 * Sends the Thorium operating status to the given {@link Messenger}.
	 */
	private void sendTstStatus(Messenger messenger) {
		AppLogger.info(TAG, "RSSI : getTSTStatus");
		if (messenger != null) {
			// The reply is what 3 with arg2 = thoriumId. arg1 starts at 1 and becomes the RSSI
			// state on Ix models or 0 when a session is open; it is sent even after an exception.
			Message msg = Message.obtain(null, 3, 1, thoriumId);
			try {
				if (DialogUtils.isIxModel()) {
					IrdSvcOperatingStatus iotXStatus = thoriumService.isConnected() ? thoriumService.getOperatingStatus() : null;
					if (iotXStatus != null) {
						msg.arg1 = computeRssiState(iotXStatus);
						int status = resolveStatus(iotXStatus, msg.arg1);
						Bundle bundle = new Bundle();
						bundle.putInt("RSSI_THORIUM_X", status);
						msg.setData(bundle);

						AppLogger.info(TAG, "RSSI : Final Iridium status : " + msg.arg1);
					}
				} else {
					if (thoriumService.isSessionOpen()) {
						msg.arg1 = 0;
						msg.obj = thoriumService.getDevice();
					} else {
						AppLogger.debug(TAG, "Cannot open session");
					}
				}

			} catch (ThoriumException e) {
				AppLogger.errorWithStackTrace(TAG, "Error getting operating status", e);
			}
			try {
				messenger.send(msg);
			} catch (final RemoteException e) {
				// ignored
			}

		}
	}

	/**
	 * Sends a zone masking file to Thorium.
	 * 
	 * @param filePath
	 *            The file path.
	 * @param thoriumIdRead
	 *            The thorium id.
	 * @param id
	 *            The request id.
	 * @return <code>true</code> if the transmission attempt was successful.
	 */
	private boolean sendZoneFile(final String filePath, final String thoriumIdRead, final long id, NetworkType type) {
		AppLogger.debug(TAG, "SendZone sending file to thorium: " + filePath + " tid" + thoriumIdRead);
		// The current cmId is copied here so the request marked as sent is the one active when the
		// transfer started.
		long cmId = (this.cmId);
		String tThuriumid;
		ZipEntry entry;
		File outputZipFile;
		File newTxtFile = new File(filePath);
		// An empty thorium id is replaced by a fixed entry name, because the zip entry name
		// carries the thorium id.
		if (thoriumIdRead.equals(""))
			tThuriumid = "12345";
		else
			tThuriumid = thoriumIdRead;

		try {
			ZipOutputStream zout;
			outputZipFile = File.createTempFile("tid", ".zonelist");
			zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputZipFile)));
			zout.setMethod(ZipOutputStream.DEFLATED);
			entry = new ZipEntry(tThuriumid);

			entry.setTime(System.currentTimeMillis());
			// The size given is the uncompressed length of the text file; the entry is written
			// with DEFLATED.
			entry.setSize(newTxtFile.length());
			zout.putNextEntry(entry);

			byte[] data = new byte[(int) newTxtFile.length()];
			BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(newTxtFile));
			inputStream.read(data);
			inputStream.close();

			zout.write(data);
			zout.closeEntry();
			zout.finish();
			zout.close();

			Log.d(TAG, "Zip size:" + outputZipFile.length());
			Log.d(TAG, "Zip size:" + outputZipFile.getAbsolutePath());
			Log.d(TAG, "Zip size:" + tThuriumid);
			// -1 from startTransfer means the transfer did not start; only then is the zone list
			// kept for another attempt.
			long transfer = startTransfer((short) -1, outputZipFile.getAbsolutePath(), tThuriumid, false, type);
			if (transfer != -1) {
				Log.d(TAG, "startFileSend " + transfer);

				// marks that the request has been sent to Thorium and what the
				// transfer ref should be.
				CmdbUtils.markSentWithRef(this, cmId, transfer);
				CmdbUtils.deleteZoneList(this, id);
				return true;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Broadcasts the processed output.
	 * 
	 * @param output
	 *            The processed output.
	 */
	private void broadcastProcessing(String output) {
		String tag = EspressoUtils.getTag(this);
		AppLogger.debug(tag, "broadcastProcessing: " + output);
		Intent intent = new Intent("espresso.broadcast.action.CM_PROCESSED_OUTPUT");
		intent.putExtra("espresso.extras.EXTRA_PROCESSED_OUTPUT", output);
		sendBroadcast(intent);
	}

	private void dismissDialog() {
		if (alertDialog != null && alertDialog.isShowing())
			alertDialog.dismiss();
		// The fields are reset even when the dialog was not showing, so a new alert can be shown.
		alertDialog = null;
		alertShown = false;
	}

	private void sendFormTemplates(@NonNull File form) {
		AppLogger.debug(TAG, "sendform process templates internet");
		for (String attach : currentForm.getInternetValues()) {
			// This drops the last 24 characters of the form file name to get the base name, so the
			// name must be at least 24 characters long or substring throws. For example "trip_"
			// followed by a 24-character suffix gives "trip_".
			String name = form.getName().substring(0, form.getName().length() - 24);
			File param = new File(form.getParent(), attach);
			File renamed = new File(form.getParent(), name + "_ATTACH_" + attach);
			// An attachment becomes a CM file request only if it exists and the rename succeeds;
			// any other attachment is skipped without notice.
			if (param.exists() && param.renameTo(renamed)) {

				CmFile cmFile = new CmFile(renamed, 17);
				// convert to CM file
				long id = CmdbUtils.addFileFromMessage(this, cmFile);
				long ref = -1;
				int type = 17;
				CmdbUtils.addRequest(this, ref, type, id);
			}
		}
	}

	/**
	 * Stores the ARGOS locations of a transmitters sync response and updates
	 * the matching sync record.
	 */
	private void syncArgosTransmitters(@NonNull String json) {

		ArgosSyncRecord record = ArgosDatabase.getLatestSyncLog(this);

		try {
			ArgosResponseParser parser = new ArgosResponseParser(getApplicationContext(), json);

			for (ParsedArgosLocation loc : parser.getLocations()) {
				// Locations are matched on source id and timestamp, so a repeated response reuses
				// the stored row instead of adding a duplicate.
				ArgosLocation exists = ArgosDatabase.getLocationAt(this, loc.getSourceId(), loc.getTimestamp().getTime());
				if (exists == null) {
					exists = ArgosDatabase.insertLocation(this, loc);
					if (exists == null) {
						throw new ArgosSyncException(getString(R.string.argos_sync_error_message_error_inserting_argos_location));
					}
				}

				if (record != null) { // join it
					TimeSpan span = new TimeSpan(record.getId(), exists.getId());
					span = ArgosDatabase.saveSyncLocation(this, span);
					if (span == null) {
						throw new ArgosSyncException(getString(R.string.argos_sync_error_message_error_inserting_argos_sync_transmitter_location));
					}
				}

			}

			if (record != null) {
				record.setEndDate(new Date());
				record.setElapsedMs(json.length());
				record.setTransmitterCounts(parser.getSummary());
				record.setStatus(1);
				AppLogger.info(TAG, "Argos sync transmitters request completed with success");
				ArgosDatabase.saveSyncLog(this, record);
			} else {
				AppLogger.warning(TAG, "Could not find corresponding ARGOS synchronize transmitters request");
			}

		} catch (ArgosSyncException e) {

			if (record != null) {
				record.setEndDate(new Date());
				record.setStatus(2);
				record.setMessage(e.getDetails());
				ArgosDatabase.saveSyncLog(this, record);
			}

		}

		// The ARGOS locations are sent whether the sync succeeded or failed, as long as a sync
		// record exists.
		if (record != null) {
			sendArgosLocations(record);
		}
	}

	private boolean isSerFile(String filepath) {
		if (filepath == null || filepath.length() == 0)
			return false;
		// Any path containing either marker anywhere counts, not only as an extension.
		return filepath.contains(".SER.") || filepath.contains("_NMFS.11");
	}

	private void refreshWeatherData(int freq) {

		// Zero or a negative frequency never shows the weather notification.
		if (freq > 0 && FormSetting.WEATHER.isEnabled()) {
			argosSyncer.showWeatherNotification(freq);
		}

	}

	private boolean isNedFile(String filepath) {
		if (filepath == null || filepath.length() == 0)
			return false;
		return filepath.contains("NED.");
	}

	/**
	 * -1 is the "no request" value for all four fields and must match their initial values.
	 */
	private void clearCurrentRequest() {
		Log.d(TAG, "CLEAR current request");
		cmId = -1;
		clientId = -1;
		currentRefId = -1;
		currentRequestType = -1;
	}

	/**
	 * Sends a form over the internet.
	 * 
	 * @param filepath
	 *            The path of the form file.
	 * @param thoriumid
	 *            The thorium id.
	 * @param registrationId
	 *            The registration id.
	 * @return <code>true</code> if the form was sent.
	 */
	private boolean sendForm(String filepath, String thoriumid, long registrationId, String mApplicationPath) {
		try {
			File file = new File(filepath);
			BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
			byte[] data = new byte[(int) file.length()];
			inputStream.read(data);
			inputStream.close();
			String jsonString = new String(data);

			String transferIdValue = getTransferIdString();

			int transferId = 0;
			// A missing, empty or non-numeric id (including a minus sign) sends transfer id 0.
			if (StringUtils.isNumeric(transferIdValue)) {
				transferId = Integer.valueOf(transferIdValue);
			}
			// On failure nothing is marked and currentForm is kept, so the same form can be sent
			// again.
			if (ThoriumClient.sendForm(String.valueOf(registrationId), transferId, email, thoriumid, jsonString)) {
				CmdbUtils.markCompletedLogged(this, cmId);
				// all well, now do submission rules
				Rules.executeSubmissionRules(mApplicationPath, getApplicationContext());
				if (formReplyTo != null) {
					Bundle b = new Bundle();
					b.putInt("key_request_status", 1);
					b.putLong("key_cm_id", cmId);
					b.putLong("key_client_id", clientId);
					Message msg = Message.obtain(null, 2);
					msg.setData(b);
					try {
						formReplyTo.send(msg);
					} catch (RemoteException e) {
						AppLogger.errorWithStackTrace(TAG, "Error sending response to send forml: ", e);
					}
				}
				currentForm = null;

				// The form is fully handled here, so the current request goes back to the idle -1
				// values.
				clearCurrentRequest();

				return true;

			}

		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
		return false;

	}

	private int getSavedTid() {
		String thoriumId = adminSettings.getThoriumId("-1");

		// The default "-1" is not numeric to isNumeric, so an unset id still returns -1 through
		// the fallback.
		if (StringUtils.isNumeric(thoriumId)) {
			return Integer.valueOf(thoriumId);
		}
		return -1;

	}

	/**
	 * Sends a device registration to thorium.
	 * 
	 * @param registration
	 *            The device registration id.
	 * @return <code>true</code> if the request was processed successfully.
	 */
	private boolean sendRegistration(final long registration, @NonNull NetworkType type) {
		AppLogger.debug(TAG, "Send registration to thorium");
		final Cursor c = CmdbUtils.getEntry(this, registration);
		if (c != null) {
			if (c.moveToFirst() && c.getCount() == 1) {
				int tid = c.getInt(c.getColumnIndex("TID"));
				// A stored TID of -1 means none was recorded, so the service's own thorium id is
				// used.
				if (tid == -1) {
					tid = thoriumId;
				}
				String deviceId = c.getString(c.getColumnIndex("DEV_ID"));
				String userName = c.getString(c.getColumnIndex("NAME"));
				String agency = c.getString(c.getColumnIndex("ADDRESS"));
				String email = c.getString(c.getColumnIndex("EMAIL"));
				String appName = c.getString(c.getColumnIndex("APP_NAME"));
				// Empty or null text fields are sent as "-" so every slot of the device info
				// message holds a value.
				if (TextUtils.isEmpty(appName)) {
					appName = "-";
				}
				String appVersion = c.getString(c.getColumnIndex("APP_VERSION"));
				if (TextUtils.isEmpty(appVersion)) {
					appVersion = "-";
				}
				String androidVersion = c.getString(c.getColumnIndex("ANDROID_VERSION"));
				if (TextUtils.isEmpty(androidVersion)) {
					androidVersion = "-";
				}

				String formsVersion = c.getString(c.getColumnIndex("FORM_PACKAGE_VERSION"));
				if (TextUtils.isEmpty(formsVersion)) {
					formsVersion = "-";
				}

				int registrationtype = c.getInt(c.getColumnIndex("REGISTRATION_TYPE"));

				AppLogger.debug(TAG, "registration values " + tid + ", " + deviceId + ", " + userName + ", " + agency + ", " + email + ", " + appName + ", " + appVersion + ", " + formsVersion + ", " + androidVersion);
				FreeFormMessage registrationMessage = new DeviceInfoMessage(tid, deviceId, userName, agency, email, appName, appVersion, androidVersion, formsVersion, registrationtype);

				BinaryMessage message = new BinaryMessage(BeaconPreferences.getBeaconType(this), type);
				message.setPayload(registrationMessage.getPayloadBytes());
				try {
					// openSession runs before every send; a ThoriumException from either call is
					// only logged and gives false.
					thoriumService.openSession();
					boolean sent = thoriumService.sendMessage(message);
					if (sent) {
						c.close();
						return true;
					}
				} catch (ThoriumException e) {
					AppLogger.debug(TAG, "Error sending message: " + e);
				}
			} else {
				AppLogger.debug(TAG, "Can't find registration " + registration + " Count = " + String.valueOf(c.getCount()));
			}
			c.close();
		} else {
			AppLogger.debug(TAG, "Can't find registration " + registration + " Cursor is null");
		}
		return false;
	}

	/**
	 * Sends a connection update to the given {@link Messenger} and to the
	 * fallback messenger.
	 * 
	 * @param client
	 *            The client to inform.
	 * @param what
	 *            The connection update, sent as arg1.
	 * @param arg1
	 *            Sent as arg2.
	 * @param extra
	 *            An optional {@link Integer} added to the message data.
	 */
	private void sendConnectionUpdate(final Messenger client, final int what, final int arg1, final Object extra) {
		AppLogger.debug(TAG, "sendConnectionUpdateToClient: " + what);

		// The update goes in arg1 and the caller's arg1 goes in arg2, as the parameter docs say.
		Message msg = Message.obtain(null, 1, what, arg1);
		if (extra instanceof Integer) {
			Bundle b = new Bundle();
			b.putInt("key_connection_update", (Integer) extra);
			msg.setData(b);
		}
		try {
			if (client != null) {
				client.send(msg);
			}

			// The fallback messenger gets its own copy, because a Message cannot be sent twice. It
			// is skipped when it is the client itself, and also when sending to the client throws.
			if (fallbackMessenger != null && !fallbackMessenger.equals(client)) {
				Message msg2 = Message.obtain(msg);
				fallbackMessenger.send(msg2);
			}

		} catch (final RemoteException e) {
			AppLogger.errorWithStackTrace(TAG, "Cannot send message to client", e);
		}
	}

	private void sendConnectionState(Messenger client, int state, boolean connecting) {
		retryThoriumConnection(thoriumService.getDevice(), client, state, connecting);
	}

}
