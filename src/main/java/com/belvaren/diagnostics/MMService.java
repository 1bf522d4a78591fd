/*
 * Runs administrative maintenance commands one intent at a time on the IntentService worker
 * thread. These commands build database and diagnostic reports, ship database files, logs, crash
 * reports and config files, and cancel queued outgoing messages. onCreate binds a CmServiceClient
 * and creates the output folders, and onDestroy disconnects it. Each handler writes a text or zip
 * file into outputDir and sends it through ThoriumClient.sendAdminResponse or through commClient.
 * Where a callback is registered in MmRequests under the intent's request_id, the handler reports
 * its outcome to it. Handlers that need the send's final outcome block in waitForStatusSignal,
 * which the listener method onRequestUpdated releases through the shared fields requestStatus,
 * statusMessage and statusSignal.
 */
package com.belvaren.diagnostics;

import android.app.IntentService;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;

import com.obvavik.utils.NetworkUtils;
import com.belvaren.AppConstants;
import com.belvaren.db.contract.FormContract;
import com.belvaren.alert.db.EmailDbUtil;
import com.belvaren.alert.db.SubmissionDao;
import com.belvaren.alert.db.WeatherDb;
import com.belvaren.alert.db.ZoneDbUtil;
import com.belvaren.cm.CmServiceClient;
import com.belvaren.cm.ServiceCallbacks;
import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.cmdb.MarlinContract;
import com.belvaren.payload.EmailMessage;
import com.belvaren.payload.FileUrlInfo;
import com.belvaren.log.AppLogger;
import com.belvaren.map.model.MapZone;
import com.belvaren.datacounter.AppPreferences;
import com.belvaren.ui.fragment.AdminConsoleFragment;
import com.belvaren.util.BeaconPreferences;
import com.belvaren.util.DialogUtils;
import com.belvaren.util.FormConfig;
import com.belvaren.util.ZipUtils;
import com.belvaren.webservice.ThoriumClient;
import com.belvaren_marlin.R;

import app.iridium.model.impl.ChannelCounters;
import app.iridium.model.impl.NetworkStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.provider.FormsProviderAPI;
import org.raltalor.collect.android.provider.InstanceProviderAPI;

public class MMService extends IntentService implements ServiceCallbacks.ConnectionListener {
    protected static final String TAG = "MMService";

    /**
     * Client-side id passed to commClient.sendEmail. It is post-incremented, so the first email
     * goes out with 0 and the next with 1.
     */
    protected volatile int requestCounter = 0;
    /**
     * Last final status delivered by onRequestUpdated: 1 for complete, 2 for failed. Handlers read
     * it right after waitForStatusSignal returns.
     */
    protected volatile int requestStatus;
    /**
     * Message that came with the last final status. runDiagnostics appends it to the report text
     * when the status is not 1.
     */
    protected volatile String statusMessage;
    /**
     * Used both as a flag and as a monitor. onRequestUpdated sets it to true and notifies, and
     * waitForStatusSignal resets it to false. Because the flag stays true until it is consumed, an
     * update that arrives before the wait starts still releases the waiter.
     */
    protected volatile AtomicBoolean statusSignal = new AtomicBoolean(false);
    /**
     * Created and bound in onCreate, disconnected and nulled in onDestroy. All sends other than
     * sendAdminResponse and sendDatabase go through it.
     */
    protected CmServiceClient commClient;
    /**
     * Config folder under the app's external files directory, created in onCreate.
     */
    protected File configDir;
    /**
     * Folder where the report and zip temp files are created. sendConfigFile rebuilds the same
     * path on its own.
     */
    protected File outputDir;

    public MMService() {
        // IntentService uses this name for its worker thread, so every handler below runs there,
        // one intent after another.
        super("MMSERVICE");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLogger.debug(TAG, "MM Service Created");
        // Binding is started here and may finish later. For that reason most handlers call
        // waitForConnectionTimeout before they send anything.
        commClient = new CmServiceClient(this, 8);
        commClient.bindToService();
        configDir = new File(getExternalFilesDir(null), "Config");
        // mkdirs returns false when the folder already exists. The result is ignored, so an
        // existing folder is reused.
        configDir.mkdirs();
        outputDir = new File(getExternalFilesDir(null), "output");
        outputDir.mkdirs();
    }

    @Override
    public void onDestroy() {
        if (commClient != null) {
            // Disconnecting first and then nulling the field releases the binding made in onCreate
            // before the service goes away.
            commClient.disconnect();
            commClient = null;
        }
        AppLogger.debug(TAG, "MM Service Destroyed");
        super.onDestroy();
    }

    /**
     * Device, status, bundle, error, counter, network, location and connection events are not used
     * here. Of the listener callbacks, only request updates drive this service.
     */
    @Override
    public void onDeviceEvent(int event, BluetoothDevice device) {

    }

    @Override
    public void onThoriumStatusReport(int status, int rssi, int thoriumId, BluetoothDevice device) {

    }

    @Override
    public void onBundleEvent(int status, int thoriumId, Bundle data) {

    }

    @Override
    public void onThoriumError(int code, String message) {

    }

    @Override
    public void onChannelCounters(ChannelCounters cnt) {

    }

    @Override
    public void onNetworkStateChanged(NetworkStatus.NetworkState state) {
    }

    @Override
    public void onLocationUpdate(boolean dataAvail, String lat, String lon, int heading, float speed, Date date, int rssi, boolean systemDateCorrect) {

    }

    @Override
    public void onRequestUpdated(long clientId, long cmId, int status, int code, String message, int type) {
        // 1 = complete, 2 = failed
        if (status == 2 || status == 1) {
            // Both fields are written before the monitor is entered. Releasing the monitor after
            // notify makes the writes visible to the thread that wakes inside waitForStatusSignal.
            requestStatus = status;
            statusMessage = message;
            synchronized (statusSignal) {
                statusSignal.set(true);
                // notify wakes one waiting thread. In the code shown, only the worker thread waits
                // on this monitor.
                statusSignal.notify();
            }
        }
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        if (intent.getAction().equals("action_mm_run_db_report")) {
            generateDatabaseReport(intent.getExtras());
        } else if (intent.getAction().equals("action_mm_run_diags")) {
            runDiagnostics(intent.getExtras());
        } else if (intent.getAction().equals("action_mm_send_database_files")) {
            sendDatabaseFiles(intent.getExtras());
        } else if (intent.getAction().equals("action_mm_send_file")) {
            sendFile(intent.getExtras());
        } else if (intent.getAction().equals("action_mm_send_communication_logs")) {
            sendCommunicationLogs(intent.getExtras());
        } else if (intent.getAction().equals("action_mm_send_crash_report")) {
            sendCrashReport(intent.getExtras());
        } else if (intent.getAction().equals("action_mm_clear_outgoing_messages")) {
            clearOutgoingMessages(intent.getExtras());
        } else if (intent.getAction().equals("action_mm_send_config_file")) {
            sendConfigFile(intent.getExtras());
        } else if (intent.getAction().equals("action_mm_get_tcpip_file")) {
            // Adds a fixed source file name and type to the intent's own extras and reuses
            // sendConfigFile. Because the type is not "formconfig", the internet path sends it as
            // config type 15.
            sendConfigFile(intent.putExtra("mm_source_file", "tcpipconfig.properties").putExtra("mm_config_file_type", "tcpipconfig").getExtras());
        }
    }

    private void generateDatabaseReport(Bundle extras) {
        // Joins three database summaries into one text, writes it to a temp file and sends the
        // text. With no network it can instead email the text. The callback gets the file path
        // even when neither send happened.
        StringBuilder sb = new StringBuilder();
        int id = extras.getInt("request_id");
        sb.append("GenerateDatabaseReport\n");
        sb.append(EmailDbUtil.buildEmailReport(this));
        sb.append(SubmissionDao.getFormsReport(this));
        sb.append(WeatherDb.getStatusSummary(this));
        File file;
        try {
            // createTempFile inserts a random part between prefix and suffix, so the file name
            // sent below differs on each run.
            file = File.createTempFile("GenerateDatabaseReport", ".txt", outputDir);
            BufferedWriter bw = new BufferedWriter(new FileWriter(file));
            try {
                bw.write(sb.toString());
            } finally {
                bw.close();
            }

            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                try {
                    AppPreferences mSettings = new AppPreferences(getApplicationContext());
                    // An unset id defaults to "-1", which parses to -1. A non-numeric stored value
                    // throws NumberFormatException, which is caught below and only printed.
                    String mThoriumId = mSettings.getThoriumId("-1");
                    AppLogger.debug(TAG, "Thorium Id in Admin Commands is  " + mThoriumId);
                    String mEmail = mSettings.getUserEmail("");
                    AppLogger.debug(TAG, "Email in Admin Commands is  " + mEmail);
                    // Code 2 tags this admin response as the database report. The request id is
                    // narrowed to short, so 40000 becomes -25536.
                    boolean isRequestSent = ThoriumClient.sendAdminResponse((short) id,
                            2, Integer.parseInt(mThoriumId), mEmail, file.getName(), sb.toString());
                    if (isRequestSent) {
                        AppLogger.debug(TAG, "Request sent for db report file transfer.");
                    } else {
                        AppLogger.debug(TAG, "No CM Connection");
                    }
                } catch (JSONException | NumberFormatException ex) {
                    ex.printStackTrace();
                }
            } else {
                // The email fallback runs only when send_email is true. Otherwise an offline run
                // just keeps the file.
                if (extras.getBoolean("send_email", false)) {
                    EmailMessage email = new EmailMessage();
                    email.setBody(sb.toString());
                    email.setSubject("DB Report");
                    email.setToFromCsv("support@mail.example");
                    commClient.sendEmail(requestCounter++, email);
                }
            }

            AdminResultCallback request = MmRequests.getRequest(id);
            if (request != null) {
                // Code 0 with a path means the file was written. It says nothing about whether the
                // send or the email went out.
                request.onResult(0, null, file.getAbsolutePath());
            }

            return;
        } catch (IOException ex) {

            // On a write failure the error goes only to a registered callback. Without one, the
            // method ends silently.
            AdminResultCallback request = MmRequests.getRequest(id);
            if (request != null) {
                request.onResult(1, "Error creating db report: " + ex, null);
                return;
            }
        }
    }

    private void runDiagnostics(Bundle extras) {

        AppLogger.debug(TAG, "handleDiagnostic Report");
        StringBuilder sb = new StringBuilder();
        // Every handler reads this id to find its callback. A missing key gives 0.
        int id = extras.getInt("request_id");

        // include_forms defaults to true. False gives the light report: a "RunDiagnosticsLight"
        // prefix, no forms and no zones, and a different temp file prefix.
        boolean fullReport = true;
        if (extras.containsKey("include_forms")) {
            fullReport = extras.getBoolean("include_forms");
        }
        LocationManager locnManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The pattern ends in a newline, which SimpleDateFormat copies literally, so the timestamp
        // closes its own line.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm z\n", Locale.getDefault());

        if (!fullReport)
            sb.append("RunDiagnosticsLight ");
        sb.append(format.format(new Date()));

        sb.append("App Version: ").append(DialogUtils.getVersionName(this))
                .append(" ").append(DialogUtils.getVersionCode(this)).append("\n");
        sb.append("OS Version: ").append(Build.VERSION.RELEASE).append("\n");
        sb.append("Device Model: ").append(Build.MODEL).append("\n");
        sb.append("GPS: ").append(locnManager.isProviderEnabled(LocationManager.GPS_PROVIDER)).append("\n");
        String model = BeaconPreferences.getBeaconTypeName(getApplicationContext(), "TRITON (Default)");
        sb.append("Beacon: ").append(model).append("\n");

        // The Iridium service line appears only on Ix models. It shows "N/A" when that package's
        // info cannot be read.
        if (DialogUtils.isIxModel()) {
            sb.append("Iridium Service version code: ");
            PackageInfo info = DialogUtils.getThoriumXPackageInfo(this);
            if (info != null) {
                sb.append(info.versionCode);
            } else {
                sb.append("N/A");
            }
            sb.append("\n");
        }

        if (fullReport)
            appendFormsList(sb);

        if (fullReport) {
            List<MapZone> zoneDisplayed = ZoneDbUtil.getDisplayedZones();
            sb.append("Zone displayed : \n");
            // Zones are written as id;version, one per line, after two blank lines. For zones 5 v3
            // and 7 v1 this gives "5;3\n7;1" with no trailing newline. An empty or null list
            // leaves only the header.
            if (!CollectionUtils.isEmpty(zoneDisplayed)) {
                sb.append("\n\n");
                for (int k = 0; k < zoneDisplayed.size(); k++) {
                    if (k != 0) {
                        sb.append("\n");
                    }
                    sb.append(zoneDisplayed.get(k).getId());
                    sb.append(";");
                    sb.append(zoneDisplayed.get(k).getVersion());
                }
            }
        }
        // Waits up to ten seconds for the binding. The boolean is not checked; the return of
        // sendDiagnosticRequest decides the outcome.
        waitForConnectionTimeout(10);

        AdminResultCallback callback = MmRequests.getRequest(id);
        File file;
        try {
            file = File.createTempFile(fullReport ? "RunDiagnostics" : "RunDiagnosticsLight", ".txt", outputDir);
            BufferedWriter bw = new BufferedWriter(new FileWriter(file));
            try {
                bw.write(sb.toString());
            } finally {
                bw.close();
            }

            // Only the file path and the short-narrowed id are handed over, so the file has to
            // exist until the send completes.
            boolean sent = commClient.sendDiagnosticRequest(file.getAbsolutePath(), (short) id);
            if (sent) {
                // Blocks with no time limit until onRequestUpdated reports status 1 or 2, or until
                // the thread is interrupted.
                waitForStatusSignal();
                if (requestStatus != 1) {
                    // On failure the report text plus the error goes back in the message slot.
                    // Result code 0 is used on every path, so callers tell success from failure by
                    // whether a path or a text is set.
                    sb.append("Error running DTE Ping:\n\t").append(statusMessage).append("\n");
                    if (callback != null) {
                        callback.onResult(0, sb.toString(), null);
                    }

                    return;
                } else {
                    if (callback != null) {
                        callback.onResult(0, null, file.getAbsolutePath());
                    }
                }
            } else {
                // A false return means the request never reached the communications client, so no
                // status signal is awaited.
                sb.append("Error running DTE Ping: No Connection to CM?\n");
                if (callback != null) {
                    callback.onResult(0, sb.toString(), null);
                }

                return;
            }
        } catch (IOException ex) {
            // The partial report plus this note is returned with code 0, the same shape as the
            // other failure paths.
            sb.append("Error building output file for diagnostic.\n");
            if (callback != null) {
                callback.onResult(0, sb.toString(), null);
            }
        }
    }

    private void runLogsDiagnostics(Bundle extras) {

        AppLogger.debug(TAG, "handleLogsDiagnostic Report");
        StringBuilder sb = new StringBuilder();
        int id = extras.getInt("request_id");
        // Z adds the numeric UTC offset and z adds the zone name, so each timestamp carries both.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mmZ z", Locale.getDefault());
        sb.append(format.format(new Date()));
        sb.append("\t v")
                .append(DialogUtils.getVersionName(this))
                .append(" ").append(DialogUtils.getVersionCode(this)).append(" ");
        sb.append(Build.VERSION.RELEASE).append("\n");

        if (DialogUtils.isIxModel()) {
            sb.append("Iridium Service version code: ");
            PackageInfo info = DialogUtils.getThoriumXPackageInfo(this);
            if (info != null) {
                sb.append(info.versionCode);
            } else {
                sb.append("N/A");
            }
            sb.append("\n");
        }
        sb.append("\n");

        String[] projection = {"_id", "displayName", "status", "date"};
        // The sort string carries "LIMIT 3". When a provider appends the sort order to its SQL,
        // this caps the result at the three highest ids.
        String sort = "_id DESC LIMIT 3";
        Context ct = getApplicationContext();
        Cursor instancesCursor = ct.getContentResolver().query(InstanceProviderAPI.InstanceColumns.CONTENT_URI,
                projection, null, null, sort);
        String[] requestProj = {"_ID", "CLIENT_ID", "TYPE", "STATUS", "START_DATE", "END_DATE", "REF_ID"};

        Cursor requestCursor = ct.getContentResolver().query(MarlinContract.Request.CONTENT_URI, requestProj, null, null,
                "_ID DESC LIMIT 3");

        String[] submissionProj = {"_id", "FORM_ID", "SUBMISSIONS_NAME", "SUBMISSIONS_SUBMISSION_DATE",
                "SUBMISSIONS_CLIENT_REQUEST_ID", "SUBMISSIONS_CM_REQUEST_ID", "SUBMISSIONS_STATUS", "PROCESSED_STRING"};

        Cursor submissionCursor = ct.getContentResolver().query(FormContract.FormEntry.CONTENT_URI, submissionProj, null, null,
                "_id DESC LIMIT 3");

        sb.append("Instances:\n");

        try {
            while (instancesCursor.moveToNext()) {
                // Cells are joined with " | ", with one separator after the last cell. A null cell
                // is appended as the text "null".
                for (int i = 0; i < instancesCursor.getColumnCount(); i++) {
                    sb.append(instancesCursor.getString(i)).append(" | ");
                }

                sb.append("\n");
            }

            sb.append("\nSubmissions:\n");
            while (submissionCursor.moveToNext()) {
                for (int i = 0; i < submissionCursor.getColumnCount(); i++) {
                    sb.append(submissionCursor.getString(i)).append(" | ");
                }

                sb.append("\n");
            }

            sb.append("\nRequests:\n");

            while (requestCursor.moveToNext()) {
                for (int i = 0; i < requestCursor.getColumnCount(); i++) {
                    sb.append(requestCursor.getString(i)).append(" | ");
                }

                sb.append("\n");
            }
        } finally {
            if (instancesCursor != null) {
                instancesCursor.close();
            }
            if (submissionCursor != null) {
                submissionCursor.close();
            }
            if (requestCursor != null) {
                requestCursor.close();
            }
        }
        waitForConnectionTimeout(10);

        AdminResultCallback callback = MmRequests.getRequest(id);
        File file;
        try {
            file = File.createTempFile("RunDiagnostics", ".txt", outputDir);
            BufferedWriter bw = new BufferedWriter(new FileWriter(file));
            try {
                bw.write(sb.toString());
            } finally {
                bw.close();
            }

            // Same send, wait and reply sequence as runDiagnostics, with the same codes and
            // messages.
            boolean sent = commClient.sendDiagnosticRequest(file.getAbsolutePath(), (short) id);
            if (sent) {
                waitForStatusSignal();
                if (requestStatus != 1) {
                    sb.append("Error running DTE Ping:\n\t" + statusMessage + "\n");
                    if (callback != null) {
                        callback.onResult(0, sb.toString(), null);
                    }

                    return;
                } else {
                    if (callback != null) {
                        callback.onResult(0, null, file.getAbsolutePath());
                    }
                }
            } else {
                sb.append("Error running DTE Ping: No Connection to CM?\n");
                if (callback != null) {
                    callback.onResult(0, sb.toString(), null);
                }

                return;
            }
        } catch (IOException ex) {
            sb.append("Error building output file for diagnostic.\n");
            if (callback != null) {
                callback.onResult(0, sb.toString(), null);
            }
        }
    }

    private void sendCommunicationLogs(Bundle extras) {
        // Comm.log lives in internal storage. When it is missing, the report becomes the
        // comm_log_off string instead.
        File logFile = new File(getFilesDir(), "Comm.log");
        int id = extras.getInt("request_id");
        AppLogger.debug(TAG, "handleSendCommunicationlogs Id " + id);

        // Works only when the network is up. Offline, nothing is sent or reported. This method
        // never looks up an AdminResultCallback on any path, so the outcome only reaches the log.
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            try {
                StringBuilder sb = new StringBuilder();
                try {
                    String line;
                    BufferedReader br = new BufferedReader(new FileReader(logFile));

                    // Each line is re-terminated with "\n", so the text ends with a newline even
                    // if the file did not.
                    while (true) {
                        line = br.readLine();
                        if (line != null) {
                            sb.append(line).append("\n");
                        } else {
                            break;
                        }
                    }
                    br.close();
                } catch (FileNotFoundException ex) {
                    sb.append(getString(R.string.comm_log_off));
                }

                // An existing but empty log gives the same comm_log_off text as a missing file.
                if (sb.length() == 0) {
                    sb.append(getString(R.string.comm_log_off));
                }

                AppPreferences mSettings = new AppPreferences(getApplicationContext());
                // The default here is "". Integer.parseInt("") throws NumberFormatException, so an
                // unset id ends in the generic catch below with nothing sent.
                String mThoriumId = mSettings.getThoriumId("");
                AppLogger.debug(TAG, "Thorium Id in Admin Commands is  " + mThoriumId);
                String mEmail = mSettings.getUserEmail("");

                // Code 7 tags the response as communication logs. The whole log goes inline as the
                // text argument.
                boolean isRequestSent = ThoriumClient.sendAdminResponse((short) id, 7,
                        Integer.parseInt(mThoriumId), mEmail, logFile.getName(), sb.toString());

                if (isRequestSent) {
                    AppLogger.debug(TAG, "Request sent for log files transfer.");
                } else {
                    AppLogger.debug(TAG, "No CM Connection");
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void sendConfigFile(Bundle extras) {
        // Sends a file from the forms folder. Online it goes as an internet file; offline only a
        // request naming the type goes to the communications client. A null mm_source_file does
        // nothing, and no callback is reported on any path.
        AppLogger.debug(TAG, "handle Config file");
        int id = extras.getInt("request_id");
        String fileName = extras.getString("mm_source_file");
        // Type defaults to "formconfig", which maps to config type 14. Any other type maps to 15.
        String type = extras.getString("mm_config_file_type", "formconfig");
        waitForConnectionTimeout(10);
        if (fileName != null) {
            if (NetworkUtils.isNetworkAvailable(this)) {
                try {
                    File out = new File(getExternalFilesDir(null), "output");
                    out.mkdirs();
                    // The copy keeps the source's name, so fileCopied below points at the copy in
                    // the output folder.
                    FileUtils.copyFileToDirectory(new File(Collect.FORMS_PATH, fileName), out);
                    File fileCopied = new File(out, fileName);
                    int configType = type.equals("formconfig") ? 14 : 15;
                    FileUrlInfo info = new FileUrlInfo(configType, fileCopied.getAbsolutePath(), null);
                    // -1L is the client id passed for these internet file sends. sendFile and
                    // sendCrashReport use the same value.
                    boolean res = commClient.sendInternetFile(-1L, info);
                    if (!res) {
                        AppLogger.error(TAG, "Cannot call CM client for sending config file");
                    }
                } catch (IOException ex) {
                    AppLogger.error(TAG, "Error while copying the config file");
                    ex.printStackTrace();
                }
            } else {
                // The offline path passes only the type and request id, not the file name.
                boolean res = commClient.sendConfigFileRequest(type, id);
                if (!res) {
                    AppLogger.error(TAG, "Cannot call CM client for sending config file");
                }
            }
        }
    }

    private void sendCrashReport(Bundle extras) {

        AppLogger.debug(TAG, "handle Crash Report");
        int id = extras.getInt("request_id");
        waitForConnectionTimeout(10);
        AdminResultCallback callback = MmRequests.getRequest(id);
        if (NetworkUtils.isNetworkAvailable(this)) {
            // The path looks like Reports/Report_<thorium id>_<14-digit timestamp>.zip, with "0"
            // as the id when none is stored.
            String file = buildCrashReportPath();
            // This is the step that actually fills the zip. It has to run before sendInternetFile,
            // which is given only the path.
            cleanupFiles(file);
            FileUrlInfo info = new FileUrlInfo(11, file, null);
            boolean res = commClient.sendInternetFile(-1L, info);
            if (res) {
                if (callback != null) {
                    callback.onResult(0, "Crash report sent.", null);
                }
            } else {
                AppLogger.debug(TAG, "No CM Connection");
                if (callback != null) {
                    callback.onResult(1, "Crash report sending failed..", null);
                }
            }
        } else { // NO INTERNET USE COMM MANAGER
            ArrayList<String> files = extras.getStringArrayList("mm_source_list_files");
            // The list may be null; it is passed on as is. The request id is narrowed to short
            // like the other sends.
            boolean sent = commClient.sendCrashReports(files, (short) id);
            if (sent) {
                waitForStatusSignal();

                AppLogger.debug(TAG, "Request Status: " + requestStatus);
                if (requestStatus != 1) {
                    if (callback != null) {
                        callback.onResult(1, null, null);
                    }

                    return;
                } else {
                    if (callback != null) {
                        // On success the result path is the first listed file, or null when the
                        // list is null or empty.
                        callback.onResult(0, null, (files != null && files.size() > 0) ? files.get(0) : null);
                    }
                }
            } else {
                if (callback != null) {
                    callback.onResult(1, null, null);
                }
            }
        }
    }

    private void sendDatabaseFiles(Bundle extras) {

        int id = extras.getInt("request_id");
        try {
            BufferedInputStream input;
            File outputFile;
            ZipOutputStream out;
            ZipEntry entry;
            byte[] buf = new byte[10000];
            int len;
            // The suffix has no dot, so the temp name ends in "zip" directly. The fixed name
            // passed to sendAdminResponse is what the receiver sees.
            outputFile = File.createTempFile("TransferDatabase", "zip", outputDir);
            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)));
            entry = new ZipEntry("EMAIL_DB");
            File emailDb = getDatabasePath("EMAIL_DB");
            if (emailDb.exists()) {
                input = new BufferedInputStream(new FileInputStream(emailDb));
                out.putNextEntry(entry);
                // read returns -1 at end of file, which ends the loop. A zero-length database
                // still gets an empty entry.
                do {
                    len = input.read(buf, 0, buf.length);
                    if (len > 0) {
                        out.write(buf, 0, len);
                    }
                } while (len > 0);
                input.close();
                out.closeEntry();
            }

            entry = new ZipEntry("FORMS_DB");
            File formsDb = getDatabasePath("FORMS_DB");
            if (formsDb.exists()) {
                input = new BufferedInputStream(new FileInputStream(formsDb));
                out.putNextEntry(entry);
                do {
                    len = input.read(buf, 0, buf.length);
                    if (len > 0) {
                        out.write(buf, 0, len);
                    }
                } while (len > 0);
                input.close();
                out.closeEntry();
            }

            entry = new ZipEntry("WEATHER_DB");
            File weatherDb = getDatabasePath("WEATHER_DB");
            if (weatherDb.exists()) {
                input = new BufferedInputStream(new FileInputStream(weatherDb));
                out.putNextEntry(entry);
                do {
                    len = input.read(buf, 0, buf.length);
                    if (len > 0) {
                        out.write(buf, 0, len);
                    }
                } while (len > 0);
                input.close();
                out.closeEntry();
            }
            // Closing the zip stream writes the central directory. It has to happen before the
            // file is read back for encoding below.
            out.close();

            AppPreferences mSettings = new AppPreferences(getApplicationContext());
            String mThoriumId = mSettings.getThoriumId("-1");
            AppLogger.debug(TAG, "Thorium Id in Admin Commands is  " + mThoriumId);
            String mEmail = mSettings.getUserEmail("");
            AppLogger.debug(TAG, "Email in Admin Commands is  " + mEmail);
            BufferedInputStream fis = new BufferedInputStream(new FileInputStream(outputFile));

            StringBuilder sb = new StringBuilder();
            int nRead = 0;
            // 30000 is a multiple of 3, so a full 30000-byte read encodes to exactly 40000
            // characters with no padding. Such pieces join into one continuous Base64 string;
            // NO_PADDING drops the '=' from the last partial piece.
            byte[] data = new byte[30000];

            do {
                nRead = fis.read(data);
                if (nRead > 0) {
                    sb.append(Base64.encodeToString(data, 0, nRead, Base64.NO_WRAP | Base64.NO_PADDING));
                }
            } while (nRead != -1);

            fis.close();
            AppLogger.debug(TAG, "File size: " + outputFile.length() + " Chars: " + sb.length());
            boolean isRequestSent = ThoriumClient.sendAdminResponse((short) id, 3,
                    Integer.parseInt(mThoriumId), mEmail, "TransferDatabase.zip", sb.toString());
            AdminResultCallback callback = MmRequests.getRequest(id);
            if (isRequestSent) {
                AppLogger.debug(TAG, "Request sent for DB transfer.");
                if (callback != null) {
                    callback.onResult(0, "Database files sent.", null);
                }
            } else {
                AppLogger.debug(TAG, "No CM Connection");
                if (callback != null) {
                    callback.onResult(1, "Database files send failed..", null);
                }
            }
        } catch (IOException ex) {
            AppLogger.error(TAG, "Error sending db files to server: " + ex);

            AdminResultCallback callback = MmRequests.getRequest(id);
            if (callback != null) {
                callback.onResult(1, "Cannot build zip file: " + ex, null);
                return;
            } else {
                AppLogger.debug(TAG, "No listener!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            AdminResultCallback callback = MmRequests.getRequest(id);
            if (callback != null) {
                callback.onResult(1, "Database files send failed..", null);
            }
        }
    }

    private void sendFile(Bundle extras) {

        int id = extras.getInt("request_id");
        BufferedInputStream input;
        File outputFile;
        ZipOutputStream out;
        ZipEntry entry;
        byte[] buf = new byte[10000];
        int len;

        File fileToSend = new File(extras.getString("mm_source_file"));

        if (fileToSend.exists()) {
            try {
                // The device serial goes into the name, giving a file such as
                // FILES_<serial>_<random>.zip.
                outputFile = File.createTempFile("FILES_" + DialogUtils.getDeviceSerial() + "_", ".zip", outputDir);
                AppLogger.debug(TAG, "File temp name " + outputFile.getName());
                out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)));
                // The entry uses only the file's base name, so the folder path is not stored in
                // the zip.
                entry = new ZipEntry(fileToSend.getName());
                input = new BufferedInputStream(new FileInputStream(fileToSend));
                out.putNextEntry(entry);
                do {
                    len = input.read(buf, 0, buf.length);
                    if (len > 0) {
                        out.write(buf, 0, len);
                    }
                } while (len > 0);
                input.close();
                out.closeEntry();
                out.close();
                FileUrlInfo info = new FileUrlInfo(2, outputFile.getAbsolutePath(),
                        extras.getString("mm_dest_url"));
                waitForConnectionTimeout(10);
                boolean isRequestSent = commClient.sendInternetFile(-1L, info);
                // Success is reported as soon as the communications client accepts the request. No
                // status signal is awaited here.
                if (isRequestSent) {
                    AdminResultCallback request = MmRequests.getRequest(id);
                    if (request != null) {
                        request.onResult(0, null, null);
                    }
                } else {
                    AdminResultCallback request = MmRequests.getRequest(id);
                    if (request != null) {
                        request.onResult(1, "Can not send command to the communications manager.", null);
                    }
                }

            } catch (IOException ex) {
                AppLogger.error(TAG, "Error sending file to server: " + ex);
                AdminResultCallback request = MmRequests.getRequest(id);
                if (request != null) {
                    request.onResult(1, "Cannot build zip file: " + ex, null);
                }
            }
        }

    }

    private void sendEncodedDatabase(Bundle extras) {

        int id = extras.getInt("request_id");
        try {
            File outputFile = MmRequests.createTransferZip(this);
            AppPreferences mSettings = new AppPreferences(getApplicationContext());
            // The default is "". Integer.valueOf("") throws NumberFormatException, which only the
            // final generic catch handles, with no callback.
            String mThoriumId = mSettings.getThoriumId("");
            AppLogger.debug(TAG, "Thorium Id in Admin Commands is  " + mThoriumId);
            String mEmail = mSettings.getUserEmail("");
            AppLogger.debug(TAG, "Email in Admin Commands is  " + mEmail);
            BufferedInputStream fis = new BufferedInputStream(new FileInputStream(outputFile));

            StringBuilder sb = new StringBuilder();
            int nRead = 0;
            byte[] data = new byte[30000];

            do {
                nRead = fis.read(data);
                if (nRead > 0) {
                    sb.append(Base64.encodeToString(data, 0, nRead, Base64.NO_WRAP | Base64.NO_PADDING));
                }
            } while (nRead != -1);

            fis.close();
            AppLogger.debug(TAG, "File size: " + outputFile.length() + " Chars: " + sb.length());

            // The decoded bytes are written to test.zip at the root of external storage. The
            // payload sent below is the encoded string, not this file.
            byte[] decoded = Base64.decode(sb.toString(), Base64.NO_WRAP | Base64.NO_PADDING);
            File zipOut = new File(Environment.getExternalStorageDirectory(), "test.zip");
            BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(zipOut));
            bo.write(decoded);
            bo.flush();
            bo.close();
            AppLogger.debug(TAG, "Payload: " + sb.toString());
            AdminResultCallback callback = MmRequests.getRequest(id);
            // Unlike the admin responses, the id is sent as text here, so it is not narrowed to
            // short.
            boolean isRequestSent = ThoriumClient.sendDatabase(String.valueOf(id),
                    Integer.valueOf(mThoriumId), mEmail, sb.toString());
            if (isRequestSent) {
                AppLogger.debug(TAG, "Request sent for DB transfer.");
                if (callback != null) {
                    callback.onResult(0, "Database files sent.", null);
                }
            } else {
                AppLogger.debug(TAG, "No CM Connection");
                if (callback != null) {
                    callback.onResult(1, "Database files send failed..", null);
                }
            }
        } catch (IOException ex) {
            AppLogger.error(TAG, "Error sending db files to server: " + ex);

            AdminResultCallback callback = MmRequests.getRequest(id);
            if (callback != null) {
                callback.onResult(1, "Cannot build zip file: " + ex, null);
                return;
            } else {
                AppLogger.debug(TAG, "No listener!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearOutgoingMessages(Bundle extras) {
        // Cancels every pending request except type 1. Each one is marked cancelled, its
        // referenced object is handled by type, and its client record is set to a per-type status.
        // The callback is always told 0, even when nothing was pending.
        int count = 0;
        Cursor pendingSplit = CmdbUtils.getPendingSplit(this);
        try {
            if (pendingSplit != null) {
                while (pendingSplit.moveToNext()) {
                    // Masking keeps the low 16 bits. A stored -1 becomes 65535, which matches none
                    // of the cases below, so such rows are only cancelled.
                    int type = 0xFFFF & pendingSplit.getInt(pendingSplit.getColumnIndex("TYPE"));
                    // Requests of type 1 are left untouched
                    if (type == 1) {
                        continue;
                    }
                    int id = pendingSplit.getInt(pendingSplit.getColumnIndex("_ID"));
                    CmdbUtils.markCancelled(this, id);
                    AppLogger.debug(TAG, "Cancelled request " + id);
                    long refId = pendingSplit.getLong(pendingSplit.getColumnIndex("REF_ID"));
                    // Only positive reference ids are handed to processByType. A 0 or negative
                    // REF_ID skips that step.
                    if (refId > 0) {
                        CmdbUtils.processByType(this, type, refId);
                        AppLogger.debug(TAG, "Deleted object " + refId + " of type " + type);
                    }
                    long clientId = pendingSplit.getLong(pendingSplit.getColumnIndex("CLIENT_ID"));

                    // Type 0 sets email status 5, type 2 sets submission status 107 and type 6
                    // sets weather status 4. Other types get no status update but still count as
                    // cleared.
                    switch (type) {
                        case 0:
                            EmailDbUtil.updateEmailStatus(this, clientId, null, 5);
                            break;
                        case 2:
                            SubmissionDao.updateSubmissionStatus(this, clientId, null, 107, null);
                            break;
                        case 6:
                            WeatherDb.updateWeatherStatus(this, clientId, null, 4, null);
                            break;
                        default:
                            break;
                    }
                    // The count includes every cancelled row, whatever its type, and is only
                    // logged.
                    count += 1;
                }
            } else {
                AppLogger.debug(TAG, "No pending requests");
            }
        } finally {
            if (pendingSplit != null) {
                pendingSplit.close();
            }
        }
        AppLogger.debug(TAG, "Number of cleared requests: " + count);

        AdminResultCallback callback = MmRequests.getRequest(extras.getInt("request_id"));
        if (callback != null) {
            callback.onResult(0, null, null);
        }
    }

    private void cleanupFiles(String targetFile) {
        // Gather the app folders and zip them into the target file
        ZipUtils zipUtils = new ZipUtils();
        zipUtils.collectFiles(new File(Collect.FORMS_PATH));
        zipUtils.collectFiles(new File(AppConstants.UNHANDLED_DIR_PATH));
        zipUtils.collectFiles(new File(Collect.INSTANCES_PATH));
        // backupAppData is called here, and the folder path it returns is collected along with the
        // fixed app folders.
        zipUtils.collectFiles(new File(AdminConsoleFragment.backupAppData(this)));
        zipUtils.collectFiles(new File(Collect.CACHE_PATH));
        zipUtils.collectFiles(new File(Collect.METADATA_PATH));
        zipUtils.collectFiles(new File(AppConstants.DATA_BACKUP_DIR_PATH));
        zipUtils.collectFiles(new File(AppConstants.SETTINGS_BACKUP_DIR_PATH));
        // Writes everything collected above into targetFile, which sendCrashReport then sends by
        // path.
        zipUtils.zipReports(targetFile);

    }

    private String buildCrashReportPath() {
        // A missing id falls back to "0" in the file name.
        return buildReportPath(new AppPreferences(getApplicationContext()).getThoriumId("0"));
    }

    private String buildReportPath(String extra) {
        Calendar cal = Calendar.getInstance();
        // The English locale keeps the 14 timestamp digits in ASCII whatever the device locale is.
        // The name ends like Report_123_<yyyyMMddHHmmss>.zip.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);

        File reportFolder = new File(AppConstants.THORIUM_ROOT_PATH + File.separator + "Reports");
        // The Reports folder is created first so that the zip can be written at the returned path.
        reportFolder.mkdirs();
        return reportFolder.getPath() + File.separator + "Report_" + extra + "_" + sdf.format(cal.getTime()) + ".zip";
    }

    private boolean waitForConnectionTimeout(int seconds) {
        // Polls once per second and stops after the given number of sleeps. With 10 and a
        // connection at 2.5 seconds, it returns true after the third sleep. It returns at once
        // when already connected, and an interrupt ends the wait early. The result is the
        // connection state at the end.
        int counter = 0;
        while (!commClient.isConnected() && counter < seconds) {
            try {
                Thread.sleep(1000);
                counter++;
            } catch (InterruptedException e) {
                break;
            }
        }
        return commClient.isConnected();
    }

    private StringBuilder appendFormsList(StringBuilder sb) {
        // Appends one block per form that is not soft-deleted: name, version and visibility, then
        // the processing file's name and the version read from it. A null cursor leaves only the
        // header.
        sb.append("\n");
        sb.append("List of Forms: \n");
        sb.append("\n");
        String[] projection = {"clsaFormType",
                "clsaProcessingFile",
                "displayName",
                "clsaversion",
                "_id",
                "soft_delete"};
        Context ct = getApplicationContext();
        Cursor c = ct.getContentResolver().query(FormsProviderAPI.FormsColumns.CONTENT_URI, projection, null, null, null);

        // Loaded once per call and used only for the visibility check below.
        Properties props = FormConfig.loadFormConfig();

        if (c != null) {
            try {
                while (c.moveToNext()) {
                    int is_deleted = c.getInt(c.getColumnIndex("soft_delete"));
                    if (is_deleted == 0) {

                        String name = c.getString(c.getColumnIndex("displayName"));
                        String version_file = c.getString(c.getColumnIndex("clsaProcessingFile"));
                        String version = c.getString(c.getColumnIndex("clsaversion"));
                        String visible = "hidden";
                        // Properties.contains, inherited from Hashtable, tests values, not keys. A
                        // form is "visible" when its display name appears as a value in the form
                        // config.
                        if (props.contains(name))
                            visible = "visible";
                        sb.append(name + "\t (v" + version + ") (" + visible + ")\n");
                        if (version_file != null) {
                            // replace removes every ".txt", so "weather.txt" prints as "weather".
                            // The version comes from that file in the forms folder.
                            sb.append(version_file.replace(".txt", "") +
                                    "\t (v " + MmRequests.readFileContents(Collect.FORMS_PATH + File.separator + version_file) + ")\n\n");
                        } else {
                            sb.append("\n");
                        }
                    }
                }
            } finally {
                c.close();
            }
        }
        return sb;
    }

    private void waitForStatusSignal() {
        // Loops under the monitor until the flag is true, then resets it to false. Rechecking
        // after each wake keeps a spurious wakeup from ending the wait. A flag left true by an
        // earlier update is consumed at once.
        while (true) {
            synchronized (statusSignal) {
                if (!statusSignal.get()) {
                    try {
                        statusSignal.wait();
                    } catch (InterruptedException ex) {
                        // An interrupt leaves the flag untouched, and callers then read whatever
                        // requestStatus already holds.
                        break;
                    }
                    continue;
                }
                statusSignal.set(false);
            }
            break;
        }
    }
}
