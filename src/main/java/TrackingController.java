import java.util.Vector;

/**
 * Drives the application: points the server address at the JAD's settings, opens the connection
 * with the saved user id, starts the agent and shows what happens on the main canvas.
 */
public final class TrackingController {
	/* Status lines in screen order; each is labelled by the language file entry of its index + 1 */
	public static final int STATE = 0, USER = 1, SERVER = 2, CLOCK = 3, POSITION = 4, REPORTS = 5, NOTIFICATION = 6, ERROR = 7;

	private TrackMeMidlet midlet;
	private String[] status = new String[8];
	private NetworkConnection connection = null;
	private GeoAgentImpl agent = null;

	public TrackingController(TrackMeMidlet midlet) {
		this.midlet = midlet;
		// the log form's Back returns to the main screen and its filter needs the display
		AppLog.getInstance();
		AppLog.setListener(midlet.screen);
		AppLog.setDisplay(TrackMeMidlet.display);
	}

	/**
	 * Starts tracking for the user id saved by the settings screen.
	 */
	public final void start() {
		String host = midlet.getAppProperty("SERVER_URL");
		String port = midlet.getAppProperty("SERVER_PORT");
		ServerConfig.checkAddress(host, Integer.parseInt(port));
		String url = ServerConfig.getUrl();
		ServerConfig.setUrl("http://" + host + ":" + port + url.substring(url.indexOf('/', "http://".length())));
		show(USER, midlet.screen.userId);
		show(SERVER, ServerConfig.getUrl());
		connection = new HttpConnectionTask().createInstance(1, ServerConfig.getUrl(), midlet.screen.userId);
		agent = new GeoAgentImpl(this, connection);
		agent.start();
	}

	/**
	 * Tracking goes on while paused, since nothing restarts it on resume.
	 */
	public final void pauseSession() {
		show(STATE, LocalizedResources.getInstance().getString(10));
	}

	public final void stop() {
		if (agent != null) {
			agent.stop();
		}
		LocationRegistry.shutdown();
		if (connection != null) {
			connection.close();
		}
		AppLog.show();
	}

	/**
	 * Sets one status line and shows all of them; any other line than STATE ends a pause note.
	 */
	public final synchronized void show(int line, String text) {
		LocalizedResources labels = LocalizedResources.getInstance();
		status[line] = text;
		if (line != STATE) {
			status[STATE] = labels.getString(9);
		}
		Vector lines = new Vector();
		for (int i = 0; i < status.length; i++) {
			if (status[i] != null) {
				lines.addElement(labels.getString(i + 1) + ": " + status[i]);
			}
		}
		midlet.screen.setLines(lines);
	}
}
