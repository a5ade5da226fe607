import java.util.Vector;

/**
 * A SpecRecord whose points are kept in an untyped Vector.
 */
public class Route extends SpecRecord {
   public Vector points;
}
