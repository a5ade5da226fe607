package javax.microedition.location;

/**
 * Stand-in for JSR-179's Location (see LocationProvider): a satellite fix.
 */
public class Location {
    public static final int MTE_SATELLITE = 0x00000001;

    private final QualifiedCoordinates coordinates;
    private final float speed;
    private final float course;
    private final long timestamp;

    Location(QualifiedCoordinates coordinates, float speed, float course, long timestamp) {
        this.coordinates = coordinates;
        this.speed = speed;
        this.course = course;
        this.timestamp = timestamp;
    }

    /**
     * Always true in this stub, unlike JSR-179, where an invalid Location returns false.
     */
    public boolean isValid() {
        return true;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    public float getSpeed() {
        return speed;
    }

    public float getCourse() {
        return course;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getLocationMethod() {
        return MTE_SATELLITE;
    }
}
