/**
 * The evaluator's location provider: a request registered with LocationRegistry that forwards
 * device state changes to its listener.
 */
public final class LocationSource implements LocationRequest {
	private int registrationId;
	private int maxAge = -1;
	private GeoAlertEvaluator listener = null;

	/**
	 * Registers a new source with the devices matching the settings.
	 */
	public static LocationSource create(ThresholdSettings settings) throws GeoException {
		LocationSource source = new LocationSource();
		source.registrationId = LocationRegistry.getInstance().registerRequest(settings, source);
		if (source.registrationId == -1) {
			throw new GeoException("No location device");
		}
		return source;
	}

	/**
	 * Starts the device session with the interval in seconds; a null listener stops it.
	 */
	public final void startUpdates(GeoAlertEvaluator listener, int interval, int timeout, int maxAge) {
		this.listener = listener;
		this.maxAge = maxAge;
		if (listener == null) {
			LocationRegistry.getInstance().stopSession(registrationId);
		} else {
			LocationRegistry.getInstance().startSession(registrationId, interval);
		}
	}

	/**
	 * Waits up to timeout seconds for a fix.
	 */
	public final Location2 getFix(int timeout) throws GeoException, InterruptedException {
		Location2 fix = LocationRegistry.getInstance().getLocation(registrationId, timeout, maxAge);
		if (fix == null) {
			throw new GeoException("No fix within " + timeout + " s");
		}
		return fix;
	}

	public static Location2 getLastFix() {
		return LocationRegistry.getBestLocation();
	}

	public final void setState(int state) {
		if (listener != null) {
			listener.onProviderStateChanged(state);
		}
	}
}
