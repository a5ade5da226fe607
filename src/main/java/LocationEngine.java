/**
 * Singleton source of location fixes with listeners for
 * location and status updates.
 *
 */
public abstract class LocationEngine
{
	public static LocationEngine instance = null;
	
	//Peer listeners
	public ServerTimeSync locationListener = null;
	public GeoAlertEvaluator statusListener = null;
	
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

	public abstract void setLocationListener(ServerTimeSync listener);
	public abstract void setStatusListener(GeoAlertEvaluator listener);
	public void stop(){}
	public abstract void start();

	/**
	 * The base class always reports up to date.
	 */
	public boolean isUpToDate(long duration){
		return true;
	}
}
