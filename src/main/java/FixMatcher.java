/**
 * Abstract predicate; subclasses decide whether a Coordinate is contained.
 */
public abstract class FixMatcher {
    public abstract boolean contains(Coordinate coord);
}
