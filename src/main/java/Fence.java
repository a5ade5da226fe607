import java.util.Vector;

/**
 * One condition of an alert: an area, speed and direction ranges, the days and time windows it
 * applies in, how it breaks (criteria) and how its checks combine (policy).
 */
public final class Fence {
   public static final byte RANGE = 0;
   public static final byte ENTRY = 1;
   public static final byte EXIT = 2;
   public static final byte ENTRY_EXIT = 3;

   public byte days;
   public Vector windows;
   public FixMatcher area;
   public float minSpeed;
   public float maxSpeed;
   public float minDirection;
   public float maxDirection;
   public byte criteria;
   public byte policy;
   public int minBreakInterval;
   public long lastBreakTime;
}
