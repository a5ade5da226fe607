/**
 * Location object used by provider to publish the location fixes
 *
 */
public class Location2 {

	
	/**
	 * @return true if Location is valid
	 */
	public boolean isValid(){
		// The base class is never valid, so the registry never stores, selects or returns a plain
		// Location2. Subclasses must override this.
		return false;
	}
	
	/**
	 * 
	 * @return time in msecs
	 */
	public long getTime(){
		return 0;
	}
	
	/**
   	 *
   	 * @return coordiante
   	 */
    public AccuracyCoordinate getCoordinate(){
    	return null;
    }

    /**
     *
     * @return heading
     */
    public float getHeading(){
    	return 0f;
    }
    
    /**
     * 
     * @return speed
     */
    public float getSpeed(){
    	return 0f;
    }
    
    /**
     * Positioning method of location
     * @return method flags
     */
    public int getLocationMethod(){
    	return 0;
    }

    /**
     *
     * @return addressInfo
     */
    public AddressInfo getAddressInfo(){
    	return null;
    }

	/**
	 * @param name
	 * @return property
	 */
	public String getProperty(String name){
		return null;
	}
}
