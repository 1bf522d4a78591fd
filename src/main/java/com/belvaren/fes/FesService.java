/*
 * Runs as a foreground service that watches the outbox directory, sends each new valid file
 * through the modem client, and records it in an outbox table. It also relays modem and status
 * callbacks to client apps as broadcasts. Commands arrive through onStartCommand; REGISTER stores
 * a package and starts two fixed-rate loops: a file check every 2 minutes, which scans while a
 * registered app is still installed and otherwise stops the service, and a status check every 5
 * minutes. Modem callbacks update outbox rows and fill a shared PendingIridiumStatus, which is
 * stored and broadcast once its location, modem and signal parts have all arrived. onCreate builds
 * the modem client, repository, registry and broadcaster that every command relies on.
 */
package com.belvaren.fes;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.belvaren.cm.CmServiceClient;
import com.belvaren.cm.ServiceCallbacks;
import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.model.StatusRecord;
import com.belvaren.payload.EmailMessage;
import com.belvaren.payload.FileInfo;
import com.belvaren.fes.db.FesContract;
import com.belvaren.fes.db.FesRepository;
import com.belvaren.fes.model.InboxFile;
import com.belvaren.fes.model.IridiumStatus;
import com.belvaren.fes.model.OutboxMessage;
import com.belvaren.log.AppLogger;
import com.belvaren.util.DialogUtils;
import com.belvaren.util.ZipFileUtils;
import com.belvaren.util.NotificationHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * FesService handles all the file transfer between Iridium and the clients using this service.
 *
 */
public class FesService extends Service implements
        ServiceCallbacks.TransferListener,
        ServiceCallbacks.ConnectionListener {

    private static final String TAG = FesService.class.getSimpleName();

    /**
     * Periods, in minutes, of the two loops started by restartTasks; both loops first run with no
     * initial delay.
     */
    private static final int FILE_CHECK_PERIOD_MINUTES = 2;
    private static final int IRIDIUM_CHECK_PERIOD_MINUTES = 5;

    /**
     * Each loop has its own single-thread scheduler, so a slow scan does not hold up status
     * checks. The futures are kept so runFileCheck can cancel them and restartTasks can tell
     * whether a loop is still active.
     */
    private ScheduledExecutorService fileExecutor;
    private ScheduledExecutorService iridiumExecutor;
    private ScheduledFuture<?> fileTask;
    private ScheduledFuture<?> iridiumTask;
    /**
     * When set through setExecutor, this is used instead of a new single-thread executor for
     * on-demand scans started by START_SCAN.
     */
    private Executor customExecutor;

    private CmServiceClient modem;
    private FesRepository recordStore;
    private FesBroadcaster resultSender;
    private ClientAppRegistry appRegistry;
    /**
     * Shared accumulator filled by the modem callbacks and published by checkIridiumStatus; it is
     * created here so callbacks that arrive before the first check have somewhere to write.
     */
    private PendingIridiumStatus status = new PendingIridiumStatus();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // No binding needed
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Context context = getApplicationContext();

        NotificationHelper helper = new NotificationHelper(context);
        // startForeground is called at once because enqueueWork starts this service with
        // ContextCompat.startForegroundService, which requires the service to enter the foreground
        // promptly; 200 is the notification id.
        startForeground(200, helper.createFesNotification());

        // initModem creates the client and starts binding; the recurring loops are only scheduled
        // later, from onConnected or a REGISTER command.
        initModem();
        createDirectories();

        recordStore = new FesRepository(getContentResolver());
        appRegistry = new ClientAppRegistry(context);
        resultSender = new FesBroadcaster(context, recordStore);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A missing executor counts as already stopped. An interrupted wait leaves its flag false,
        // which skips modem cleanup.
        boolean fileExecutorShutdownFinished = fileExecutor == null;
        boolean iridiumExecutorShutdownFinished = iridiumExecutor == null;
        final long TIMEOUT_MS = 500;

        if (fileExecutor != null) {
            fileExecutor.shutdown();
            try {
                fileExecutorShutdownFinished =
                        fileExecutor.awaitTermination(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                AppLogger.errorWithStackTrace(TAG, "Executing the periodic" +
                        " check did not terminate in time. CMClient.cleanup() will not execute.", e);
            }
        }
        if (iridiumExecutor != null) {
            iridiumExecutor.shutdown();
            try {
                iridiumExecutorShutdownFinished =
                        iridiumExecutor.awaitTermination(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                AppLogger.errorWithStackTrace(TAG, "Executing the periodic" +
                        " check did not terminate in time. CMClient.cleanup() will not execute.", e);
            }
        }

        // modem.cleanup runs only when both loops have terminated, so it does not run while a
        // scheduled task may still be using the client.
        if (fileExecutorShutdownFinished && iridiumExecutorShutdownFinished) {
            if (modem != null) {
                modem.cleanup();
            }
        }

        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && intent.getAction() != null) {

            // Each action is first mapped to a small code and then dispatched; an unrecognized
            // action keeps -1 and is only logged.
            int actionCode = -1;

            switch (intent.getAction()) {
                case "com.belvaren.thoriumxfes.action.REGISTER":
                    actionCode = 0;
                    break;
                case "com.belvaren.thoriumxfes.action.START_SCAN":
                    actionCode = 1;
                    break;
                case "com.belvaren.thoriumxfes.action.DELETE_FILE":
                    actionCode = 2;
                    break;
                case "com.belvaren.thoriumxfes.action.GET_IRIDIUM_STATUS":
                    actionCode = 3;
                    break;
                default:
                    break;
            }

            switch (actionCode) {
                case 0:
                    handleRegisterIntent(intent);
                    break;
                case 1:
                    // START_SCAN scans at once if the modem is connected; otherwise it only starts
                    // binding, and scanning waits for the loops scheduled on connection.
                    pollModem();
                    break;
                case 2:
                    resultSender.removeDbReferences(intent);
                    break;
                case 3:
                    resultSender.sendLatestIridiumStatus();
                    break;
                default:
                    AppLogger.debug(TAG, "Received unknown intent: " + intent.getAction());
                    break;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Starts the service with no action: onCreate runs if the service was not already running, and
     * onStartCommand ignores the action-less intent.
     */
    public static void start(@NonNull Context context){
        Intent intent = new Intent(context, FesService.class);
        enqueueWork(context, intent);
    }

    /**
     * Allows a custom executor to be injected into this class.
     *
     * @param executor The custom {@link Executor}
     */
    @VisibleForTesting
    public void setExecutor(Executor executor) {
        this.customExecutor = executor;
    }

    @NonNull
    private Executor getExecutor() {
        // Without an injected executor, each call builds a new single-thread executor, which
        // startModemTask shuts down after submitting one scan.
        return (customExecutor == null) ? Executors.newSingleThreadExecutor() : customExecutor;
    }

    @VisibleForTesting
    public CmServiceClient getModem() {
        return modem;
    }

    private boolean isPackageInstalled(String packageName) {
        try {
            // The lookup uses flags 0; NameNotFoundException is the only signal that the package
            // is absent.
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void pollModem() {
        // Binding starts only when a client exists and is not already binding, so repeated
        // START_SCAN commands do not stack bind requests.
        if (modem == null || !modem.isConnected()) {
            if (modem != null && !modem.isBinding()) {
                modem.bindToService();
            }
        } else {
            startModemTask();
        }
    }

    private boolean hasRegisteredApp() {

        // Stops at the first registered package that is still installed. Packages found
        // uninstalled before it are removed from the registry, and packages after it are not
        // checked on this call. An empty registry returns false, which makes runFileCheck stop the
        // service.
        List<String> packages = appRegistry.loadPackages();
        for (String pkg : packages) {
            if (isPackageInstalled(pkg)) {
                AppLogger.debug(TAG, "Package " + pkg + " is registered and installed");
                return true;
            } else {
                appRegistry.unregister(pkg);
            }
        }

        return false;
    }

    public static void enqueueWork(@NonNull Context context, @NonNull Intent work) {
        androidx.core.content.ContextCompat.startForegroundService(context, work);
    }

    private void startModemTask() {
        Executor executor = getExecutor();
        // shutdown after execute still lets the submitted scan run, then lets the thread end, so
        // each on-demand scan uses and releases its own thread. An injected plain Executor is left
        // as it is.
        executor.execute(this::scanPendingFiles);
        if (executor instanceof ExecutorService) {
            ((ExecutorService) executor).shutdown();
        }
    }

    private void initModem() {
        // Replaces any earlier client reference; checkIridiumStatus calls this again when modem is
        // null.
        modem = new CmServiceClient(FesService.this, 2048);
        modem.bindToService();
    }

    private void shutdownService() {
        // stopForeground(true) removes the notification before stopSelf; onDestroy then shuts down
        // the executors.
        stopForeground(true);
        stopSelf();
    }

    /**
     * A name counts as timestamped when the text after its last underscore parses as a long
     * greater than the millisecond time of the Calendar date set below. That text runs up to the
     * extension if a dot follows the underscore. For example, log_1700000000000.txt yields
     * 1700000000000 and is accepted; log.txt has no underscore and log_v2.txt fails parsing, so
     * both return false.
     */
    private boolean isTimestampedName(File file) {
        String fileName = file.getName();
        boolean timestamped = false;
        if (fileName.contains("_")) {
            String suffix = (fileName.lastIndexOf(".") > fileName.lastIndexOf("_")) ?
                    fileName.substring(fileName.lastIndexOf("_") + 1, fileName.lastIndexOf(".")) :
                    fileName.substring(fileName.lastIndexOf("_") + 1);
            try {
                long value = Long.parseLong(suffix);
                // Calendar.getInstance keeps the current time of day and time zone; set changes
                // only the year, the month index and the day.
                Calendar january1970 = Calendar.getInstance();
                january1970.set(1970, 1, 1);
                if (value > january1970.getTimeInMillis()) {
                    timestamped = true;
                }
            }catch (NumberFormatException e){}

        }

        return timestamped;
    }

    /**
     * Checks run in this order and stop at the first failure, so a rejected file produces exactly
     * one error broadcast with its status code. For example, an empty unreadable file is reported
     * as forbidden, not as empty.
     */
    private boolean validateFile(File file) {

        if (!file.canRead()) {
            String msg = String.format("Read access is not available to the requested file: %1$s. It can not be sent.", file.getName());
            resultSender.sendFileError(FesContract.HTTP_FORBIDDEN,msg, file);

            return false;
        }
        if (file.isDirectory()) {
            String msg = String.format("The submitted file is a directory: %1$s. It can not be sent.", file.getName());
            resultSender.sendFileError(FesContract.HTTP_NOT_ACCEPTABLE,msg, file);

            return false;
        }
        if (file.length() == 0) {
            String msg = String.format("The file %1$s is empty", file.getName());
            resultSender.sendFileError(FesContract.HTTP_UNPROCESSABLE, msg, file);

            return false;
        }
        // The limit is 10,000 bytes: a 10,000-byte file passes and a 10,001-byte file is rejected.
        if (file.length() > 10 * 1000) {
            String msg = String.format("The file size of %1$s is too large. The max file size is 10kb.", file.getName());
            resultSender.sendFileError(FesContract.HTTP_REQUEST_TOO_LARGE, msg, file);

            return false;
        }

        return true;
    }

    /**
     * A file with an outbox row whose row id is positive has already been queued, so
     * listOutgoingFiles skips it and each file is queued once while its row exists.
     */
    private boolean isRecorded(File file) {
        OutboxMessage outboxMessage = recordStore.getOutboxByFilePath(file.getAbsolutePath());
        return (outboxMessage != null && outboxMessage.getRowId() > 0);
    }

    private File renameWithTimestamp(@NonNull File file) {
        // The postfix is an underscore plus the current epoch milliseconds, placed into the name
        // by ZipFileUtils.insertBeforeExtension. The method returns null when renameTo fails, and
        // queueFile then skips the file for this scan.
        String postfix = "_" + (System.currentTimeMillis());
        String timeStampedFileName = ZipFileUtils.insertBeforeExtension(file.getName(), postfix);
        File timeStampedFile = new File(file.getParent(), timeStampedFileName);

        return file.renameTo(timeStampedFile) ? timeStampedFile : null;
    }

    private void queueFile(File file) {

        // Validation runs on the original name, so error broadcasts name the file as the client
        // dropped it.
        if (!validateFile(file)) return;
        //If file name does not have timestamp, rename by appending timestamp, and queue it under its new name
        if (!isTimestampedName(file) && (file = renameWithTimestamp(file)) == null) return;

        OutboxMessage record = new OutboxMessage();

        // The id from DialogUtils.incrementClientId is stored as cmid, so that onRequestUpdated
        // and updateRecordStatus can match modem reports back to this row.
        long cmid = DialogUtils.incrementClientId(getApplicationContext());
        String filePath = file.getAbsolutePath();
        record.setUuid(UUID.randomUUID().toString());
        record.setFilePath(filePath);
        record.setCmid(cmid);
        record.setStatus(0);

        // The row is inserted before sendFile, so it already exists when status for this cmid is
        // looked up.
        recordStore.insertOutboxRecord(record);

        short connFlag = 17989;
        FileInfo fileInfo = new FileInfo(connFlag, filePath, null);

        fileInfo.setRequestIds(connFlag);

        boolean success = modem.sendFile(cmid, fileInfo);
        if (success) {
            resultSender.sendOutboxUpdate(record);
        } else {

            Bundle bundle = new Bundle();
            bundle.putString("com.belvaren.thoriumxfes.extra.FILE_NAME", file.getAbsolutePath());
            bundle.putString("com.belvaren.thoriumxfes.extra.UUID", record.getUuid());

            String msg = "An error occurred when trying to queue the send file request. Please try again.";
            resultSender.sendError(FesContract.HTTP_INTERNAL_ERROR, msg, bundle);

            // Deleting the row on failure makes isRecorded false again, so the next scan lists the
            // renamed file and retries it without renaming it again.
            recordStore.deleteOutboxByUuid(record.getUuid());

        }
    }

    /**
     * Rebroadcasts every inbox file the repository reports as unsent; it runs on each scan and
     * when a path is selected.
     */
    private void resendFiles() {
        List<InboxFile> records = recordStore.getUnsentInbox();
        for (InboxFile inboxFile : records) {
            resultSender.sendInboxFile(inboxFile);
        }
    }

    @NonNull
    private List<File> listOutgoingFiles() {
        File outbox = new File(FesContract.OUTBOX_DIR);
        // listFiles returns null if the directory is missing or cannot be read, which leads to an
        // empty list.
        File[] files = outbox.listFiles();

        List<File> filteredFiles = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                if (isRecorded(file)) continue;
                filteredFiles.add(file);
            }
        }

        return filteredFiles;
    }

    /**
     * For each pending row with a positive cmid, copies the stored request state: offset becomes
     * the status and duration becomes the transmission date, as the getters are named. Rows with
     * no stored record are skipped. The database write and the outbox broadcast happen only when a
     * field changed.
     */
    private void updateRecordStatus() {

        List<OutboxMessage> records = recordStore.getPendingOutboxes();
        for (OutboxMessage record : records) {

            long cmid = record.getCmid();
            if (record.getCmid() > 0) {

                Context context = getApplicationContext();
                StatusRecord statusRecord = CmdbUtils.getRequestRecordByClient(context, cmid);
                if (statusRecord == null) continue;

                boolean updateDb = false;
                if (record.getStatus() != statusRecord.getOffset()) {
                    record.setStatus(statusRecord.getOffset());
                    updateDb = true;
                }
                if (record.getTransmissionDate() != statusRecord.getDuration()) {
                    record.setTransmissionDate(statusRecord.getDuration());
                    updateDb = true;
                }

                String errorMsg = statusRecord.getLabel();
                // A non-empty label that differs from the stored error text is appended. A label
                // that starts with "File does not exist: " also sends a not-found error naming the
                // row's file path.
                if (errorMsg != null && errorMsg.length() > 0 && !errorMsg.equals(record.getErrorMsg())) {
                    record.appendErrorMsg(errorMsg);

                    if (errorMsg.startsWith("File does not exist: ")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("com.belvaren.thoriumxfes.extra.FILE_NAME", record.getFilePath());

                        resultSender.sendError(FesContract.HTTP_NOT_FOUND, String.format("File not found: %1$s. It can not be sent.", record.getFilePath()), bundle);
                    }
                    updateDb = true;
                }

                if (updateDb) {
                    recordStore.updateOutboxStatus(record);
                    resultSender.sendOutboxUpdate(record);
                }
            }
        }
    }

    /**
     * synchronized keeps a scheduled scan and an on-demand START_SCAN scan from overlapping on
     * this service instance.
     */
    final synchronized void scanPendingFiles() {

        AppLogger.debug(TAG, "FES Scan started...");
        resultSender.broadcast(FesContract.BROADCAST_TYPE_SCAN_STARTED, null);

        // Statuses are refreshed before listing, and listing happens before any queuing, so files
        // queued in this pass are not also status-checked in it.
        updateRecordStatus();
        List<File> files = listOutgoingFiles();

        AppLogger.debug(TAG, "Pending outgoing files: " + files.size());

        ArrayList<String> fileNames = new ArrayList<>();
        for (File file : files) {
            // The path is collected before queueFile runs. The finished broadcast therefore lists
            // the original paths, including files that fail validation or get renamed.
            fileNames.add(file.getAbsolutePath());
            queueFile(file);
        }

        resendFiles();

        Bundle bundle = new Bundle();
        bundle.putStringArrayList("com.belvaren.thoriumxfes.extra.FILE_NAME", fileNames);

        resultSender.broadcast(FesContract.BROADCAST_TYPE_SCAN_FINISHED, bundle);
    }

    /**
     * Periodic file task: scans while a registered app is installed, otherwise stops the service.
     */
    final void runFileCheck() {
        // Returns once the executor has been shut down, so a run after onDestroy does not scan.
        if (fileExecutor.isShutdown()) {
            return;
        }
        if (hasRegisteredApp()) {
            scanPendingFiles();
        } else {
            AppLogger.debug(TAG, "No app registered. Shutting down...");
            // cancel(false) does not interrupt, so this running check finishes before the service
            // stops.
            if (iridiumTask != null) {
                iridiumTask.cancel(false);
            }
            if (fileTask != null) {
                fileTask.cancel(false);
            }
            shutdownService();
        }
    }

    final void checkIridiumStatus() {
        AppLogger.debug(TAG, "Iridium status check started...");
        if (status == null) {
            status = new PendingIridiumStatus();
        }
        // Broadcasts whatever parts have arrived since the last full save, then asks the modem for
        // new status.
        status.publishIfReady();
        if (modem != null) {
            modem.requestSendingStatus();
        } else {
            // With no client yet, this pass only creates one and starts binding it; status is
            // requested on the next check.
            initModem();
        }
    }

    private void createDirectories() {
        File inbox = new File(FesContract.INBOX_DIR);
        File outbox = new File(FesContract.OUTBOX_DIR);
        if (!inbox.exists()) inbox.mkdirs();
        if (!outbox.exists()) outbox.mkdirs();
    }

    private void handleRegisterIntent(@NonNull Intent intent) {
        String packageName = intent.getStringExtra("com.belvaren.thoriumxfes.extra.PACKAGE_NAME");
        if (packageName != null) {
            appRegistry.register(packageName);


            // Loops are rescheduled only when an executor is missing or shut down; a REGISTER that
            // arrives while both loops run leaves them unchanged.
            if (fileExecutor == null || iridiumExecutor == null || fileExecutor.isShutdown() || iridiumExecutor.isShutdown()) {
                AppLogger.debug(TAG, "Restarting recurring tasks...");
                restartTasks(true);
            }
        } else {
            AppLogger.error(TAG, "Extra com.belvaren.thoriumxfes.extra.PACKAGE_NAME is missing");
            // Status 400 is sent when the package extra is absent, and nothing is registered.
            resultSender.sendError(400, "Extra com.belvaren.thoriumxfes.extra.PACKAGE_NAME is missing");
        }
    }

    /**
     * Schedules each loop when its executor or future is missing, or when cancel is true and the
     * future was cancelled. onConnected passes false, so a reconnect does not add a second
     * schedule for loops that already exist. A shut-down executor is not replaced; only an error
     * is logged.
     */
    private void restartTasks(boolean cancel) {

        if (fileExecutor == null || fileTask == null || (cancel && fileTask.isCancelled())) {
            if (fileTask != null) {
                AppLogger.debug(TAG, "File operations cancelled: " + fileTask.isCancelled());
            }
            if (fileExecutor != null && fileExecutor.isShutdown()) {
                AppLogger.error(TAG, "The File executor is shutdown and cannot be restarted");
            } else {
                if (fileExecutor == null) {
                    fileExecutor = Executors.newSingleThreadScheduledExecutor();
                }
                // An initial delay of 0 runs the first check at once, then once every
                // FILE_CHECK_PERIOD_MINUTES.
                fileTask = fileExecutor.scheduleAtFixedRate(this::runFileCheck, 0, FILE_CHECK_PERIOD_MINUTES, TimeUnit.MINUTES);
            }
        }
        if (iridiumExecutor == null || iridiumTask == null || (cancel && iridiumTask.isCancelled())) {
            if (iridiumTask != null) {
                AppLogger.debug(TAG, "Iridium operations cancelled: " + iridiumTask.isCancelled());
            }
            if (iridiumExecutor != null && iridiumExecutor.isShutdown()) {
                AppLogger.error(TAG, "The Iridium executor is shutdown and cannot be restarted");
            } else {
                if (iridiumExecutor == null) {
                    iridiumExecutor = Executors.newSingleThreadScheduledExecutor();
                }
                iridiumTask = iridiumExecutor.scheduleAtFixedRate(this::checkIridiumStatus, 0, IRIDIUM_CHECK_PERIOD_MINUTES, TimeUnit.MINUTES);
            }
        }
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onThoriumError(int statusCode, String message) {

    }

    @Override
    public void onFormIdChanged(long fileDescriptor) {

    }

    @Override
    public void onItemSaved(long fileDescriptor, String serverPath) {

    }

    @Override
    public void onEmailReceived(EmailMessage email) {

    }

    @Override
    public void onChannelCounters(app.iridium.model.impl.ChannelCounters channelCounters) {

    }

    @Override
    public void onNetworkStateChanged(app.iridium.model.impl.NetworkStatus.NetworkState state) {

    }

    @Override
    public void onDeviceEvent(int status, BluetoothDevice device) {

    }

    @Override
    public void onMarlinWeatherReceived(int status) {

    }

    /**
     * Bit 0 of flag means inbound data and bit 1 means outbound data. For example, flag 3 sets
     * both and flag 2 sets only outbound. This marks the signal part ready and saves only if the
     * other two parts are ready as well.
     */
    @Override
    public void onProgress(int flag) {

        status.markSignalReady();
        status.setInboundData((flag & 1) > 0);
        status.setOutboundData((flag & 2) > 0);
        status.saveAndPublish();
    }

    @Override
    public void onThoriumStatusReport(int thoriumStatus, int rssi, int thoriumId, BluetoothDevice bluetoothDevice) {

        status.markLocationReady();
        // Reports 0 to 3 map to status 1 to 4, and any other value keeps the previous status.
        // Report 0 also asks the modem for weather and DTE status. This callback does not try to
        // save.
        switch (thoriumStatus) {
            case 0:
                status.setThoriumStatus(1);
                modem.requestMarlinWeather();
                modem.requestDteStatus();
                break;
            case 1:
                status.setThoriumStatus(2);
                break;
            case 2:
                status.setThoriumStatus(3);
                break;
            case 3:
                status.setThoriumStatus(4);
                break;
        }

        AppLogger.debug(TAG, "thoriumStatusReport: " + status.getThoriumStatus());
    }

    @Override
    public void onLocationUpdate(boolean gpsFixed, @Nullable String latitude, @Nullable String longitude, int heading, float speed, @Nullable Date time, int rssi, boolean systemDateCorrect) {

        try {
            // Without a fix, the status is set to 4 and the earlier coordinates stay. With a fix,
            // both strings must parse; otherwise markModemReady is skipped and the round cannot be
            // saved until a later update.
            if (!gpsFixed) {
                status.setThoriumStatus(4);
            } else {
                status.setLatitude(Double.parseDouble(latitude));
                status.setLongitude(Double.parseDouble(longitude));
            }
            status.markModemReady();
        } catch (NumberFormatException e) {
            AppLogger.error(TAG, "Lat/Lon cannot be parsed to a double: " + latitude + "," + longitude);
        }

        // RSSI is set and a save is attempted even when parsing failed.
        status.setRssi(rssi);
        status.saveAndPublish();
    }

    @Override
    public void onPathSelected(String sessionId) {
        resendFiles();
    }

    @Override
    public void onConnected() {
        // With false, only loops that do not yet exist are scheduled.
        restartTasks(false);
    }

    @Override
    public void onBundleEvent(int status, int thoriumId, Bundle data) {

    }

    @Override
    public void onRequestUpdated(long clientId, long cmid, int requestStatus, int statusCode, String message, int type) {

        // Updates for cmids with no outbox row are ignored. Status 1 stamps the transmission date
        // with the current time, and status 2 appends the message as an error. Any other status
        // only changes the status field before the save and broadcast.
        OutboxMessage record = recordStore.getOutboxByCmid(cmid);

        if (record == null) return;

        record.setStatus(requestStatus);

        switch (requestStatus) {
            case 1:
                record.setTransmissionDate(System.currentTimeMillis());
                break;
            case 2:
                record.appendErrorMsg(message);
                break;
        }

        recordStore.updateOutboxStatus(record);
        resultSender.sendOutboxUpdate(record);
    }

    /**
     * Collects one status round: the base fields plus three readiness flags, each set by one
     * callback (location from the status report, modem from the location update, signal from
     * progress). It uses the enclosing service's broadcaster and repository.
     */
    private class PendingIridiumStatus extends IridiumStatus {

        private boolean locationReady = false;
        private boolean modemReady = false;
        private boolean signalReady = false;

        @Override
        public void reset() {
            super.reset();
            locationReady = false;
            modemReady = false;
            signalReady = false;
        }

        /**
         * Sends a partial status when at least one part is ready, without storing it or clearing
         * the flags.
         */
        void publishIfReady() {

            if (getApplicationContext() == null) return;

            if (locationReady || modemReady || signalReady) {
                setTimestamp(System.currentTimeMillis());
                resultSender.sendIridiumStatus(this);
            }
        }

        /**
         * Only a complete round, with all three flags set, is timestamped, stored and broadcast,
         * and expired rows are pruned. reset then clears the fields and flags so the next round
         * starts empty. The method is synchronized on this status object, so only one caller at a
         * time can store and reset a round.
         */
        synchronized void saveAndPublish() {

            if (getApplicationContext() == null) return;

            if (locationReady && modemReady && signalReady) {
                setTimestamp(System.currentTimeMillis());
                recordStore.insertStatusRecord(this);
                recordStore.deleteExpiredStatus();
                resultSender.sendIridiumStatus(this);
                reset();
            }
        }

        void markLocationReady() {
            locationReady = true;
        }

        void markSignalReady() {
            signalReady = true;
        }

        void markModemReady() {
            modemReady = true;
        }
    }
}
