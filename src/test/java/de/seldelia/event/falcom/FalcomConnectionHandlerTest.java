/*
 * Drives the receiver end to end over loopback. It writes a temporary properties file of units,
 * data sync tasks, user keys and a blocked IMEI, and points system property falcom.data at it.
 * Then it starts FalcomServer.main on a free port in a daemon thread. Each test connects as a
 * device, writes raw bytes, checks the exact bytes answered, and inspects what
 * ApplicationServerStub recorded in EVENTS and STATUS. All tests share one receiver and one data
 * file.
 */
package de.seldelia.event.falcom;

import static org.junit.Assert.assertEquals;

import de.seldelia.event.util.raw.tcp.EventInterface;
import de.seldelia.stubs.ApplicationServerStub;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Collectors;

import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Talks to the receiver as devices do, over loopback, with the receiver started by {@link FalcomServer#main}.
 */
public class FalcomConnectionHandlerTest {

    private static int port;
    private static Path data;

    @BeforeClass
    public static void start() throws Exception {
        data = Files.createTempFile("falcom-data", ".properties");
        // IMEIs ending 0001, 0002, 0003 and 0005 map to units 1, 2, 3 and 5. Task 10 has two cnf
        // entries for unit 1, task 20 has one for unit 2, unit 3's users hold keys AA11 and BB22,
        // and the IMEI ending 0009 is blocked.
        Files.writeString(data, "unit.351234567890001=1\ntask.10.unit=1\ntask.10.cnf.A.B=1\ntask.10.cnf.C.D=2\n"
                + "unit.351234567890002=2\ntask.20.unit=2\ntask.20.cnf.E.F=3\n"
                + "unit.351234567890003=3\nkeys.3=AA11,BB22\nunit.351234567890005=5\nblocked=351234567890009\n");
        System.setProperty("falcom.data", data.toString());
        // Port 0 lets the system pick a free port; the socket is closed again so the receiver can
        // bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Thread server = new Thread(() -> {
            try {
                FalcomServer.main(new String[] { String.valueOf(port) });
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        // As a daemon, the endless accept loop does not keep the JVM alive after the tests end.
        server.setDaemon(true);
        server.start();
    }

    private static Socket connect() throws Exception {
        // The server thread may not be listening yet, so this makes 51 attempts 100 ms apart
        // (about 5 s) and rethrows the last failure.
        for (int attempt = 0;; attempt++) {
            try {
                Socket socket = new Socket("127.0.0.1", port);
                // A 5 s read timeout turns a missing answer into a failed test instead of a hang.
                socket.setSoTimeout(5000);
                return socket;
            } catch (IOException ex) {
                if (attempt == 50) {
                    throw ex;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Sends text and asserts that the receiver answers with exactly the expected text next. */
    private static void exchange(Socket device, String send, String expected) throws IOException {
        device.getOutputStream().write(send.getBytes());
        // readNBytes blocks for exactly the expected number of bytes, so a short answer times out,
        // and any extra bytes would show up in the next exchange.
        assertEquals(expected, new String(device.getInputStream().readNBytes(expected.length())));
    }

    /**
     * Renders each recorded event of that IMEI as its data and unit ids, e.g. "hello [5]".
     */
    private static List<String> eventsOf(String imei) {
        return ApplicationServerStub.EVENTS.stream().filter(event -> imei.equals(event.get("efm.identification")))
                .map(event -> event.get("data") + " " + event.get("efm.unitIds")).collect(Collectors.toList());
    }

    @Test
    public void eventsAreAckedAndReachTheBackEndWithTheUnitIds() throws Exception {
        try (Socket device = connect()) {
            // Of everything written after the identification, only the msgCode 5 event reaches the
            // back end, carrying unit id 5, and the expected answer is a single A.
            exchange(device, "351234567890005 1,9,part>$SYS.X ok><BT.Data x>y>\r\n$1,5,hello>", "A");
            assertEquals(List.of("hello [5]"), eventsOf("351234567890005"));
        }
    }

    @Test
    public void aCorruptHeaderIsAckedAndReadAgainTenTimesAtMostAndNoHeaderEndsTheConnection() throws Exception {
        try (Socket device = connect()) {
            exchange(device, "junk x>", "A");
            // After an acked junk header, a valid identification on the same connection is still
            // accepted.
            exchange(device, "351234567890007 1,5,after>", "A");
        }
        try (Socket device = connect()) {
            exchange(device, "junk x>", "A");
            // Ten more words with no identification in them make the receiver give up, so read
            // sees the end of the stream (-1).
            device.getOutputStream().write("a b c d e f g h i j ".getBytes());
            assertEquals(-1, device.getInputStream().read());
        }
        try (Socket device = connect()) {
            // Closing the device's output with nothing sent also ends the connection from the
            // receiver's side.
            device.shutdownOutput();
            assertEquals(-1, device.getInputStream().read());
        }
    }

    @Test
    public void aBlockedDeviceIsDisconnected() throws Exception {
        try (Socket device = connect()) {
            // The blocked IMEI is cut off before any event of it is recorded.
            device.getOutputStream().write("351234567890009 1,5,x>".getBytes());
            assertEquals(-1, device.getInputStream().read());
            assertEquals(List.of(), eventsOf("351234567890009"));
        }
    }

    @Test
    public void aDataSyncTaskIsSentAsCnfSetCommandsOneAfterEachAnswer() throws Exception {
        try (Socket device = connect()) {
            // The first event's ack A is followed at once by the first CNF.Set. Entries go out in
            // key order, so A.B comes before C.D.
            exchange(device, "351234567890001 1,5,e>", "A$PFAL,CNF.Set,A.B=1\r\n");
            exchange(device, "$CNF.Set OK>", "$PFAL,CNF.Set,C.D=2\r\n");
            // After the last OK no command follows, and the two later events only get their acks.
            exchange(device, "$CNF.Set OK>1,5,f>1,5,g>", "AA");
        }
        assertEquals("finished", ApplicationServerStub.STATUS.get("10"));
    }

    @Test
    public void aDataSyncTaskEndsWithAnErrorWhenTheDeviceAnswersError() throws Exception {
        try (Socket device = connect()) {
            exchange(device, "351234567890002 1,5,e>", "A$PFAL,CNF.Set,E.F=3\r\n");
            // An ERROR answer marks both task 20 and its entry E.F (key "20/E.F") as error, and no
            // further command is sent.
            exchange(device, "$CNF.Set ERROR>1,5,f>1,5,g>", "AA");
        }
        assertEquals("error", ApplicationServerStub.STATUS.get("20"));
        assertEquals("error", ApplicationServerStub.STATUS.get("20/E.F"));
    }

    @Test
    public void theWhitelistFollowsTheKeysOfTheUnitsUsers() throws Exception {
        try (Socket device = connect()) {
            exchange(device, "351234567890003 1,5,e>", "A$PFAL,SYS.WhiteList.Set,AA11\r\n");
            exchange(device, "$SYS.WhiteList.Set OK>", "$PFAL,SYS.WhiteList.Set,BB22\r\n");
            exchange(device, "$SYS.WhiteList.Set OK>1,5,f>1,5,g>", "AA");
        }
        // The second run sees user keys BB22 and CC33 against the cache AA11, BB22 left by the
        // first run. So it sets CC33 first, then clears AA11, and leaves BB22 alone.
        Files.writeString(data, "keys.3=BB22,CC33\n", StandardOpenOption.APPEND);
        try (Socket device = connect()) {
            exchange(device, "351234567890003 1,5,e>", "A$PFAL,SYS.WhiteList.Set,CC33\r\n");
            exchange(device, "$SYS.WhiteList.Set OK>", "$PFAL,SYS.WhiteList.Clear,AA11\r\n");
            exchange(device, "$SYS.WhiteList.Clear OK>1,5,f>1,5,g>", "AA");
        }
    }

    @Test
    public void aCommandQueuedOverJmxIsSentAfterTheNextEventOnce() throws Exception {
        try (Socket device = connect()) {
            // The command is queued over JMX before the device identifies. It is sent once, after
            // the ack of the next event, and not again after the following ones.
            ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName(EventInterface.OBJECT_NAME), "sendMessage",
                    new Object[] { "351234567890006", "$PFAL,SYS.Device.Reset" }, new String[] { "java.lang.String", "java.lang.String" });
            exchange(device, "351234567890006 1,5,e>", "A$PFAL,SYS.Device.Reset\r\n");
            exchange(device, "$SYS.Device.Reset OK>1,5,f>1,5,g>", "AA");
        }
    }
}
