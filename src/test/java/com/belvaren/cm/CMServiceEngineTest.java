package com.belvaren.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import app.iridium.model.ConnectionMode;
import app.iridium.model.ModemType;
import app.iridium.model.impl.ChannelCounters;
import app.iridium.model.impl.NetworkStatus;

import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;
import cls.thoriumx.IridiumServiceAPI.MessageSendingState;

import com.belvaren.TestHost;
import com.belvaren.alert.db.AlertDb;
import com.belvaren.cm.service.CMService;
import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.alert.db.SubmissionDao;
import com.belvaren.cmdb.MarlinContract.Email;
import com.belvaren.cmdb.MarlinContract.Request;
import com.belvaren.cmdb.MarlinContract.Transfer;
import com.belvaren.contact.model.Alert;
import com.belvaren.contact.model.Submission;
import com.belvaren.db.contract.EmailContract.EmailEntry;
import com.belvaren.fes.FesService;
import com.belvaren.fes.db.FesContract;
import com.belvaren.message.ChannelStatusMessage;
import com.belvaren.payload.EmailMessage;
import com.belvaren.ui.EmailActivity;
import com.belvaren.ui.EmailComposeActivity;
import com.belvaren.ui.ThoriumXSynchronizationSettingsActivity;
import com.belvaren.util.BeaconPreferences;
import com.belvaren_marlin.R;

import fr.mellaren.thorium.services.impl.MockThoriumService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

import thorium.message.RawMessage;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The message engine as the app uses it: CMService started with its mock beacon hook, clients
 * bound and registered the way the screens do it, requests sent with their message codes and the
 * answers read from the client listeners, the beacon and the providers.
 */
@RunWith(RobolectricTestRunner.class)
public class CMServiceEngineTest {

    /** What the engine tells a client, through the three listeners HomeActivity implements. */
    static class Listener implements ServiceCallbacks.ConnectionListener, ServiceCallbacks.TransferListener,
            ServiceCallbacks.IridiumListener {
        /** clientId, cmId, status of each request update. */
        final BlockingQueue<long[]> requests = new LinkedBlockingQueue<>();
        final BlockingQueue<Integer> connection = new LinkedBlockingQueue<>();
        final BlockingQueue<BluetoothDevice> devices = new LinkedBlockingQueue<>();
        final BlockingQueue<Integer> transfers = new LinkedBlockingQueue<>();
        final BlockingQueue<Object> mailboxChecks = new LinkedBlockingQueue<>();

        @Override public void onConnected() { }
        @Override public void onDisconnected() { }
        @Override public void onThoriumStatusReport(int status, int rssi, int thoriumId, BluetoothDevice device) { }
        @Override public void onBundleEvent(int status, int thoriumId, Bundle data) { connection.add(status); }
        @Override public void onDeviceEvent(int event, BluetoothDevice device) { devices.add(device); }
        @Override public void onThoriumError(int code, String message) { }
        @Override public void onRequestUpdated(long clientId, long cmId, int status, int code, String message, int type) {
            requests.add(new long[]{clientId, cmId, status});
        }
        @Override public void onChannelCounters(ChannelCounters counters) { }
        @Override public void onNetworkStateChanged(NetworkStatus.NetworkState networkState) { }
        @Override public void onLocationUpdate(boolean dataAvail, String lat, String lon, int heading, float speed,
                                               Date date, int fix, boolean regulatoryTransition) { }
        @Override public void onFormIdChanged(long recommendationId) { }
        @Override public void onItemSaved(long weatherId, String forecast) { }
        @Override public void onEmailReceived(EmailMessage emailMessage) { }
        @Override public void onPathSelected(String fileName) { }
        @Override public void onMarlinWeatherReceived(int status) { }
        @Override public void onProgress(int sendingOrDownloading) { transfers.add(sendingOrDownloading); }
        @Override public void onMailboxCheckStatus(IrdSvcReturnCode status) { mailboxChecks.add(String.valueOf(status)); }
        @Override public void onRepeatedPdrSettings(boolean enabled, int frequency) { }
        @Override public void onThoriumXRealValues(boolean boundToService, int rssi, long runningTime, boolean modemOn,
                                                   long lastGpsTime) { }
        @Override public void onRepeatedPdrStatus(IrdSvcReturnCode status) { }
        @Override public void onThoriumXCompatibility(boolean compatible, int serviceVersion) { }
    }

    private Application context;
    private MockThoriumService beacon;
    private ServiceController<CMService> service;
    private final List<CmServiceClient> clients = new ArrayList<>();
    private Thread.UncaughtExceptionHandler previousHandler;

    @Before
    public void startEngine() {
        // CMService installs its crash handler process-wide on every start command.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        context = RuntimeEnvironment.getApplication();
        beacon = new MockThoriumService(context, 599999);
        service = TestHost.startCmService(beacon);
    }

    @After
    public void stopEngine() {
        for (CmServiceClient client : clients) {
            client.disconnect();
            client.cleanup();
        }
        TestHost.stopCmService(service);
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    /** Creates and binds a client as the screens do, and waits until it is registered. */
    private CmServiceClient bind(int clientType, Object listener) throws InterruptedException {
        CmServiceClient client = new CmServiceClient(context, clientType, listener);
        clients.add(client);
        assertTrue(client.bindToService());
        for (int i = 0; i < 50 && !client.isConnected(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(client.isConnected());
        return client;
    }

    /** Lets CMService's 30 s beacon poll come round until the engine has done what is awaited. */
    private static void pollUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 40 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            Thread.sleep(250);
        }
        assertTrue(done.call());
    }

    /** Every frame the beacon was handed, as text. */
    private String sentText() {
        StringBuilder text = new StringBuilder();
        for (RawMessage frame : new ArrayList<>(beacon.getSentMessages())) {
            text.append(new String(frame.getPayload(), StandardCharsets.UTF_8)).append('\n');
        }
        return text.toString();
    }

    private long requestColumn(long cmId, String column) {
        try (Cursor c = context.getContentResolver().query(Request.withId(cmId), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(c.getColumnIndex(column));
        }
    }

    @Test
    public void queuedEmailGoesOutThroughTheBeaconAndIsReportedSent() throws Exception {
        // The engine stamps an email with the beacon's position time before sending it.
        TestHost.positionFix(beacon);
        Listener compose = new Listener();
        CmServiceClient composeClient = bind(0, compose);   // as EmailComposeFragment
        Listener mailbox = new Listener();
        bind(1, mailbox);                                   // as EmailActivity
        ArrayList<String> to = new ArrayList<>();
        to.add("office@example.org");

        assertTrue(composeClient.sendEmail(7L, new EmailMessage(to, null, "skipper@example.org", "Catch report",
                "40 kg of tuna", ConnectionMode.SATELLITE)));
        long[] queued = compose.requests.poll(10, TimeUnit.SECONDS);
        assertNotNull(queued);
        assertEquals(7L, queued[0]);
        assertEquals(0L, queued[2]);

        pollUntil(() -> !beacon.getSentMessages().isEmpty());
        RawMessage frame = beacon.getSentMessages().get(0);
        String text = new String(frame.getPayload(), StandardCharsets.UTF_8);
        assertEquals(1, frame.getType());
        assertTrue(text, text.contains("skipper@example.org") && text.contains("office@example.org")
                && text.contains("Catch report") && text.contains("40 kg of tuna"));

        beacon.setSendingState(MessageSendingState.MSG_SENDING_STATUS_SENT_OK);
        pollUntil(() -> !mailbox.requests.isEmpty());
        long[] sent = mailbox.requests.poll();
        assertEquals(7L, sent[0]);
        assertEquals(queued[1], sent[1]);
        assertEquals(1L, sent[2]);
        try (Cursor c = context.getContentResolver().query(Request.withId(queued[1]), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(c.getColumnIndex(Request.STATUS)));
            assertTrue(c.getLong(c.getColumnIndex(Request.END_DATE)) > 0);
        }
    }

    @Test
    public void incomingEmailIsInTheInboxAfterAPoll() throws Exception {
        ActivityController<EmailActivity> screen = Robolectric.buildActivity(EmailActivity.class).setup();
        TestHost.queueShoreEmail(beacon, "shore@example.org", "skipper@example.org", "Weather ahead", "Gale warning for tomorrow");

        pollUntil(() -> TestHost.inboxCount("Weather ahead") == 1);
        try (Cursor c = context.getContentResolver().query(EmailEntry.CONTENT_URI, null,
                EmailEntry.COLUMN_SUBJECT + " = ?", new String[]{"Weather ahead"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("shore@example.org", c.getString(c.getColumnIndex(EmailEntry.COLUMN_FROM)));
            assertEquals("skipper@example.org", c.getString(c.getColumnIndex(EmailEntry.COLUMN_TO)));
            assertEquals("Gale warning for tomorrow", c.getString(c.getColumnIndex(EmailEntry.COLUMN_BODY)));
            assertEquals(0, c.getInt(c.getColumnIndex(EmailEntry.COLUMN_STATUS)));
        }
        assertTrue(beacon.getIncomingMessages().isEmpty());
        screen.pause().stop().destroy();
    }

    @Test
    public void connectIsAnsweredWithEachStepOfTheAttempt() throws Exception {
        Listener home = new Listener();
        CmServiceClient client = bind(16, home);              // as HomeActivity
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");

        assertTrue(client.connectToDevice(device));
        // 6: connecting; the Bluetooth link then comes up and 8 says the terminal id is being read.
        assertEquals(Integer.valueOf(6), home.connection.poll(10, TimeUnit.SECONDS));
        assertSame(device, home.devices.poll(10, TimeUnit.SECONDS));
        assertEquals(Integer.valueOf(8), home.connection.poll(10, TimeUnit.SECONDS));
        // No beacon answers on the shadow link: three reads of the id (6 each), then 9, retry later.
        for (int attempt = 1; attempt <= 3; attempt++) {
            assertEquals(Integer.valueOf(6), home.connection.poll(10, TimeUnit.SECONDS));
        }
        assertEquals(Integer.valueOf(9), home.connection.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void mailboxCheckIsAnsweredOnceToTheHomeClient() throws Exception {
        Listener home = new Listener();
        CmServiceClient client = bind(16, home);              // as HomeActivity
        // Only the ThoriumX (iX) phones check their mailbox.
        ShadowBuild.setModel("iX10");

        assertTrue(client.requestDiagnostics());
        // The mock beacon gives no mailbox result of its own.
        assertEquals("null", home.mailboxChecks.poll(10, TimeUnit.SECONDS));
        assertNull(home.mailboxChecks.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void statusQueryIsAnsweredWithTheTransferState() throws Exception {
        Listener home = new Listener();
        CmServiceClient client = bind(16, home);              // as HomeActivity

        assertTrue(client.requestDteStatus());
        // Neither sending (bit 1) nor downloading (bit 0): the beacon holds nothing.
        assertEquals(Integer.valueOf(0), home.transfers.poll(10, TimeUnit.SECONDS));
    }

    /**
     * Sends a form file named from the prefix as the forms screen does, then stores it as processed
     * earlier, with the processed text or file and, where given, its e-mail recipient and subject.
     */
    private void sendProcessedForm(String prefix, String processed, String email, String subject) throws Exception {
        Listener forms = new Listener();
        CmServiceClient client = bind(0, forms);
        File form = File.createTempFile(prefix, ".xml", context.getFilesDir());
        assertTrue(client.sendForm(9L, form.getPath(), null, false, 0, 1.0, "599999", "skipper@example.org"));
        long[] queued = forms.requests.poll(10, TimeUnit.SECONDS);
        CmdbUtils.setFormProcessed(context, requestColumn(queued[1], Request.REF_ID), processed, email, subject, null);
    }

    @Test
    public void formSentAsEmailCarriesItsAnswersAndAddress() throws Exception {
        TestHost.positionFix(beacon);
        // As a form processed earlier, kept with its e-mail recipient for the retry.
        sendProcessedForm("catch", "Catch: 40 kg tuna", "office@example.org", "Catch report");

        pollUntil(() -> sentText().contains("Catch: 40 kg tuna"));
        assertTrue(sentText().contains("office@example.org"));
    }

    @Test
    public void oversizeFormBeforeAnyPositionIsReportedByEmail() throws Exception {
        // The first form sent, before the beacon has given any position, is over the 2 kB a message takes.
        char[] answers = new char[2100];
        Arrays.fill(answers, 'x');
        SubmissionDao.insertSubmission(context, new Submission(1L, "Catch report", 9L));
        sendProcessedForm("catch", new String(answers), "office@example.org", "Catch report");

        pollUntil(() -> {
            try (Cursor c = context.getContentResolver().query(Email.CONTENT_URI, null, Email.SUBJECT + " = ?",
                    new String[]{"Error sending Eform "}, null)) {
                return c.moveToFirst() && c.getString(c.getColumnIndex(Email.BODY)).contains("Catch report");
            }
        });
    }

    @Test
    public void binaryFormOfThreePacketsGoesOutWhole() throws Exception {
        TestHost.positionFix(beacon);
        // An ERS report whose random bytes zip no smaller, so it goes raw: 1963 bytes, then 1994, then the last 143.
        byte[] output = new byte[1963 + 1994 + 143];
        new Random(1).nextBytes(output);
        byte[] head = "//SR//AD/XNE//FR/ABC//".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(head, 0, output, 0, head.length);
        File processed = File.createTempFile("PROCESSED_FORM", ".txt", context.getFilesDir());
        Files.write(processed.toPath(), output);
        sendProcessedForm("Liberia", processed.getPath(), null, null);

        // The beacon reports each packet sent, and the engine goes on with the next.
        pollUntil(() -> !beacon.getSentMessages().isEmpty());
        pollUntil(() -> {
            beacon.setSendingState(MessageSendingState.MSG_SENDING_STATUS_SENT_OK);
            return beacon.getSentMessages().size() >= 3;
        });
        List<RawMessage> frames = beacon.getSentMessages();
        assertTrue(endsWith(frames.get(1).getPayload(), Arrays.copyOfRange(output, 1963, 3957)));
        assertTrue(endsWith(frames.get(2).getPayload(), Arrays.copyOfRange(output, 3957, output.length)));

        // No acknowledgement within 30 minutes of the last packet (block status 5): the block goes out again.
        pollUntil(() -> {
            try (Cursor c = context.getContentResolver().query(Transfer.CONTENT_URI, null,
                    Transfer.CURRENT_BLOCK_STATUS + " = 5", null, null)) {
                return c.getCount() == 1;
            }
        });
        // The timeout is posted just after the status is stored, so each round lets 30 minutes pass.
        pollUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
            return beacon.getSentMessages().size() >= 4;
        });
        assertTrue(endsWith(beacon.getSentMessages().get(3).getPayload(), Arrays.copyOfRange(output, 0, 1963)));
    }

    private static boolean endsWith(byte[] frame, byte[] data) {
        return frame.length >= data.length
                && Arrays.equals(Arrays.copyOfRange(frame, frame.length - data.length, frame.length), data);
    }

    /** Queues on the beacon the shore's acknowledgement (free form 6 on channel = the client id), framed as the beacon frames it. */
    private void queueShoreAck(short clientId) {
        byte[] ack = new ChannelStatusMessage(1, clientId).getBytes();
        byte[] frame = new byte[10 + ack.length];
        System.arraycopy("#0000;3,1,".getBytes(StandardCharsets.UTF_8), 0, frame, 0, 10);
        System.arraycopy(ack, 0, frame, 10, ack.length);
        beacon.queueMessage(new RawMessage(3, frame));
    }

    @Test
    public void startAlertAfterAnEarlierRequestGoesOutAndItsAckCompletesIt() throws Exception {
        BeaconPreferences.setBeaconType(context, ModemType.TRITON);
        TestHost.positionFix(beacon);
        beacon.setSendingState(MessageSendingState.MSG_SENDING_STATUS_SENT_OK);
        Listener home = new Listener();
        CmServiceClient client = bind(16, home);
        ArrayList<String> to = new ArrayList<>();
        to.add("office@example.org");
        assertTrue(client.sendEmail(7L, new EmailMessage(to, null, "skipper@example.org", "Hello", "first",
                ConnectionMode.SATELLITE)));
        // A start alert as the alert screen stores and sends it.
        Alert alert = new Alert(0, "Man overboard", "", "office@example.org", "", "43.25", "-1.5", 0, 1);
        alert.setClientId(8L);
        AlertDb.setAlertClientId(context, Long.parseLong(AlertDb.insertAlert(context, alert).getLastPathSegment()), 8L);
        assertTrue(client.sendAlert(alert));

        pollUntil(() -> sentText().contains("Man overboard"));
        // The frame carries the whole alert after "#LLLL;3,N,": its type 9, then its client id after the timestamp.
        byte[] alertFrame = beacon.getSentMessages().stream().map(RawMessage::getPayload)
                .filter(bytes -> new String(bytes, StandardCharsets.UTF_8).contains("Man overboard")).findFirst().get();
        assertEquals(9, alertFrame[10]);
        assertEquals(8, ByteBuffer.wrap(alertFrame).order(ByteOrder.LITTLE_ENDIAN).getShort(18));
        // The shore acknowledges the alert.
        queueShoreAck((short) 8);
        pollUntil(() -> {
            try (Cursor c = context.getContentResolver().query(Request.CONTENT_URI, null,
                    Request.CLIENT_ID + " = 8 AND " + Request.STATUS + " = 1", null, null)) {
                return c.getCount() == 1;
            }
        });
        home.transfers.clear();
        assertTrue(client.requestDteStatus());
        assertNotNull(home.transfers.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void ackOfAPartlySentAlertCancelsItsRequest() throws Exception {
        BeaconPreferences.setBeaconType(context, ModemType.TRITON);
        TestHost.positionFix(beacon);
        Listener home = new Listener();
        CmServiceClient client = bind(16, home);
        // An alert whose text takes two packets; the beacon reports neither sent.
        char[] type = new char[1600];
        Arrays.fill(type, 'x');
        Alert alert = new Alert(0, new String(type), "", "office@example.org", "", "43.25", "-1.5", 0, 1);
        alert.setClientId(8L);
        AlertDb.setAlertClientId(context, Long.parseLong(AlertDb.insertAlert(context, alert).getLastPathSegment()), 8L);
        assertTrue(client.sendAlert(alert));
        pollUntil(() -> !beacon.getSentMessages().isEmpty());

        // The shore acknowledges the alert.
        queueShoreAck((short) 8);
        pollUntil(() -> {
            try (Cursor c = context.getContentResolver().query(Request.CONTENT_URI, null,
                    Request.CLIENT_ID + " = 8 AND " + Request.END_DATE + " > 0", null, null)) {
                return c.getCount() == 1;
            }
        });
    }

    @Test
    public void fesQueuesAFileWithoutATimestampUnderItsNewName() throws Exception {
        ServiceController<FesService> fes = Robolectric.buildService(FesService.class).create();
        for (int i = 0; i < 50 && !fes.get().getModem().isConnected(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // A client app drops a file without a timestamp where FES scans, and asks for a scan.
        Files.write(new File(FesContract.OUTBOX_DIR, "catch.txt").toPath(), "40 kg tuna".getBytes(StandardCharsets.UTF_8));
        fes.get().setExecutor(Runnable::run);
        fes.withIntent(new Intent("com.belvaren.thoriumxfes.action.START_SCAN")).startCommand(0, 1);

        Intent queued = null;
        for (Intent sent : shadowOf(context).getBroadcastIntents()) {
            assertNotEquals("com.belvaren.thoriumxfes.action.ERROR", sent.getAction());
            queued = "com.belvaren.thoriumxfes.action.STATUS_CHANGED".equals(sent.getAction()) ? sent : queued;
        }
        assertTrue(new File(queued.getStringExtra("com.belvaren.thoriumxfes.extra.FILE_NAME")).exists());
        fes.destroy();
    }

    @Test
    public void synchronizationSettingsShowTheBeaconStatusOnceConnected() throws Exception {
        ActivityController<ThoriumXSynchronizationSettingsActivity> screen =
                Robolectric.buildActivity(ThoriumXSynchronizationSettingsActivity.class).setup();
        TextView thoriumId = screen.get().findViewById(R.id.related_info_thorium_id);
        for (int i = 0; i < 50 && thoriumId.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(thoriumId.getText().length() > 0);
        screen.pause().stop().destroy();
    }

    @Test
    public void composeOnATritonBeaconOffersTheChannelPicker() throws Exception {
        BeaconPreferences.setBeaconType(context, ModemType.TRITON);
        beacon.setNetworkState(NetworkStatus.NetworkState.NETWORK_AVAILABLE);
        // As the mailbox's "new" item opens it.
        ActivityController<EmailComposeActivity> screen = Robolectric.buildActivity(EmailComposeActivity.class,
                new Intent("INTENT_ACTION_EMAIL_COMPOSE_NEW", null, context, EmailComposeActivity.class)).setup();
        ((TextView) screen.get().findViewById(R.id.edttxt_email_compose_to)).setText("office@example.org");
        androidx.fragment.app.Fragment compose = screen.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_email_composeOrRead);
        for (int i = 0; i < 50 && compose.getChildFragmentManager().findFragmentByTag("CHOOSE_CHANNEL_TAG") == null; i++) {
            shadowOf(screen.get()).clickMenuItem(R.id.menuItem_compose_send);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertNotNull(compose.getChildFragmentManager().findFragmentByTag("CHOOSE_CHANNEL_TAG"));
    }
}
