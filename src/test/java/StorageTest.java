/*
 * Exercises RecordStore2 through its public calls: each test opens a store whose name ends in the
 * run tag, writes records, and often closes and reopens the store before checking the bytes read
 * back. The primary type is checked for updates that survive a reopen. The secondary type is
 * checked for records that change size in place. open is checked for an unknown type and for a
 * missing store without create.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

public class StorageTest {
    /** The file root outlives the test JVM, so each run takes new store names. */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

    @BeforeClass
    public static void phone() throws Exception {
        Phone.startAccepted();
    }

    /**
     * Builds a record of length bytes, each the low eight bits of fill, so record(1000, 6) is 1000
     * bytes of value 6 and a mismatch shows which record was read.
     */
    private static byte[] record(int length, int fill) {
        byte[] data = new byte[length];
        Arrays.fill(data, (byte) fill);
        return data;
    }

    @Test
    public void primaryStoreKeepsRecordsInRms() throws Exception {
        RecordStore2 store = RecordStore2.open("primary" + RUN, true, RecordStore2.STORE_TYPE_PRIMARY);
        // The ids from addRecord are reused after the reopen below, so they must stay valid across
        // close and open.
        int first = store.addRecord("one".getBytes(), 0, 3);
        int second = store.addRecord("two".getBytes(), 0, 3);
        // Record first grows from 3 to 4 bytes here.
        store.setRecord(first, "eins".getBytes(), 0, 4);
        store.close();
        // With create false the store must already exist, and it must hold what was written before
        // close.
        store = RecordStore2.open("primary" + RUN, false, RecordStore2.STORE_TYPE_PRIMARY);
        assertEquals("eins", new String(store.getRecord(first)));
        assertEquals("two", new String(store.getRecord(second)));
        assertEquals(2, store.getNumRecords());
    }

    @Test
    public void secondaryStoreSpillsGrowsAndShrinksRecordsInFiles() throws Exception {
        RecordStore2 store = RecordStore2.open("secondary" + RUN, true, RecordStore2.STORE_TYPE_SECONDARY);
        // The assert inside requires ids to start at 1 and rise by one per added record.
        for (int i = 1; i <= 6; i++) {
            if (i == 5) { // leaves a reader in the first data file
                assertArrayEquals(record(1000, 1), store.getRecord(1));
            }
            assertEquals(i, store.addRecord(record(1000, i), 0, 1000));
        }
        assertArrayEquals(record(1000, 6), store.getRecord(6));
        // records 5 and 6 went past 4096 bytes into the second data file
        store.setRecord(2, record(1500, 20), 0, 1500);
        store.setRecord(3, record(400, 30), 0, 400);
        store.setRecord(5, record(1200, 50), 0, 1200);
        // This second write shrinks record 5 from 1200 to 10 bytes, so a read must return only the
        // new 10 bytes.
        store.setRecord(5, record(10, 51), 0, 10);
        // Records 1, 4 and 6 keep their first bytes, so resizing a record must leave its
        // neighbours intact.
        byte[][] expected = {record(1000, 1), record(1500, 20), record(400, 30), record(1000, 4), record(10, 51), record(1000, 6)};
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals("record " + (i + 1), expected[i], store.getRecord(i + 1));
        }
        store.close();
        store = RecordStore2.open("secondary" + RUN, false, RecordStore2.STORE_TYPE_SECONDARY);
        assertEquals(6, store.getNumRecords());
        // Reading in reverse order checks that a record can be read without first reading those
        // before it.
        for (int i = expected.length - 1; i >= 0; i--) {
            assertArrayEquals("reopened record " + (i + 1), expected[i], store.getRecord(i + 1));
        }
        // After the reopen the next id is 7, so the id sequence must carry on from the six stored
        // records.
        assertEquals(7, store.addRecord(record(5, 7), 0, 5));
        assertArrayEquals(record(5, 7), store.getRecord(7));

        // from a nonzero offset: record 2 shrinks, record 7 grows
        store.setRecord(2, "xBRAVOx".getBytes(), 1, 5);
        // Offset 2 and length 9 take "alpha-one" from "--alpha-one", just as offset 1 and length 5
        // took "BRAVO" from "xBRAVOx".
        store.setRecord(7, "--alpha-one".getBytes(), 2, 9);
        assertEquals("BRAVO", new String(store.getRecord(2)));
        assertEquals("alpha-one", new String(store.getRecord(7)));
        assertArrayEquals(record(1000, 1), store.getRecord(1));
        assertArrayEquals(record(400, 30), store.getRecord(3));
        assertArrayEquals(record(1000, 6), store.getRecord(6));
    }

    @Test
    public void unknownStoreTypeGivesNull() throws Exception {
        // Type 3 is treated as unknown, and open must return null for it instead of throwing.
        assertNull(RecordStore2.open("other" + RUN, true, 3));
    }

    @Test
    public void missingStoreWithoutCreateIsNotFound() throws Exception {
        // Every type from STORE_TYPE_PRIMARY to STORE_TYPE_SECONDARY must throw
        // RecordStoreNotFoundException for a missing store when create is false.
        for (int type = RecordStore2.STORE_TYPE_PRIMARY; type <= RecordStore2.STORE_TYPE_SECONDARY; type++) {
            try {
                RecordStore2.open("missing" + RUN, false, type);
                fail("type " + type);
            } catch (RecordStoreNotFoundException expected) {
            }
        }
    }
}
