/*
 * Runs the midlet end to end in MicroEmulator against a local tracking server and a replayed GPS
 * track, checking what the server prints and what the screen shows. serverGpsAndPhone writes the
 * spec file the server reads and a one-point track, then starts the server and the phone. The
 * tests run in name order and share that midlet, screen and spec file, so each relies on the state
 * left by the ones before. Tracking starts in a_ and the midlet exits in h_, so h_ must stay last.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.cldc.file.FileSystemFileConnection;

/**
 * TrackMe as a new user meets it in MicroEmulator, with the server and GPS stand-ins: the steps
 * build on each other, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppTest {
    private static File specs;
    private static TrackMeMidlet midlet;
    private static TrackMeScreen screen;

    @BeforeClass
    public static void serverGpsAndPhone() throws Exception {
        specs = File.createTempFile("specs", ".txt");
        // The spec file stays open to rewriting; f_ replaces these lines to test deletion.
        Files.write(specs.toPath(), Arrays.asList("periodic P1 interval=4 fast=2 slow=20",
                "alert A1 FRIENDS", "fence box 51.50 -0.13 51.51 -0.12 criteria=2 policy=1 break=600",
                // breaks while inside the square at 5 to 7 m/s heading between 300 and 50 degrees
                "alert A2 FRIENDS", "fence polygon 51.50,-0.13 51.51,-0.13 51.51,-0.12 51.50,-0.12 "
                        + "criteria=0 policy=1 speed=5,7 direction=300,50 break=600"));
        File track = File.createTempFile("track", ".txt");
        // The single point, 51.505 -0.125, lies inside both fences' square of 51.50 to 51.51 and
        // -0.13 to -0.12.
        Files.write(track.toPath(), Arrays.asList("51.505 -0.125 10 6 45 10"));
        // Set before Phone.start so the track is in place when the phone starts.
        System.setProperty("trackme.track", track.getPath());
        new TrackingServer(Phone.PORT, specs);
        midlet = Phone.start();
        screen = midlet.screen;
    }

    private static int updates() {
        // Counts location updates for the user id entered in a_.
        return Phone.printed("location user=447700900");
    }

    /**
     * Reflection reads private fields, such as LogForm's commands, which d_ then fires directly.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static boolean showing(String line) {
        // A substring match on all lines, e.g. "User: 447700900", built from the USER label and
        // the status text.
        return screen.lines.toString().contains(line);
    }

    @Test
    public void a_licenceThenSettingsStartTracking() throws Exception {
        Phone.showing(screen.licenseForm);
        Phone.press(screen.acceptCommand, screen.licenseForm);
        Phone.showing(screen.settingsForm);

        // OK with an empty number shows an Alert and saves no settings store.
        Phone.press(screen.okCommand, screen.settingsForm);
        Phone.waitFor(() -> Phone.current() instanceof Alert, 2000);
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("userSettings"));

        screen.number.setString("447700900");
        Phone.press(screen.okCommand, screen.settingsForm);
        Phone.showing(screen);
        // The first wait is longest because login, sync and fetch come before any alert; the waits
        // then follow A1, A2, its notification and two updates.
        Phone.waitFor(() -> Phone.printed("alert user=447700900 alert=A1 application=FRIENDS position=51.505,-0.125") == 1, 20000);
        Phone.waitFor(() -> Phone.printed("alert=A2 application=FRIENDS") == 1, 10000);
        Phone.waitFor(() -> showing("Notification: Alert A2 triggered at 51.505,-0.125"), 5000);
        Phone.waitFor(() -> updates() >= 2, 10000);
        // Exactly one login, sync and fetch, even though alerts and updates followed.
        assertEquals(1, Phone.printed("login user=447700900 version=1"));
        assertEquals(1, Phone.printed("sync user=447700900"));
        assertEquals(1, Phone.printed("fetch user=447700900"));
        assertTrue(showing("User: 447700900"));
        assertTrue(showing("Position: 51.505, -0.125"));
    }

    /** Milliseconds between location updates, timed from an update to the third after it. */
    private static double period() throws Exception {
        int before = updates();
        Phone.waitFor(() -> updates() > before, 20000);
        long start = System.currentTimeMillis();
        int first = updates();
        Phone.waitFor(() -> updates() >= first + 3, 60000);
        // Three intervals lie between first and first + 3, e.g. 12 000 ms gives a period of 4 000
        // ms.
        return (System.currentTimeMillis() - start) / 3.0;
    }

    @Test
    public void b_lowBatteryStretchesTheInterval() throws Exception {
        double normalPeriod = period();
        // what PlatformTimeSync reports for a battery below 15 percent
        LocationEngine.getInstance().batteryListener.setBatteryLevel((byte) 4);
        // each evaluation moves the interval by at most 40 percent
        int before = updates();
        // Lets the interval move over several evaluations before the low-battery period is timed.
        Phone.waitFor(() -> updates() >= before + 3, 60000);
        double lowBatteryPeriod = period();
        // E.g. a normal period of 4 000 ms needs more than 5 600 ms on a low battery.
        assertTrue(normalPeriod + " ms, then " + lowBatteryPeriod + " ms", lowBatteryPeriod > 1.4 * normalPeriod);
    }

    @Test
    public void c_aboutShowsVersionAndIcon() throws Exception {
        Phone.press(screen.aboutCommand, screen);
        Form about = screen.aboutForm;
        Phone.showing(about);
        assertEquals(16, ((ImageItem) about.get(0)).getImage().getWidth());
        assertTrue(((StringItem) about.get(1)).getText().contains("Version :TRACKME_J2ME_BP_0.1.3(1.6.7)"));
        Phone.press(screen.okCommand, about);
        Phone.showing(screen);
    }

    @Test
    public void d_logForm() throws Exception {
        // Keys 0 then 5 open the log form.
        screen.keyPressed(Canvas.KEY_NUM0);
        screen.keyPressed(Canvas.KEY_NUM5);
        LogForm log = (LogForm) AppLog.getLogger();
        Phone.showing(log);
        File file = new File(FileSystemFileConnection.getRoot(null), "c/SCC_log.txt");
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            // The log file's first line ends with the build info.
            assertTrue(reader.readLine().endsWith("]Version:" + VersionInfo.getBuildInfo()));
        }

        // Each command is fired on the form directly, and the title reports the result: level LOW
        // or HIGH, and file logging toggled from TRUE to FALSE and back.
        log.commandAction((Command) field(log, "levelLowCommand"), log);
        assertEquals("LogLevel:LOW. Logfile:TRUE.", log.getTitle());
        log.commandAction((Command) field(log, "levelHighCommand"), log);
        log.commandAction((Command) field(log, "logFileCommand"), log);
        assertEquals("LogLevel:HIGH. Logfile:FALSE.", log.getTitle());
        log.commandAction((Command) field(log, "logFileCommand"), log);
        assertEquals("LogLevel:HIGH. Logfile:TRUE.", log.getTitle());

        log.commandAction((Command) field(log, "setFilterCommand"), log);
        Phone.waitFor(() -> Phone.current() instanceof TextBox, 2000);
        TextBox filter = (TextBox) Phone.current();
        filter.setString("GAE");
        // With the filter set, only entries containing "GAE" are listed.
        log.commandAction((Command) field(log, "okCommand"), filter);
        Phone.showing(log);
        AppLog.log(2, "not shown");
        AppLog.log(2, "GAE shown");
        // The leading "[digits]" prefix of a log entry is stripped before comparing.
        assertEquals("GAE shown", ((StringItem) log.get(0)).getText().replaceFirst("^\\[\\d+\\]", ""));

        log.commandAction((Command) field(log, "clearLogsCommand"), log);
        assertEquals(0, log.size());
        log.commandAction((Command) field(log, "backCommand"), log);
        Phone.showing(screen);
    }

    @Test
    public void e_trackingGoesOnWhilePausedOrMinimized() throws Exception {
        // pauseApp sets the pause note; the next update sets another status line, and that puts
        // the tracking text back on the first line.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertTrue(showing("TrackMe: paused, tracking goes on"));
        int paused = updates();
        Phone.waitFor(() -> updates() > paused, 10000);
        assertTrue(showing("TrackMe: tracking"));
        MIDletBridge.getMIDletAccess(midlet).startApp();
        Phone.showing(screen);

        // Minimizing must not stop updates; startApp brings the main screen back.
        Phone.press(screen.minimizeCommand, screen);
        int minimized = updates();
        Phone.waitFor(() -> updates() > minimized, 10000);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        Phone.showing(screen);
    }

    @Test
    public void f_specDeletedByTheServerIsNoLongerEvaluated() throws Exception {
        // P1 becomes a delete and A2 is dropped, so the server's next answer changes the specs.
        Files.write(specs.toPath(), Arrays.asList("alert A1 FRIENDS",
                "fence box 51.50 -0.13 51.51 -0.12 criteria=2 policy=1 break=600", "delete P1 FRIENDS"));
        Phone.waitFor(() -> showing("Notification: Specs changed"), 10000);
        // Waits for exchanges already under way before counting.
        Thread.sleep(1000);
        int after = updates();
        Thread.sleep(6000);
        // No location update for 6 s after P1 was deleted.
        assertEquals(after, updates());
    }

    @Test
    public void g_localizedStringsForEachEncoding() {
        // The platform encoding is restored in finally so later tests see it unchanged.
        String platform = System.getProperty("microedition.encoding");
        try {
            for (String encoding : new String[] {"UTF-8", "ISO-8859-1", "UTF-16"}) {
                System.setProperty("microedition.encoding", encoding);
                assertEquals(encoding, "Position", LocalizedResources.getInstance().getString(5));
                assertEquals(encoding, "paused, tracking goes on", LocalizedResources.getInstance().getString(10));
            }
            // An index with no entry returns its own number as text.
            assertEquals("42", LocalizedResources.getInstance().getString(42));
        } finally {
            System.setProperty("microedition.encoding", platform);
        }
    }

    @Test
    public void h_exitStopsTrackingAndEndsTheMidlet() throws Exception {
        Phone.press(screen.exitCommand, screen);
        Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof TrackMeMidlet), 5000);
        // Waits for exchanges already under way to finish before counting.
        Thread.sleep(1000);
        int stopped = Phone.printed("user=447700900");
        Thread.sleep(5000);
        // No new line for the user in 5 s after exit.
        assertEquals(stopped, Phone.printed("user=447700900"));
    }
}
