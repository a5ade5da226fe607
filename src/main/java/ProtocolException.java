/**
 * Checked exception carrying only a message, declared by the protocol decoders.
 */
public final class ProtocolException
  extends Exception
{
  public ProtocolException(String message)
  {
    super(message);
  }
}
