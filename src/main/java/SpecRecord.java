/**
 * Base of the alert and periodic specs. startTime and endTime are -1 when the spec has no window.
 */
public class SpecRecord {
   public String id;
   public String applicationId;
   public int type;
   public long startTime = -1;
   public long endTime = -1;
}
