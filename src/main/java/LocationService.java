/**
 * A location device that LocationRegistry drives. It pushes its fixes to the registry through
 * notifyLocation and its state changes through onStateChanged.
 */
public interface LocationService {
	public void setListener(LocationRegistry registry);

	/**
	 * @return the device type, 0..2
	 */
	public int getType();

	/**
	 * @return one of the LocationProvider states
	 */
	public int getState();

	/**
	 * Opens the device.
	 * @return true when it opened
	 */
	public boolean init();

	public boolean isSessionActive();

	/**
	 * Starts delivering fixes, one each interval seconds; -1 is the device default.
	 */
	public void startSession(int interval);

	public void updateInterval(int interval);

	public void stopSession();
}
