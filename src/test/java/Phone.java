import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts TrackMe in MicroEmulator inside the test JVM, once, as the phone does: its JAD points
 * SERVER_URL and SERVER_PORT at this machine, and the phone's connection stand-in is plugged in.
 */
final class Phone {
    static final int PORT = freePort();
    static TrackMeMidlet midlet;
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    static synchronized TrackMeMidlet start() throws Exception {
        if (midlet == null) {
            PrintStream console = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                public void write(int b) {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                public void write(byte[] b, int off, int len) {
                    synchronized (printed) {
                        printed.write(b, off, len);
                    }
                    console.write(b, off, len);
                }
            }, true));
            File jad = File.createTempFile("TrackMe", ".jad");
            try (FileWriter out = new FileWriter(jad)) {
                out.write("MIDlet-1: TrackMe, /trackme_16x16.png, TrackMeMidlet\nMIDlet-Name: TrackMe\n"
                        + "MIDlet-Vendor: Larkspur Systems\nMIDlet-Version: 1.6.7\n"
                        + "SERVER_URL: 127.0.0.1\nSERVER_PORT: " + PORT + "\n");
            }
            Headless.main(new String[] {"--impl", "PhoneConnections", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "TrackMeMidlet"});
            waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof TrackMeMidlet && current() != null, 20000);
            midlet = (TrackMeMidlet) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** How often the text was printed since start(); the server stand-in prints one line a request. */
    static int printed(String text) {
        String all;
        synchronized (printed) {
            all = printed.toString();
        }
        int count = 0;
        for (int at = all.indexOf(text); at >= 0; at = all.indexOf(text, at + 1)) {
            count++;
        }
        return count;
    }

    /** Starts TrackMe and accepts its licence, for tests of its parts. */
    static TrackMeMidlet startAccepted() throws Exception {
        start();
        showing(midlet.screen.licenseForm);
        press(midlet.screen.acceptCommand, midlet.screen.licenseForm);
        showing(midlet.screen.settingsForm);
        return midlet;
    }

    static Displayable current() {
        return TrackMeMidlet.display == null ? null : TrackMeMidlet.display.getCurrent();
    }

    /** Waits for the display to show the screen; setCurrent takes effect on the event thread. */
    static void showing(Displayable screen) throws Exception {
        waitFor(() -> current() == screen, 3000);
    }

    /** Presses a command of a screen that TrackMeScreen listens to. */
    static void press(Command command, Displayable on) {
        midlet.screen.commandAction(command, on);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + millis + " ms");
            }
            Thread.sleep(50);
        }
    }

    static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
