import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/**
 * A connection to the tracking server: the queue its worker serves, the login that gets the
 * session id, and the protocol versions to try, newest first.
 */
public abstract class NetworkConnection {
	public static final int NEWEST_VERSION = 2;
	public static final int OLDEST_VERSION = 1;
	private static final byte LOGIN = 60;

	/**
	 * Session ids, keyed by network type as a decimal string.
	 */
	protected static Hashtable sessionIds = new Hashtable();
	protected static Vector instances = new Vector();
	protected static Timer timer = new Timer();

	protected Vector queue = new Vector();
	protected boolean closed = false;
	protected boolean resending = false;
	protected long bytesSent = 0L;
	protected long bytesReceived = 0L;
	protected String url;
	protected String userId;
	protected int networkType;
	/**
	 * The protocol version in use.
	 */
	public int currentVersion = NEWEST_VERSION;

	public abstract void send(HttpExchange exchange);

	public abstract void receive(HttpExchange exchange);

	public abstract void startWorker(int networkId);

	public final void init(String url, String userId, int networkType) {
		this.url = url;
		this.userId = userId;
		this.networkType = networkType;
		startWorker(networkType);
	}

	/**
	 * Logs in with the given protocol version and keeps the session id.
	 * @throws ServiceException 407 when the server refuses the version, else the mapped HTTP code
	 */
	public final void authenticate(int version) throws ServiceException {
		String key = Integer.toString(networkType);
		sessionIds.remove(key);
		HttpExchange login = new HttpExchange();
		login.url = url;
		login.bufferResponse = true;
		login.watchdogDelay = 60000L;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			MessageCodec.writeHeader(out, 0, LOGIN, version);
			MessageCodec.writeString(userId, out);
			login.requestBody = bytes.toByteArray();
			send(login);
			if (login.responseCode != 200) {
				throw new ServiceException("Login failed", login.responseCode);
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(login.responseBody));
			MessageCodec.checkEnvelope(in);
			sessionIds.put(key, in.readUTF());
		} catch (ProtocolException e) {
			throw new ServiceException("Protocol version " + version + " refused", 407);
		} catch (IOException e) {
			throw new ServiceException("Bad login answer", 406);
		}
	}

	/**
	 * Steps to the next older protocol version.
	 * @return that version, or -1 when there is none
	 */
	public final int nextVersion() {
		if (currentVersion <= OLDEST_VERSION) {
			return -1;
		}
		return --currentVersion;
	}

	/**
	 * Stops the worker; exchanges received afterwards are dropped.
	 */
	public final void close() {
		synchronized (queue) {
			closed = true;
			queue.notifyAll();
		}
	}
}
