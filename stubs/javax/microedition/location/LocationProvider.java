package javax.microedition.location;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's GPS: the part of JSR-179 (javax.microedition.location) that TrackMe
 * calls, which MicroEmulator does not have. It reads its fixes from the text file named by the
 * system property "trackme.track", one fix a line: latitude, longitude, and optionally altitude,
 * speed (m/s), course (degrees) and horizontal accuracy (m), separated by commas or spaces; lines
 * starting with # are skipped. While a listener is set it hands out one fix each interval, in
 * order and stamped with the current time, then repeats the last one. Without the file it is out
 * of service, and a listener is told when the file goes or comes back.
 */
public class LocationProvider {
    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    /** Seconds between fixes when the listener asks for the default interval. */
    private static final int DEFAULT_INTERVAL = 1;
    private static LocationProvider instance;

    private LocationListener listener;
    private long periodMillis;
    private Thread worker;
    private int next;

    public static synchronized LocationProvider getInstance(Criteria criteria) throws LocationException {
        if (instance == null) {
            instance = new LocationProvider();
        }
        return instance;
    }

    public int getState() {
        String path = System.getProperty("trackme.track");
        return path != null && new File(path).isFile() ? AVAILABLE : OUT_OF_SERVICE;
    }

    /**
     * A null listener stops the updates; an interval of 0 or less takes the default.
     */
    public synchronized void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge) {
        this.listener = listener;
        this.periodMillis = 1000L * (interval > 0 ? interval : DEFAULT_INTERVAL);
        if (listener != null && worker == null) {
            worker = new Thread(this::deliver, "gps");
            worker.setDaemon(true);
            worker.start();
        }
    }

    private void deliver() {
        int lastState = getState();
        while (true) {
            LocationListener current;
            long period;
            synchronized (this) {
                if (listener == null) {
                    worker = null;
                    return;
                }
                current = listener;
                period = periodMillis;
            }
            int state = getState();
            if (state != lastState) {
                lastState = state;
                current.providerStateChanged(this, state);
            }
            Location fix = state == AVAILABLE ? nextFix() : null;
            if (fix != null) {
                current.locationUpdated(this, fix);
            }
            try {
                Thread.sleep(period);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private Location nextFix() {
        List<double[]> fixes = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(new File(System.getProperty("trackme.track")).toPath())) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split("[,\\s]+");
                double[] values = new double[6];
                for (int i = 0; i < values.length; i++) {
                    values[i] = i < fields.length ? Double.parseDouble(fields[i]) : Double.NaN;
                }
                fixes.add(values);
            }
        } catch (IOException e) {
            return null;
        }
        if (fixes.isEmpty()) {
            return null;
        }
        double[] v = fixes.get(Math.min(next++, fixes.size() - 1));
        return new Location(new QualifiedCoordinates(v[0], v[1], (float) v[2], (float) v[5], Float.NaN),
                (float) v[3], (float) v[4], System.currentTimeMillis());
    }
}
