package fr.mellaren.thorium.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import app.iridium.model.BaseMessage;
import app.iridium.model.FormType;
import app.iridium.model.FullMessage;
import app.iridium.model.ModemType;
import app.iridium.model.NetworkType;
import app.iridium.model.impl.MailMessage2;

import cls.thoriumx.IridiumServiceAPI.MessageSendingState;

import com.belvaren.message.XneMessage;

import fr.mellaren.thorium.exception.ThoriumException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The beacon services over their serial line: each command line gets one checked reply, read
 * through TimedReader. A scripted beacon on the other end of a pipe answers in order.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconLineProtocolTest {

    private final List<String> received = new ArrayList<>();
    private TimedReader reader;

    /** Reply framed as the beacon frames it: payload, '*', four hex digits of the byte sum, CR. */
    private static byte[] reply(byte[] payload) {
        int sum = 0;
        for (byte b : payload) {
            sum += b & 0xFF;
        }
        String crc = String.format("*%04X\r", sum & 0xFFFF);
        byte[] line = new byte[payload.length + 6];
        System.arraycopy(payload, 0, line, 0, payload.length);
        System.arraycopy(crc.getBytes(), 0, line, payload.length, 6);
        return line;
    }

    /** Wires the service to a beacon that answers each line it receives with the next reply. */
    private void connect(BaseThoriumService service, final byte[]... replies) throws IOException {
        final PipedInputStream beaconIn = new PipedInputStream(8192);
        final PipedOutputStream beaconOut = new PipedOutputStream();
        PipedInputStream appIn = new PipedInputStream(beaconOut, 8192);
        service.outputStream = new PipedOutputStream(beaconIn);
        reader = new TimedReader(appIn, null, null);
        reader.start();
        Thread beacon = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (byte[] answer : replies) {
                        ByteArrayOutputStream line = new ByteArrayOutputStream();
                        for (int c = beaconIn.read(); c != '\r'; c = beaconIn.read()) {
                            line.write(c);
                        }
                        synchronized (received) {
                            received.add(line.toString("ISO-8859-1"));
                        }
                        beaconOut.write(answer);
                        beaconOut.flush();
                    }
                } catch (IOException ignored) {
                }
            }
        });
        beacon.setDaemon(true);
        beacon.start();
        service.readerThread = reader;
    }

    @After
    public void tearDown() {
        if (reader != null) {
            reader.interrupt();
        }
    }

    @Test
    public void tritonReadsItsIdStatusAndQueuedMail() throws Exception {
        MailMessage2 mail = new MailMessage2(ModemType.TRITON, NetworkType.IRIDIUM);
        mail.setHeader("shore@example.org");
        mail.setBody("Fish prices are up");
        byte[] raw = mail.getRawBytes();
        // The beacon puts the message id after the "#LLLL;1,0," header.
        byte[] frame = new byte[raw.length + 9];
        System.arraycopy(raw, 0, frame, 0, 10);
        System.arraycopy("0000002A,".getBytes(), 0, frame, 10, 9);
        System.arraycopy(raw, 10, frame, 19, raw.length - 10);

        TritonThoriumService triton = new TritonThoriumService();
        connect(triton,
                reply("TID,3,599999".getBytes()),
                reply(("#0090;5,0,10000001,100001,000000,000000,1000010A,000000,1,000000,0,"
                        + "00000000,000000,000000,000000,00000000,0,000000").getBytes()),
                reply(frame),
                reply("OK".getBytes()));

        assertEquals(599999, triton.getThoriumId());
        triton.initApi();
        assertTrue(triton.isReady());
        assertEquals(1, triton.getQueueSize());
        assertEquals(MessageSendingState.MSG_SENDING_STATUS_SENT_OK, triton.getSendingState(NetworkType.IRIDIUM));

        List<BaseMessage> mails = triton.listMessages(FormType.MAIL, NetworkType.IRIDIUM);
        assertEquals(1, mails.size());
        FullMessage received0 = (FullMessage) mails.get(0);
        assertEquals("shore@example.org", received0.getHeader());
        assertEquals("Fish prices are up", received0.getBody());
        assertEquals("TID?", received.get(0));
        assertEquals("STA?", received.get(1));
        assertEquals("RD,1,0", received.get(2));
        assertEquals("DEL,1,0", received.get(3));
    }

    @Test
    public void aSubjectOverTheLengthByteLeavesTheBodyInPlace() throws Exception {
        MailMessage2 mail = new MailMessage2(ModemType.THORIUMX, null);
        String subject = String.join("", Collections.nCopies(100, "\u0e1b"));   // 300 UTF-8 bytes
        mail.setRecipient(subject);
        mail.setBody("Fish prices are up");
        byte[] raw = mail.getRawBytes();

        MailMessage2 received = new MailMessage2(ModemType.THORIUMX, null);
        received.setPayload(Arrays.copyOfRange(raw, "#0000;1,".length(), raw.length));
        assertEquals(subject.substring(0, 85), received.getSubject());
        assertEquals("Fish prices are up", received.getBody());
    }

    @Test
    public void framesKeepAsciiDigitsUnderAnArabicLocale() throws Exception {
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            MailMessage2 mail = new MailMessage2(ModemType.TRITON, NetworkType.IRIDIUM);
            mail.setHeader("shore@example.org");
            mail.setBody("Fish prices are up");
            String frame = new String(mail.getRawBytes(), "ISO-8859-1");
            assertTrue(frame, frame.matches("(?s)#\\d{4};.*"));

            // A fishing event's signature: flag, UTC time of the fix, sequence, "XNE".
            XneMessage event = new XneMessage(42, (short) 0, (short) 1, false, (short) 1, false,
                    1700000000000L, false, "//SR//AD/XNE//FR/AB//x".getBytes());
            assertEquals("AB2023111422132042XNE", event.getSignature());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void leoTstTakesATritonAnswerForTheWrongBeaconType() throws Exception {
        LeoTstThoriumService leo = new LeoTstThoriumService();
        connect(leo, reply("TID,3,599999".getBytes()));

        assertEquals(-213, leo.getThoriumId());
        assertNull(leo.getNetworkState());
        try {
            leo.getChannelCounters();
            fail("A TST has no data counters");
        } catch (ThoriumException expected) {
        }
    }

    @Test
    public void aReplyWithABadChecksumIsNotTaken() throws Exception {
        TritonThoriumService triton = new TritonThoriumService();
        byte[] bad = reply("OK".getBytes());
        bad[bad.length - 2] = 'F';
        connect(triton, bad);
        reader.setTimeout(300);
        try {
            triton.sendSecurityCode("1234");
            fail("The reply fails its checksum");
        } catch (ThoriumException expected) {
        }
        assertEquals("SEC,1234", received.get(0));
    }

    @Test
    public void aLineClosedByTheBeaconGivesNoByte() throws Exception {
        PipedOutputStream beaconOut = new PipedOutputStream();
        reader = new TimedReader(new PipedInputStream(beaconOut), null, null);
        reader.setTimeout(300);
        beaconOut.close();
        reader.start();
        try {
            int c = reader.readByte();
            fail("The end of the line was read as byte " + c);
        } catch (TimedInputStreamException expected) {
        }
    }
}
