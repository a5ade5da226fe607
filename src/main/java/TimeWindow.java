/**
 * A time of day window, start and end in seconds since midnight.
 */
public final class TimeWindow {
   public int start;
   public int end;
}
