/**
 * Defines an exception that supposed to be thrown by storage API.
 *
 */

public final class StorageException extends RuntimeException
{
  /**
   * Error messages.
   */
  private static final String[] errorMessages =
  {
    "",
    "Storage not opened",
    "Storage already opened",
    "File access error",
    "Database schema was changed for",
    "Not enough space",
    "Database file is corrupted",
    "Failed to instantiate the object of",
    "Invalid record ID",
    "Invalid index ",
    "Object access violation",
    "Failed to locate",
    "Null value",
    "Connection failure",
    "store doesn't exist"
  };

  /**
   * The constructor constructs an instance of StorageException and passes
   * an error message to a superclass.
   * @param errorCode the number of an error message.
   */
  public StorageException( int errorCode)
  {
    // errorCode indexes errorMessages and must be 0..14. Other values throw
    // ArrayIndexOutOfBoundsException.
    super( errorMessages[errorCode]);
  }

  /**
   * The constructor constructs an instance of StorageException and passes
   * an error message to a superclass.
   * @param errorCode the number of an error message.
   * @param e an exception to add to the error message's string.
   */
  public StorageException( int errorCode, Exception e)
  {
    // Appends e's toString; a null e appends "null".
    super( errorMessages[errorCode] + ": " + e);
  }
}
