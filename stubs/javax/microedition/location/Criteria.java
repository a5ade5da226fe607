package javax.microedition.location;

/**
 * Stand-in for JSR-179's Criteria (see LocationProvider); the stand-in provider takes any.
 */
public class Criteria {
}
