/*
 * Adapts the JSR-179 default provider to the registry's LocationService interface, as one shared
 * instance. getState obtains the provider on first use, and init succeeds unless it is out of
 * service. startSession registers this object as the provider's listener. Each locationUpdated
 * call then copies the JSR-179 Location into a LocationFix, keeps it as the last known fix and
 * passes it to the registry. setListener must come before the first callback, and getState or init
 * before startSession, because both depend on fields those calls fill.
 */
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

/**
 * Device type 1: the phone's own GPS, reached through JSR-179. Each fix and state change of the
 * JSR-179 provider is pushed to the registry.
 */
public final class OnDeckProvider implements LocationService, LocationListener {
	private static OnDeckProvider instance;
	private static ProviderCriteria settings = new ProviderCriteria();
	/**
	 * Static and null until the first fix; it stays available after the session stops.
	 */
	private static LocationFix lastFix = null;

	private LocationProvider provider = null;
	private LocationRegistry registry = null;
	private boolean sessionActive = false;

	public static LocationService getInstance(ThresholdSettings thresholds) {
		if (instance == null) {
			instance = new OnDeckProvider();
		}
		return instance;
	}

	public static ProviderCriteria getSettings() {
		return settings;
	}

	public static Location2 getLastKnownFix() {
		return lastFix;
	}

	public void setListener(LocationRegistry registry) {
		this.registry = registry;
	}

	public int getType() {
		return 1;
	}

	public int getState() {
		try {
			if (provider == null) {
				// Null criteria asks JSR-179 for the default provider; a LocationException there
				// is reported as OUT_OF_SERVICE.
				provider = LocationProvider.getInstance(null);
			}
			return provider.getState();
		} catch (LocationException e) {
			return LocationProvider.OUT_OF_SERVICE;
		}
	}

	public boolean init() {
		return getState() != LocationProvider.OUT_OF_SERVICE;
	}

	public boolean isSessionActive() {
		return sessionActive;
	}

	public void startSession(int interval) {
		// -1 timeout and max age ask the provider for its defaults; calling this again replaces
		// the listener, which is how updateInterval changes the interval.
		provider.setLocationListener(this, interval, -1, -1);
		sessionActive = true;
	}

	public void updateInterval(int interval) {
		startSession(interval);
	}

	public void stopSession() {
		// The guard keeps a stop without a started session from touching provider, which may still
		// be null.
		if (sessionActive) {
			provider.setLocationListener(null, -1, -1, -1);
			sessionActive = false;
		}
	}

	public void locationUpdated(LocationProvider source, Location location) {
		QualifiedCoordinates coordinates = location.getQualifiedCoordinates();
		LocationFix fix = new LocationFix();
		// Validity is copied as it is, so invalid fixes still reach the registry.
		fix.valid = location.isValid();
		fix.timestamp = location.getTimestamp();
		fix.coordinates = new AccuracyCoordinate(coordinates.getLatitude(), coordinates.getLongitude(),
				coordinates.getAltitude(), coordinates.getHorizontalAccuracy(), coordinates.getVerticalAccuracy());
		fix.speed = location.getSpeed();
		fix.course = location.getCourse();
		fix.method = location.getLocationMethod();
		lastFix = fix;
		registry.notifyLocation(this, fix);
	}

	public void providerStateChanged(LocationProvider source, int newState) {
		registry.onStateChanged(this, newState);
	}
}
