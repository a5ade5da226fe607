/**
 * Checked exception pairing a message with a public integer code.
 */
public final class ServiceException
  extends Exception
{
  public int code;

  public ServiceException(String message, int code)
  {
    super(message);
    this.code = code;
  }
}
