/*
 * An alert spec that adds its fences, evaluation timing, required accuracies and the latest fixes
 * and cell to SpecRecord.
 */
import java.util.Vector;

public class SpecificationAlert extends SpecRecord {
   public Vector fences;
   public int currentInterval;
   public int timeUntilReport;
   public float requiredHorAcc;
   public float requiredVerAcc;
   public long nextEvalTime;
   public boolean isActive;
   public boolean includeSpecInfo;
   public Location2 lastLocation;
   public Location2 location;
   public CellInfo cellInfo;
}
