/**
 * Singleton platform monitor with listeners for
 * the clock check and battery level updates.
 *
 */
public abstract class LocationEngine
{
	public static LocationEngine instance = null;
	
	//Peer listeners
	public ServerTimeSync clockListener = null;
	public GeoAlertEvaluator batteryListener = null;
	
	/**
	 * Created on the first call as a PlatformTimeSync and started once.
	 */
	public static LocationEngine getInstance()
	{
		if (instance == null) 
		{
			instance = new PlatformTimeSync();
			instance.start();
		}
		return instance;
	}

	public abstract void setClockListener(ServerTimeSync listener);
	public abstract void setBatteryListener(GeoAlertEvaluator listener);
	public void stop(){}
	public abstract void start();

	/**
	 * The base class always reports up to date.
	 */
	public boolean isUpToDate(long duration){
		return true;
	}
}
