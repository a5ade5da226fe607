/*
 * Starts TrackMe and rejects its licence, then waits up to 5 s for another MIDlet to become
 * current and checks that no trackme record store exists; listRecordStores returns null when there
 * are none.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LicenceTest {
    @Test
    public void rejectingTheLicenceExits() throws Exception {
        TrackMeMidlet midlet = Phone.start();
        Phone.showing(midlet.screen.licenseForm);
        Phone.press(midlet.screen.rejectCommand, midlet.screen.licenseForm);
        Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof TrackMeMidlet), 5000);
        String[] stores = RecordStore.listRecordStores();
        assertFalse(stores != null && Arrays.asList(stores).contains("trackme"));
    }
}
