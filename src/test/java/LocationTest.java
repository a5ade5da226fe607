import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The evaluator's location chain: LocationSource, LocationRegistry, OnDeckProvider and the GPS. */
public class LocationTest {
    private static final double[][] TRACK = {{51.50, -0.12, 1.5, 90}, {51.51, -0.11, 2.5, 180}, {51.52, -0.10, 3.5, 270}};

    @BeforeClass
    public static void phone() throws Exception {
        Phone.startAccepted();
    }

    @Test
    public void sourceFollowsTheGpsUntilStopped() throws Exception {
        File track = File.createTempFile("track", ".txt");
        Files.write(track.toPath(), Arrays.asList("# lat lon alt speed course accuracy",
                "51.50 -0.12 10 1.5 90 20", "51.51,-0.11,10,2.5,180,15", "51.52 -0.10 10 3.5 270 10"));
        System.setProperty("trackme.track", track.getPath());
        GeoAlertEvaluator evaluator = new GeoAlertEvaluator();
        evaluator.start(new GeoAgentImpl(Phone.midlet.tracker, null));

        LocationSource source = LocationSource.create(new ThresholdSettings());
        source.startUpdates(evaluator, 1, -1, -1);
        assertEquals(1, LocationRegistry.getSessionIntervals(LocationRegistry.getInstance()).size());
        assertTrue(OnDeckProvider.getInstance(null).isSessionActive());

        // each call waits for the next fix; the GPS repeats the last line
        long time = System.currentTimeMillis() - 1;
        int line = -1;
        LocationFix fix = null;
        for (int n = 0; n < 3; n++) {
            fix = (LocationFix) source.getFix(5);
            int expected = line == -1 ? (fix.coordinates.latitude == TRACK[0][0] ? 0 : 1) : Math.min(line + 1, 2);
            line = expected;
            assertTrue(fix.isValid());
            assertEquals(TRACK[line][0], fix.getCoordinate().latitude, 0);
            assertEquals(TRACK[line][1], fix.getCoordinate().longitude, 0);
            assertEquals(TRACK[line][2], fix.getHeading(), 0); // the speed, as the evaluator reads it
            assertEquals(TRACK[line][3], fix.getSpeed(), 0);
            assertEquals(1, fix.getStatus()); // satellite
            assertTrue(fix.getTime() > time && fix.getTime() <= System.currentTimeMillis());
            time = fix.getTime();
        }
        assertEquals(2, line);
        Location2 last = LocationSource.getLastFix();
        assertEquals(TRACK[2][0], last.getCoordinate().latitude, 0);
        assertTrue(last.getTime() >= fix.getTime());

        // the GPS goes out of service: the evaluator hears of it and no fix comes
        assertTrue(track.delete());
        Phone.waitFor(() -> Phone.midlet.screen.lines.toString().contains("Position: -"), 5000);
        long start = System.currentTimeMillis();
        try {
            source.getFix(2);
            fail("fix without a GPS");
        } catch (GeoException expected) {
            long waited = System.currentTimeMillis() - start;
            assertTrue("waited " + waited, waited >= 1900 && waited < 4000);
        }

        source.startUpdates(null, -1, -1, -1);
        assertTrue(LocationRegistry.getSessionIntervals(LocationRegistry.getInstance()).isEmpty());
        Phone.waitFor(() -> !OnDeckProvider.getInstance(null).isSessionActive(), 40000);
    }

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
            assertEquals(cellStatus("CELL_NOTAVAILABLE"), check.invoke(null, (Object) null));
            assertEquals(cellStatus("CELL_NOTAVAILABLE"), check.invoke(null, unknown));
            assertEquals(cellStatus("CELL_NOTAVAILABLE"), check.invoke(null, known));

            System.setProperty("cellid", "1002");
            assertEquals(cellStatus("CELL_CHANGED"), check.invoke(null, unknown));
            assertEquals(cellStatus("CELL_CHANGED"), check.invoke(null, known));
            assertEquals(cellStatus("CELL_SAME"), check.invoke(null, CellInfo.getCurrent()));
        } finally {
            System.clearProperty("cellid");
        }
    }
}
