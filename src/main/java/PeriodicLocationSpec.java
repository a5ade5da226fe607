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
   public int index;
   public int priority;
   public long intervalMs;
   public boolean stopped;
   public boolean active;
   public Location2 origin;
   public Location2 target;
   public CellInfo cellInfo;
}
