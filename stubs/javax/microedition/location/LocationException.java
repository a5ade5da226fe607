package javax.microedition.location;

/**
 * Stand-in for JSR-179's LocationException (see LocationProvider).
 */
public class LocationException extends Exception {
}
