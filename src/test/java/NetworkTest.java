/*
 * Runs HttpConnectionTask connections against a local TrackingServer started once on a free port,
 * with a spec file holding one periodic spec, P1. Each test queues HttpExchange requests on a
 * connection; their listeners append to the per-instance answers vector, and answer(i) polls for
 * the i-th, so answers are read in the order sent. What the server did is counted from the lines
 * Phone captured from System.out.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** HttpConnectionTask against the tracking server stand-in, as the controller opens it. */
public class NetworkTest {
    private static final int PORT = Phone.freePort();
    private static final String URL = "http://127.0.0.1:" + PORT + "/GAServer/servlet/GANotificationSbpServlet";
    private static File specs;
    private static TrackingServer server;

    @BeforeClass
    public static void phoneAndServer() throws Exception {
        Phone.startAccepted();
        specs = File.createTempFile("specs", ".txt");
        Files.write(specs.toPath(), Arrays.asList("periodic P1 interval=60"));
        server = new TrackingServer(PORT, specs);
    }

    private final Vector answers = new Vector();

    private void queue(NetworkConnection connection, byte[] request) {
        queue(connection, URL, 0, request);
    }

    /**
     * Each exchange buffers its response and needs a session, so the connection logs in before
     * sending; the short queue passes a watchdog of 0.
     */
    private void queue(NetworkConnection connection, String url, long watchdog, byte[] request) {
        HttpExchange exchange = new HttpExchange();
        exchange.url = url;
        exchange.watchdogDelay = watchdog;
        exchange.requestBody = request;
        exchange.bufferResponse = true;
        exchange.needsSession = true;
        exchange.listener = answer -> answers.addElement(answer);
        connection.receive(exchange);
    }

    /**
     * Waits up to 10 s for at least index + 1 answers.
     */
    private HttpExchange answer(int index) throws Exception {
        Phone.waitFor(() -> answers.size() > index, 10000);
        return (HttpExchange) answers.elementAt(index);
    }

    @Test
    public void logsInOnceFallingBackAVersionAndAnswersInOrder() throws Exception {
        // The requests are encoded at version 2. The server refuses a version 2 login, so the
        // connection falls back to 1 and logs in once for all four exchanges, leaving
        // currentVersion at 1.
        NetworkConnection connection = new HttpConnectionTask().createInstance(11, URL, "111");
        byte[] fetch = AlertCodec.encodeFetchAlertSpecsRequest((byte) 0, 2);
        queue(connection, AlertCodec.encodeSyncTimeRequest(2));
        queue(connection, fetch);
        // This is a bare header with message type 99 and no body; the server's 400 for it reaches
        // the listener as 406.
        queue(connection, new byte[] {1, 2, 99, 0});
        queue(connection, AlertCodec.encodeSyncTimeRequest(2));
        assertTrue(AlertCodec.decodeSyncTimeResponse(answer(0).responseBody) > 0);
        // The fetch answer is decoded at version 1, the version the login settled on.
        assertEquals("P1", ((SpecRecord) AlertCodec.decodeFetchAlertSpecResponse(answer(1).responseBody, 1).elementAt(0)).id);
        assertEquals(406, answer(2).responseCode); // the server's 400, mapped
        assertEquals(200, answer(3).responseCode);
        assertEquals(1, Phone.printed("login user=111 version=2 refused"));
        assertEquals(1, Phone.printed("login user=111 version=1 session="));
        assertEquals(1, connection.currentVersion);
        assertEquals(2, Phone.printed("sync user=111"));
        assertEquals(1, Phone.printed("fetch user=111"));
    }

    @Test
    public void logsInAgainAndResendsAfterA401() throws Exception {
        NetworkConnection connection = new HttpConnectionTask().createInstance(12, URL, "222");
        queue(connection, AlertCodec.encodeSyncTimeRequest(1));
        assertEquals(200, answer(0).responseCode);
        server.stop();
        // The new server knows no session, so the second sync draws a 401; the connection logs in
        // again and resends, and the caller still sees 200.
        server = new TrackingServer(PORT, specs); // knows no session
        queue(connection, AlertCodec.encodeSyncTimeRequest(1));
        assertEquals(200, answer(1).responseCode);
        assertEquals(2, Phone.printed("login user=222 version=1 session="));
        assertEquals(1, Phone.printed("unknown session"));
        assertEquals(2, Phone.printed("sync user=222"));
    }

    @Test
    public void reports403WhenNothingListens() throws Exception {
        // Nothing listens on a fresh free port, and the failed connect comes back as 403.
        NetworkConnection connection = new HttpConnectionTask().createInstance(13, "http://127.0.0.1:" + Phone.freePort() + "/", "333");
        queue(connection, AlertCodec.encodeSyncTimeRequest(1));
        assertEquals(403, answer(0).responseCode);
    }

    /** The watchdog closes a request that the server answers too late; the exchange fails and the next one goes. */
    @Test
    public void watchdogFailsALateAnswerAndTheNextExchangeIsSent() throws Exception {
        try (ServerSocket late = new ServerSocket(0)) {
            // This server answers after 1500 ms, well past the 300 ms watchdog, and holds the
            // socket 500 ms more; its exceptions are ignored, as the client may already have
            // closed.
            new Thread(() -> {
                try (Socket socket = late.accept()) {
                    Thread.sleep(1500);
                    socket.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
                    Thread.sleep(500);
                } catch (Exception e) {
                }
            }).start();
            NetworkConnection connection = new HttpConnectionTask().createInstance(14, URL, "444");
            queue(connection, "http://127.0.0.1:" + late.getLocalPort() + "/", 300, AlertCodec.encodeSyncTimeRequest(1));
            queue(connection, AlertCodec.encodeSyncTimeRequest(1));
            // The watchdog's close fails the first exchange with 403; the second, sent to the
            // tracking server, still gets 200.
            assertEquals(403, answer(0).responseCode);
            assertEquals(200, answer(1).responseCode);
        }
    }
}
