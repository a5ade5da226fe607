/**
 * Checked exception that carries an optional message; the no-argument constructor leaves the
 * message unset.
 */
public final class GeoException extends Exception {
   public GeoException(String message) {
      super(message);
   }

   public GeoException() {
   }
}
