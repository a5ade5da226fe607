import java.util.Vector;

/**
 * A SpecRecord whose points are kept in an untyped Vector.
 */
public class SpecificationAlert extends SpecRecord {
   public Vector fences;
   public int breakageType;
   public int retryCount;
   public float speed;
   public float heading;
   public long timestamp;
   public boolean isActive;
   public boolean includeSpecInfo;
   public Location2 lastLocation;
   public Location2 location;
   public CellInfo cellInfo;
}
