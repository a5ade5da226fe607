/*
 * Drives the evaluator's location path inside the running phone. A temporary track file, named by
 * the trackme.track property, feeds the GPS, and LocationSource hands out its fixes, while
 * LocationRegistry and OnDeckProvider show whether a session is open. Private members of
 * GeoAlertEvaluator are reached by reflection to check cell-change results, the delay to the next
 * time window, and what stop releases. CellInfo.getCurrent follows the cellid property, which
 * tests set and clear.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The evaluator's location chain: LocationSource, LocationRegistry, OnDeckProvider and the GPS. */
public class LocationTest {
    /**
     * Latitude, longitude, speed and course of the three track lines, in order; the file's
     * altitude and accuracy columns are not checked.
     */
    private static final double[][] TRACK = {{51.50, -0.12, 1.5, 90}, {51.51, -0.11, 2.5, 180}, {51.52, -0.10, 3.5, 270}};

    @BeforeClass
    public static void phone() throws Exception {
        Phone.startAccepted();
    }

    @Test
    public void sourceFollowsTheGpsUntilStopped() throws Exception {
        File track = File.createTempFile("track", ".txt");
        // The first line is a comment, and fields are separated by spaces in one line and by
        // commas in another; both must parse to the same columns.
        Files.write(track.toPath(), Arrays.asList("# lat lon alt speed course accuracy",
                "51.50 -0.12 10 1.5 90 20", "51.51,-0.11,10,2.5,180,15", "51.52 -0.10 10 3.5 270 10"));
        System.setProperty("trackme.track", track.getPath());
        GeoAlertEvaluator evaluator = new GeoAlertEvaluator();
        evaluator.start(new GeoAgentImpl(Phone.midlet.tracker, null));

        LocationSource source = LocationSource.create(new ThresholdSettings());
        // Interval 1 with -1 for the other two registers exactly one session interval and opens
        // the provider's session.
        source.startUpdates(evaluator, 1, -1, -1);
        assertEquals(1, LocationRegistry.getSessionIntervals(LocationRegistry.getInstance()).size());
        assertTrue(OnDeckProvider.getInstance(null).isSessionActive());

        // each call waits for the next fix; the GPS repeats the last line
        long time = System.currentTimeMillis() - 1;
        int line = -1;
        LocationFix fix = null;
        for (int n = 0; n < 3; n++) {
            fix = (LocationFix) source.getFix(n == 2 ? 0 : 5); // 0: no time limit
            int expected = line == -1 ? (fix.coordinates.latitude == TRACK[0][0] ? 0 : 1) : Math.min(line + 1, 2);
            line = expected;
            assertTrue(fix.isValid());
            assertEquals(TRACK[line][0], fix.getCoordinate().latitude, 0);
            assertEquals(TRACK[line][1], fix.getCoordinate().longitude, 0);
            assertEquals(TRACK[line][2], fix.getSpeed(), 0);
            assertEquals(TRACK[line][3], fix.getHeading(), 0);
            assertEquals(1, fix.getLocationMethod()); // satellite
            // Times strictly increase and never pass now; time starts 1 ms before the loop, so the
            // first fix must come from this run.
            assertTrue(fix.getTime() > time && fix.getTime() <= System.currentTimeMillis());
            time = fix.getTime();
        }
        assertEquals(2, line);
        // The last fix kept by LocationSource is the final line and no older than the fix just
        // returned.
        Location2 last = LocationSource.getLastFix();
        assertEquals(TRACK[2][0], last.getCoordinate().latitude, 0);
        assertTrue(last.getTime() >= fix.getTime());

        // the GPS goes out of service: the evaluator hears of it and no fix comes
        assertTrue(track.delete());
        Phone.waitFor(() -> Phone.midlet.screen.lines.toString().contains("Position: -"), 5000);
        long start = System.currentTimeMillis();
        try {
            // getFix(2) waits its two seconds and then throws GeoException; the 1900-4000 ms
            // bounds leave room for timer slack.
            source.getFix(2);
            fail("fix without a GPS");
        } catch (GeoException expected) {
            long waited = System.currentTimeMillis() - start;
            assertTrue("waited " + waited, waited >= 1900 && waited < 4000);
        }

        // A null listener with -1 intervals removes the session interval at once, but the
        // provider's session closes later, so it is polled for up to 40 s.
        source.startUpdates(null, -1, -1, -1);
        assertTrue(LocationRegistry.getSessionIntervals(LocationRegistry.getInstance()).isEmpty());
        Phone.waitFor(() -> !OnDeckProvider.getInstance(null).isSessionActive(), 40000);
    }

    /**
     * Reads a private static field of GeoAlertEvaluator, so the results are compared with the
     * constants without knowing their values.
     */
    private static Object cellStatus(String name) throws Exception {
        Field field = GeoAlertEvaluator.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Periodic reports without a fix send an update when the cell changed, never for an unknown cell. */
    @Test
    public void unknownCellIsNotAChange() throws Exception {
        Method check = GeoAlertEvaluator.class.getDeclaredMethod("checkCellChange", CellInfo.class);
        check.setAccessible(true);
        try {
            System.setProperty("cellid", "1001");
            CellInfo known = CellInfo.getCurrent();
            System.clearProperty("cellid");
            CellInfo unknown = CellInfo.getCurrent();
            // With the property cleared the current cell is unknown, and the result is
            // CELL_NOTAVAILABLE for any argument, whether null, unknown or known.
            assertEquals(cellStatus("CELL_NOTAVAILABLE"), check.invoke(null, (Object) null));
            assertEquals(cellStatus("CELL_NOTAVAILABLE"), check.invoke(null, unknown));
            assertEquals(cellStatus("CELL_NOTAVAILABLE"), check.invoke(null, known));

            System.setProperty("cellid", "1002");
            // Once the current cell is 1002, both the unknown cell and 1001 count as changed, and
            // only a CellInfo read now counts as the same.
            assertEquals(cellStatus("CELL_CHANGED"), check.invoke(null, unknown));
            assertEquals(cellStatus("CELL_CHANGED"), check.invoke(null, known));
            assertEquals(cellStatus("CELL_SAME"), check.invoke(null, CellInfo.getCurrent()));
        } finally {
            // The property is cleared so that later tests see no cell.
            System.clearProperty("cellid");
        }
    }

    /**
     * Invokes the private static nextWindowDelay with the day mask as a byte, the windows, and the
     * epoch millis of a Thursday in GMT at the given hour; the result is in seconds.
     */
    private static int nextWindowDelay(int days, Vector windows, int hour) throws Exception {
        Method delay = GeoAlertEvaluator.class.getDeclaredMethod("nextWindowDelay", byte.class, Vector.class, long.class);
        delay.setAccessible(true);
        Calendar thursday = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        thursday.clear();
        thursday.set(2026, Calendar.DECEMBER, 17, hour, 0, 0);
        return (Integer) delay.invoke(null, (byte) days, windows, thursday.getTimeInMillis());
    }

    /** A window from 22:00 to 02:00 on Thursdays (0x10), and on Wednesdays (0x08) too. */
    @Test
    public void windowsOverMidnightStartTonightOrGoOnFromYesterday() throws Exception {
        TimeWindow night = new TimeWindow();
        night.start = 22 * 3600;
        night.end = 2 * 3600;
        Vector windows = new Vector();
        windows.addElement(night);
        // At 10:00 the next start is 22:00 the same day, so the delay is 12 * 3600 = 43200 s.
        assertEquals(12 * 3600, nextWindowDelay(0x10, windows, 10));
        // At 01:00 the window that began on Wednesday does not count, since Wednesday is not in
        // the mask, so the wait is to 22:00, 21 hours away.
        assertEquals(21 * 3600, nextWindowDelay(0x10, windows, 1));
        // 0x18 adds Wednesday, so 01:00 Thursday falls inside Wednesday's window and the delay is
        // 0.
        assertEquals(0, nextWindowDelay(0x18, windows, 1));
        assertEquals(0, nextWindowDelay(0x10, windows, 23));
        assertEquals(-1, nextWindowDelay(0x10, new Vector(), 10)); // no window: never
    }

    /** A spec that starts in a month waits for it; stop cancels the timer and the location updates. */
    @Test
    public void farWindowWaitsAndStopReleasesTheEvaluator() throws Exception {
        GeoAlertEvaluator evaluator = new GeoAlertEvaluator();
        evaluator.start(new GeoAgentImpl(Phone.midlet.tracker, null));
        PeriodicLocationSpec spec = new PeriodicLocationSpec();
        spec.id = "far";
        long now = System.currentTimeMillis();
        spec.startTime = now + 30L * 24 * 3600 * 1000;
        spec.endTime = spec.startTime + 3600 * 1000;
        Method active = GeoAlertEvaluator.class.getDeclaredMethod("isWindowActive", SpecRecord.class, long.class);
        active.setAccessible(true);
        // A start 30 days ahead is not active now, and the check sets nextEvalTime to that start.
        assertEquals(false, active.invoke(evaluator, spec, now));
        assertEquals(spec.startTime, spec.nextEvalTime);

        Method updates = GeoAlertEvaluator.class.getDeclaredMethod("startLocationUpdates");
        updates.setAccessible(true);
        updates.invoke(evaluator);
        // The live table is kept so it can be checked after stop.
        Hashtable sessions = LocationRegistry.getSessionIntervals(LocationRegistry.getInstance());
        assertFalse(sessions.isEmpty());
        Field timerField = GeoAlertEvaluator.class.getDeclaredField("timer");
        timerField.setAccessible(true);
        Timer timer = (Timer) timerField.get(evaluator);
        // stop must empty the sessions and cancel the timer; scheduling on a cancelled
        // java.util.Timer throws IllegalStateException.
        evaluator.stop();
        assertTrue(sessions.isEmpty());
        try {
            timer.schedule(new TimerTask() {
                public void run() {
                }
            }, 0);
            fail("timer still running");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void addressesEqualIgnoringCaseHashAlike() {
        // Only the case of field 1 differs, so the Hashtable lookup succeeds only if equals
        // ignores case and hashCode agrees with it.
        AddressInfo lower = new AddressInfo();
        lower.setField(1, "main st");
        AddressInfo upper = new AddressInfo();
        upper.setField(1, "MAIN ST");
        Hashtable addresses = new Hashtable();
        addresses.put(lower, "home");
        assertEquals("home", addresses.get(upper));
    }
}
