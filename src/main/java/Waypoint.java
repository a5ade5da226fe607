import java.util.Vector;

public class Waypoint extends SpecRecord {
   public byte kind;
   public float latitude;
   public float longitude;
   public Vector points;
   /**
    * startIndex and endIndex stay -1 until assigned.
    */
   public int startIndex = -1;
   public int endIndex = -1;
   public int count;
}
