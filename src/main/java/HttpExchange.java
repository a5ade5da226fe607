import java.io.InputStream;

/**
 * One request to the server and its answer, queued on a NetworkConnection. The listener is called
 * with the exchange once the answer or a failure code is in.
 */
public final class HttpExchange {
	public String url;
	public byte[] requestBody;
	public byte[] responseBody;
	public InputStream responseStream;
	public int responseCode;
	/**
	 * Watchdog delay in milliseconds; 0 sends without one.
	 */
	public long watchdogDelay;
	/**
	 * Reads the whole answer into responseBody instead of handing over responseStream.
	 */
	public boolean bufferResponse;
	/**
	 * Logs in first when there is no session, and again after a 401.
	 */
	public boolean needsSession;
	public boolean aborted;
	public Listener listener;
}
