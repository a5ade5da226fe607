/**
 * Single-method callback that receives each HttpExchange passed to onEvent.
 */
public abstract interface Listener
{
  public abstract void onEvent(HttpExchange exchange);
}
