/*
 * Builds wire messages byte by byte with a DataOutputStream and checks how AlertCodec decodes
 * them. It also reads encoded requests back with a DataInputStream to check their layout field by
 * field. The helper writers append to one per-instance buffer in the order the decoder reads, so a
 * test's bytes are simply everything written so far. The last test checks the great-circle
 * distances and the box and polygon containment that fences rely on.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The wire format through AlertCodec and DataCodec, as the agent calls them. */
public class CodecTest {
    /**
     * Phone.startAccepted only launches the MIDlet while Phone.midlet is still null, so this is
     * cheap when another test class has already started it.
     */
    @BeforeClass
    public static void phone() throws Exception {
        Phone.startAccepted();
    }

    /**
     * JUnit builds a new instance for each test, so each test writes into an empty buffer;
     * bytes.toByteArray() then yields everything written so far.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    /**
     * The four-byte envelope of an answer is the version, two fixed bytes and the status; the
     * decoder checks version and status, as envelopeRefusesOtherVersionOrFailedStatus shows.
     */
    private void header(int version, int status) throws IOException {
        out.writeByte(version);
        out.writeByte(1);
        out.writeByte(61);
        out.writeByte(status);
    }

    /**
     * A time window is four bytes of hours and minutes; the decoder turns each end into seconds
     * since midnight, so 8, 30 becomes 8 * 3600 + 30 * 60 = 30600.
     */
    private void window(int startHour, int startMinute, int endHour, int endMinute) throws IOException {
        out.writeByte(startHour);
        out.writeByte(startMinute);
        out.writeByte(endHour);
        out.writeByte(endMinute);
    }

    /**
     * This is the part of a fence after its area: four floats (the tests pass -1 for a bound they
     * leave out), the criteria and policy bytes, and the break as a short in seconds that the
     * decoder scales to milliseconds, 60 becoming 60000.
     */
    private void fenceTail(float minSpeed, float maxSpeed, float minDirection, float maxDirection,
            int criteria, int policy, int breakSeconds) throws IOException {
        out.writeFloat(minSpeed);
        out.writeFloat(maxSpeed);
        out.writeFloat(minDirection);
        out.writeFloat(maxDirection);
        out.writeByte(criteria);
        out.writeByte(policy);
        out.writeShort(breakSeconds);
    }

    /**
     * A periodic spec is written as: id, two longs of -1, a day mask, one 07:00-09:30 window, two
     * accuracies, the interval 60 as a short, then an adaptive flag. Only when the flag is 1 do
     * two more shorts, 20 and 600, follow; they decode as 20000 and 600000 ms.
     */
    private void periodic(String id, float horizontal, float vertical, boolean adaptive) throws IOException {
        out.writeUTF(id);
        out.writeLong(-1);
        out.writeLong(-1);
        out.writeByte(0x41);
        out.writeInt(1);
        window(7, 0, 9, 30);
        out.writeFloat(horizontal);
        out.writeFloat(vertical);
        out.writeShort(60);
        out.writeByte(adaptive ? 1 : 0);
        if (adaptive) {
            out.writeShort(20);
            out.writeShort(600);
        }
    }

    @Test
    public void fetchSpecsAnswerDecodesIntoSpecs() throws Exception {
        // The answer as the decoder walks it: one application, FRIENDS, holding alert A1 with two
        // fences, then the alert's start and end, one deletion OLD, and two periodic specs. The
        // decoder flattens all of this into four entries in that order.
        header(1, 0);
        out.writeByte(1);
        out.writeByte(1);
        out.writeUTF("FRIENDS");
        out.writeByte(1);
        out.writeUTF("A1");
        out.writeUTF("");
        out.writeByte(2);
        out.writeByte(0x3e); // a box with a speed range, on weekdays 08:30-17:00
        out.writeInt(1);
        window(8, 30, 17, 0);
        out.writeByte(1);
        out.writeByte(1);
        // These are the box's two corners, latitude then longitude: 51.50,-0.13 and 51.51,-0.12.
        for (double d : new double[] {51.50, -0.13, 51.51, -0.12}) {
            out.writeDouble(d);
        }
        fenceTail(1, 10, -1, -1, Fence.EXIT, 1, 60);
        out.writeByte(127); // a polygon with a direction range, every day, two windows
        out.writeInt(2);
        window(22, 0, 2, 0);
        window(6, 0, 7, 15);
        out.writeByte(1);
        out.writeByte(2);
        // These are three points as latitude, longitude pairs: (10,10), (10,20) and (20,10).
        out.writeInt(3);
        for (double d : new double[] {10, 10, 10, 20, 20, 10}) {
            out.writeDouble(d);
        }
        fenceTail(-1, -1, 10, 90, Fence.ENTRY_EXIT, 2, 120);
        out.writeLong(1000);
        out.writeLong(2000);
        out.writeShort(0);
        out.writeByte(1);
        out.writeUTF("OLD");
        out.writeByte(2);
        periodic("P1", Float.NaN, -5, false);
        periodic("P2", 50, 80, true);

        // The answer is decoded with 1, the same value header wrote first.
        Vector specs = AlertCodec.decodeFetchAlertSpecResponse(bytes.toByteArray(), 1);

        assertEquals(4, specs.size());
        SpecificationAlert alert = (SpecificationAlert) specs.elementAt(0);
        assertEquals("A1", alert.id);
        assertEquals("FRIENDS", alert.applicationId);
        assertEquals(1000, alert.startTime);
        assertEquals(2000, alert.endTime);
        Fence box = (Fence) alert.fences.elementAt(0);
        assertEquals(0x3e, box.days);
        TimeWindow day = (TimeWindow) box.windows.elementAt(0);
        assertEquals(8 * 3600 + 30 * 60, day.start);
        assertEquals(17 * 3600, day.end);
        // Latitude 51.505 lies between both corners; 51.515 is north of 51.51, so the second point
        // falls outside even though its longitude fits.
        assertTrue(box.area.contains(new Coordinate(51.505, -0.125, 0)));
        assertFalse(box.area.contains(new Coordinate(51.515, -0.125, 0)));
        assertEquals(1f, box.minSpeed, 0);
        assertEquals(10f, box.maxSpeed, 0);
        assertEquals(-1f, box.minDirection, 0);
        assertEquals(Fence.EXIT, box.criteria);
        assertEquals(1, box.policy);
        // The 60 seconds written by fenceTail come back as 60000 ms.
        assertEquals(60000, box.minBreakInterval);
        Fence polygon = (Fence) alert.fences.elementAt(1);
        assertTrue(polygon.area instanceof CoordinatePolygon);
        // (12,12) is inside the triangle, whose long edge lies where latitude plus longitude is
        // 30, and 12 + 12 = 24 < 30.
        assertTrue(polygon.area.contains(new Coordinate(12, 12, 0)));
        assertEquals(2, polygon.windows.size());
        // The first window, 22:00-02:00, wraps midnight, and its start is kept as 22 * 3600 =
        // 79200.
        assertEquals(22 * 3600, ((TimeWindow) polygon.windows.elementAt(0)).start);
        assertEquals(7 * 3600 + 15 * 60, ((TimeWindow) polygon.windows.elementAt(1)).end);
        assertEquals(10f, polygon.minDirection, 0);
        assertEquals(90f, polygon.maxDirection, 0);
        assertEquals(Fence.ENTRY_EXIT, polygon.criteria);
        assertEquals(2, polygon.policy);
        assertEquals(120000, polygon.minBreakInterval);

        SpecRecord deletion = (SpecRecord) specs.elementAt(1);
        assertEquals("OLD", deletion.id);
        assertEquals("FRIENDS", deletion.applicationId);
        // A deletion comes back as a plain SpecRecord of type 3 that keeps the application it was
        // listed under.
        assertEquals(3, deletion.type);

        PeriodicLocationSpec fixed = (PeriodicLocationSpec) specs.elementAt(2);
        assertEquals("P1", fixed.id);
        assertEquals(0x41, fixed.days);
        assertEquals(7 * 3600, ((TimeWindow) fixed.windows.elementAt(0)).start);
        assertEquals(60000, fixed.normalInterval);
        assertEquals(-1f, fixed.requiredHorAcc, 0); // NaN and negative accuracies mean none
        assertEquals(-1f, fixed.requiredVerAcc, 0);
        // With the adaptive flag 0 no interval shorts were read, and both intervals are -1.
        assertEquals(-1, fixed.fastInterval);
        assertEquals(-1, fixed.slowInterval);
        PeriodicLocationSpec adaptive = (PeriodicLocationSpec) specs.elementAt(3);
        assertEquals(50f, adaptive.requiredHorAcc, 0);
        assertEquals(80f, adaptive.requiredVerAcc, 0);
        assertEquals(20000, adaptive.fastInterval);
        assertEquals(600000, adaptive.slowInterval);
    }

    /**
     * Every field gets a distinct value so that assertFix can tell the fields apart by position.
     */
    private static LocationFix fix() {
        LocationFix fix = new LocationFix();
        fix.valid = true;
        fix.coordinates = new AccuracyCoordinate(51.5, -0.12, 30, 12, 20);
        fix.timestamp = 123456789L;
        fix.speed = 4.5f;
        fix.course = 90;
        fix.method = 0x8;
        return fix;
    }

    /**
     * Reads the fix back in the order the encoders write it: the valid flag 1, latitude and
     * longitude as doubles, three accuracy-coordinate floats, then timestamp, speed and course.
     * The last byte is 1 for method 0x8, so the method is not written as its raw value.
     */
    private static void assertFix(DataInputStream in) throws IOException {
        assertEquals(1, in.readByte());
        assertEquals(51.5, in.readDouble(), 0);
        assertEquals(-0.12, in.readDouble(), 0);
        assertEquals(30f, in.readFloat(), 0);
        assertEquals(12f, in.readFloat(), 0);
        assertEquals(20f, in.readFloat(), 0);
        assertEquals(123456789L, in.readLong());
        assertEquals(4.5f, in.readFloat(), 0);
        assertEquals(90f, in.readFloat(), 0);
        assertEquals(1, in.readByte());
    }

    /**
     * Checks the envelope of an encoded request (protocol version, 2, the message type, 0) and
     * leaves the stream at the start of the body.
     */
    private static DataInputStream afterHeader(byte[] message, int type) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
        assertEquals(MessageCodec.PROTOCOL_VERSION, in.readByte());
        assertEquals(2, in.readByte());
        assertEquals(type, in.readByte());
        assertEquals(0, in.readByte());
        return in;
    }

    @Test
    public void requestsCarryTheFixAndTheCell() throws Exception {
        // CellInfo.getCurrent follows the cellid property here, so setting it gives the known cell
        // 4321 that both encodings carry.
        System.setProperty("cellid", "4321");
        PeriodicLocationSpec request = new PeriodicLocationSpec();
        request.location = fix();
        request.cellInfo = CellInfo.getCurrent();
        // A location update is an int 1 before the fix, then the cell flag and id, and nothing
        // after, which read() returning -1 confirms.
        DataInputStream in = afterHeader(AlertCodec.encodeLocationUpdateRequest(request, 2), 84);
        assertEquals(1, in.readInt());
        assertFix(in);
        assertEquals(1, in.readByte());
        assertEquals(4321, in.readInt());
        assertEquals(-1, in.read());

        SpecificationAlert alert = new SpecificationAlert();
        alert.id = "A1";
        alert.applicationId = "FRIENDS";
        alert.location = fix();
        alert.cellInfo = request.cellInfo;
        alert.includeSpecInfo = true;
        in = afterHeader(AlertCodec.encodeAlertTriggeredRequest(alert, 2), 63);
        assertFix(in);
        assertEquals(1, in.readByte());
        assertEquals(4321, in.readInt());
        assertEquals(1, in.readByte());
        assertEquals("FRIENDS", in.readUTF());
        assertEquals(1, in.readByte());
        assertEquals("A1", in.readUTF());

        // Clearing the property before getCurrent makes the cell unknown, and the empty fix is
        // invalid, so each of the three parts shrinks to a single 0 byte.
        System.clearProperty("cellid");
        alert.location = LocationFix.createEmpty();
        alert.cellInfo = CellInfo.getCurrent();
        alert.includeSpecInfo = false;
        in = afterHeader(AlertCodec.encodeAlertTriggeredRequest(alert, 2), 63);
        assertEquals(0, in.readByte()); // invalid fix
        assertEquals(0, in.readByte()); // no cell
        assertEquals(0, in.readByte()); // no spec info
        assertEquals(-1, in.read());

        // With no location at all the update is the int 0 alone; no cell bytes follow even though
        // cellInfo is set.
        request.location = null;
        request.cellInfo = alert.cellInfo;
        in = afterHeader(AlertCodec.encodeLocationUpdateRequest(request, 2), 84);
        assertEquals(0, in.readInt());
        assertEquals(-1, in.read());
    }

    @Test
    public void envelopeRefusesOtherVersionOrFailedStatus() throws Exception {
        // Two 12-byte answers are written, each four header bytes and a long: the first with the
        // wrong version, the second with status 2. The loop cuts them apart, and each must raise
        // ProtocolException.
        header(MessageCodec.PROTOCOL_VERSION + 1, 0);
        out.writeLong(5);
        header(MessageCodec.PROTOCOL_VERSION, 2);
        out.writeLong(5);
        byte[] both = bytes.toByteArray();
        for (int at = 0; at < both.length; at += 12) {
            byte[] one = new byte[12];
            System.arraycopy(both, at, one, 0, 12);
            try {
                AlertCodec.decodeSyncTimeResponse(one);
                fail("accepted answer " + at / 12);
            } catch (ProtocolException expected) {
            }
        }
    }

    @Test
    public void distancesAndAreas() {
        // One degree along the equator is 6371000 * pi / 180 ≈ 111195 m, which fits a sphere of
        // radius 6371 km; 90 and 180 degrees give a quarter and a half of its circumference.
        assertEquals(111195f, new Coordinate(0, 0, 0).distanceTo(new Coordinate(0, 1, 0)), 1);
        assertEquals(10007557f, new Coordinate(0, 0, 0).distanceTo(new Coordinate(90, 0, 0)), 10);
        assertEquals(20015115f, new Coordinate(0, 0, 0).distanceTo(new Coordinate(0, 180, 0)), 20);
        // These two points are about 5570 km apart, checked within 30 km.
        assertEquals(5570000f, new Coordinate(40.6413, -73.7781, 0).distanceTo(new Coordinate(51.4700, -0.4543, 0)), 30000);

        // The first corner has longitude 170 and the second -170, so the box spans the date line:
        // 175 and -175 are inside, 0 is not.
        FixMatcher dateline = new GeoBox(new Coordinate(-10, 170, 0), new Coordinate(10, -170, 0));
        assertTrue(dateline.contains(new Coordinate(0, 175, 0)));
        assertTrue(dateline.contains(new Coordinate(0, -175, 0)));
        assertFalse(dateline.contains(new Coordinate(0, 0, 0)));
        FixMatcher triangle = new CoordinatePolygon(new Coordinate[] {
            new Coordinate(0, 0, 0), new Coordinate(0, 10, 0), new Coordinate(10, 0, 0)});
        assertTrue(triangle.contains(new Coordinate(2, 2, 0)));
        assertFalse(triangle.contains(new Coordinate(8, 8, 0))); // inside its box, outside the triangle
        FixMatcher pacific = new CoordinatePolygon(new Coordinate[] { // east over the date line, then back west
            new Coordinate(0, 100, 0), new Coordinate(0, -100, 0), new Coordinate(10, -100, 0), new Coordinate(10, 100, 0)});
        // Both longitudes lie in the 160-degree span running east from 100 to -100, while 0 lies
        // outside it.
        assertTrue(pacific.contains(new Coordinate(5, 179, 0)));
        assertTrue(pacific.contains(new Coordinate(5, -150, 0)));
        assertFalse(pacific.contains(new Coordinate(5, 0, 0)));
    }
}
