/*
 * A SpecRecord for periodic location reports: days, time windows, accuracy needs, intervals,
 * evaluation times and last fixes, held as public fields with no methods.
 */
import java.util.Vector;

public class PeriodicLocationSpec extends SpecRecord {
   public byte days;
   public float requiredHorAcc;
   public float requiredVerAcc;
   public Vector windows;
   /**
    * fastInterval and slowInterval stay -1 until assigned.
    */
   public int fastInterval = -1;
   public int slowInterval = -1;
   public int normalInterval;
   public int currentInterval;
   public int maxDelay;
   public long nextEvalTime;
   public boolean firstRunDone;
   public boolean active;
   public Location2 location;
   public Location2 lastLocation;
   public CellInfo cellInfo;
}
