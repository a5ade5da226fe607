/*
 * Turns the evaluator's reports into server requests, and the server's answers into evaluator
 * changes and screen lines. Each notify method encodes a request with the connection's current
 * protocol version and hands it to post, which queues an HttpExchange tagged with one of four
 * kinds. onAnswer later decodes the answer by kind, passes each decoded spec through apply and
 * shows each notification. Encoding and answer failures are shown on the error line, not thrown.
 */
import java.util.Vector;

/**
 * The evaluator's listener and the clock's time source: sends what the evaluator reports to the
 * server, applies the specs that the server answers with, and shows it all through the
 * controller.
 */
public final class GeoAgentImpl {
	/**
	 * onAnswer picks its decoder by this kind; BREAKAGE falls into the last branch, so any kind
	 * other than the first three is decoded as an alert-triggered answer.
	 */
	private static final int FETCH = 0, SYNC = 1, UPDATE = 2, BREAKAGE = 3;

	private TrackingController controller;
	private NetworkConnection connection;
	private GeoAlertEvaluator evaluator = new GeoAlertEvaluator();
	/**
	 * Counts decoded update and breakage answers for the reports line; it changes only in
	 * onAnswer.
	 */
	private int reports = 0;

	public GeoAgentImpl(TrackingController controller, NetworkConnection connection) {
		this.controller = controller;
		this.connection = connection;
	}

	/**
	 * Starts the evaluator and fetches the specs to evaluate.
	 */
	public final void start() {
		try {
			// The evaluator is started before the fetch is posted, so specs from the fetch answer
			// go to a running evaluator.
			evaluator.start(this);
			post(AlertCodec.encodeFetchAlertSpecsRequest((byte)0, connection.currentVersion), FETCH);
		} catch (Exception e) {
			controller.show(TrackingController.ERROR, e.toString());
		}
	}

	public final void stop() {
		evaluator.stop();
	}

	/**
	 * Called by ServerTimeSync, which waits until setServerTime is called from the answer.
	 */
	public final void notifyTimeSyncRequest() {
		try {
			post(AlertCodec.encodeSyncTimeRequest(connection.currentVersion), SYNC);
		} catch (Exception e) {
			controller.show(TrackingController.ERROR, e.toString());
		}
	}

	public final void notifyLocationUpdate(PeriodicLocationSpec request) {
		try {
			post(AlertCodec.encodeLocationUpdateRequest(request, connection.currentVersion), UPDATE);
		} catch (Exception e) {
			controller.show(TrackingController.ERROR, e.toString());
		}
	}

	public final void notifySpecificationBreakage(SpecificationAlert alert) {
		// Set on the alert before encoding, so the encoder adds spec info only while the alert is
		// active.
		alert.includeSpecInfo = alert.isActive;
		try {
			post(AlertCodec.encodeAlertTriggeredRequest(alert, connection.currentVersion), BREAKAGE);
		} catch (Exception e) {
			controller.show(TrackingController.ERROR, e.toString());
		}
	}

	public final void notifyPosition(Location2 fix) {
		// A null fix shows "-"; otherwise latitude and longitude, e.g. "51.505, -0.125".
		controller.show(TrackingController.POSITION, fix == null ? "-"
				: fix.getCoordinate().latitude + ", " + fix.getCoordinate().longitude);
	}

	public final void notifyError(int code, String message, SpecRecord spec) {
		// spec.id is read, so spec must not be null here; code is not shown.
		controller.show(TrackingController.ERROR, message + " [" + spec.id + "]");
	}

	/**
	 * kind is final so the anonymous listener can capture it and pass it back to onAnswer.
	 */
	private void post(byte[] request, final int kind) {
		HttpExchange exchange = new HttpExchange();
		exchange.url = ServerConfig.getUrl();
		exchange.requestBody = request;
		exchange.bufferResponse = true;
		exchange.needsSession = true;
		exchange.watchdogDelay = 60000L;
		exchange.listener = new Listener() {
			public void onEvent(HttpExchange answer) {
				onAnswer(kind, answer);
			}
		};
		// Only queues the exchange, so post returns before the answer; the result arrives later
		// through the listener.
		connection.receive(exchange);
	}

	/**
	 * Runs on the connection's thread.
	 */
	private void onAnswer(int kind, HttpExchange answer) {
		// Both start empty, so a SYNC answer, or one that fails before decoding, applies and shows
		// nothing in the loops below.
		Vector specs = new Vector();
		Vector notifications = new Vector();
		long serverTime = 0;
		try {
			if (answer.responseCode != 200) {
				throw new ServiceException("HTTP error", answer.responseCode);
			}
			if (kind == SYNC) {
				serverTime = AlertCodec.decodeSyncTimeResponse(answer.responseBody);
				// Server time minus local time, e.g. 10 250 from the server against 10 000 locally
				// shows "offset 250 ms".
				controller.show(TrackingController.CLOCK, "offset " + (serverTime - System.currentTimeMillis()) + " ms");
			} else if (kind == FETCH) {
				specs = AlertCodec.decodeFetchAlertSpecResponse(answer.responseBody, connection.currentVersion);
			} else if (kind == UPDATE) {
				AlertCodec.decodeAlertUpdate(answer.responseBody, connection.currentVersion, specs, notifications);
				// Pre-increment, so the first decoded update shows "1".
				controller.show(TrackingController.REPORTS, ++reports + "");
			} else {
				AlertCodec.decodeAlertTriggeredResponse(answer.responseBody, connection.currentVersion, specs, notifications);
				controller.show(TrackingController.REPORTS, ++reports + "");
			}
			// Specs are applied before notifications are shown, and only if decoding got this far
			// without throwing.
			for (int i = 0; i < specs.size(); i++) {
				apply((SpecRecord)specs.elementAt(i));
			}
			for (int i = 0; i < notifications.size(); i++) {
				controller.show(TrackingController.NOTIFICATION, ((Notification)notifications.elementAt(i)).text);
			}
		} catch (ServiceException e) {
			controller.show(TrackingController.ERROR, e.getMessage() + " " + e.code);
		} catch (Exception e) {
			controller.show(TrackingController.ERROR, e.toString());
		} finally {
			// Runs even when the answer failed, so ServerTimeSync, which waits for this call, is
			// released; serverTime is still 0 in that case.
			if (kind == SYNC) {
				ServerTimeSync.getInstance().setServerTime(serverTime);
			}
		}
	}

	/**
	 * Type 3 removes the spec; any other adds it or replaces the one with its id.
	 */
	private void apply(SpecRecord spec) throws ServiceException {
		if (spec.type == 3) {
			evaluator.removeAlert(spec);
		} else if (spec instanceof SpecificationAlert) {
			evaluator.removeAlert(spec);
			evaluator.addEvaluation((SpecificationAlert)spec);
		} else {
			// Any other record is cast to PeriodicLocationSpec; a ClassCastException here reaches
			// the catch in onAnswer and is shown as an error.
			evaluator.updateRequest((PeriodicLocationSpec)spec);
		}
	}
}
