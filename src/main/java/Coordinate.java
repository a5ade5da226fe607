public class Coordinate {
	
	public double	latitude	= Double.NaN;
	public double	longitude	= Double.NaN;
	public float	altitude	= Float.NaN;
	
 /**
  * last pair of coordinates used for the distance calculation
  */
  private static double  cachedLat1 = Double.NaN;
  private static double  cachedLat2 = Double.NaN;
  private static double  cachedLon1 = Double.NaN;
  private static double  cachedLon2 = Double.NaN;

  private static float  cachedDistance = Float.NaN;
	
	/**
	 * Construct coordinate with
	 *
	 * @param lat the latitude in decimal degrees from equator,
	 * range [-90.0, 90]
	 * @param lon the longitude in degrees from the prime
	 * meridian, range [-180.0, 180.0]
	 * @param alt the altitude in meters from sea level,
	 * positive is above sea level, negative is below sea level
	 *
	 */
	public Coordinate(final double lat, final double lon, final float alt)
	{
		// Latitude and longitude are validated. Altitude is not checked and may be NaN.
		setLatitude(lat);
		setLongitude(lon);
		altitude = alt;
	}
	public final void setLatitude(final double lat )
	{
		// Needed because checkRange's comparisons are all false for NaN and would let it through.
		if (Double.isNaN(lat))
		{
			throw new IllegalArgumentException("latitude " + lat +
					" is invalid");
		}
		checkRange(lat, -90.0, 90.0, "Latitude out of range [-90.0, 90]: ");
		latitude = lat;
	}
	
	public final void setLongitude(final double lon )
	{
		if (Double.isNaN(lon))
		{
			throw new IllegalArgumentException("longitude " + lon +
					" is invalid");
		}
		checkRange(lon, -180.0, 180.0, "Longitude out of range [-180.0, 180]: ");
		longitude = lon;
	}
	
	/**
	 * Calculate the distance to the supplied coordinate.
	 *
	 * @param c1 the other coordinate to use for distance calculation
	 * @return the distance from this coordinate to the passed one
	 * @exception java.lang.NullPointerException if c1 is null
	 */
    public final float distanceTo(Coordinate c1)
    {
        if (c1 == null)
        {  
            throw new NullPointerException("Bad coordinate string (null)");
        }
        // The NaN seeds never compare equal, so the first call always computes.
        if (cachedLat1 == latitude && cachedLon1 == longitude  && cachedLat2 ==c1.latitude && cachedLon2 ==c1.longitude)
        {
             return cachedDistance;
        }
        cachedLat1 = latitude;
        cachedLon1 = longitude;
        cachedLat2 = c1.latitude;
        cachedLon2 = c1.longitude;

        float []opt = new float[2];
        MathUtil.computeDistance(cachedLat1,cachedLon1,cachedLat2,cachedLon2,opt);

        // Index 1 of the result array is taken as the distance.
        cachedDistance = opt[1];
        return cachedDistance;
    }
    /**
     * Checks a value to see if it is within a range of valid values
     *
     * @param value the value to check
     * @param min the lower bound of valid values
     * @param max the upper bound of valid values
     * @param errorMessage the error message to use for an exception
     */
    private static void checkRange(final double value, final double min,
            final double max, final String errorMessage)
    {
        if (value < min || value > max)
        {
            throw new IllegalArgumentException(errorMessage +
                    value);
        }
    }
    /**
     * Get the string representation of a coordinate.
     * @return description of a coordinate
     */
    public String toString()
    {
    	StringBuffer str = new StringBuffer();
    	str.append("Lat:");
    	str.append(this.latitude);
    	str.append(" Lon:");
    	str.append(this.longitude);
    	str.append(" Alt:");
    	str.append(this.altitude);
    	return str.toString();
    }

    /**
     * Compares the supplied object with this coordinate.
     *
     * @param obj is  to be compared
     * @return true if obj is equal to this object
     */
    public boolean equals(final Object obj)
    {
        if (obj == null || !(obj instanceof Coordinate))
        {
            return false;
        }
        if (this == obj)
        {
            return true;
        }

        Coordinate c1 = (Coordinate)obj;
        // A NaN altitude equals only another NaN altitude.
        if(c1.latitude == this.latitude && c1.longitude == this.longitude){
        	if (Float.isNaN(this.altitude))
        	{
        		return Float.isNaN(c1.altitude);
        	}else if(c1.altitude == this.altitude){
        		return true;
        	}
        }
        return false;
    }

    /**
     * Returns the hashCode for this object.
     * @return the hash value of the object.
     */
    public int hashCode()
    {
    	// Derived from toString, which prints latitude, longitude and altitude, the fields equals
    	// compares.
    	return  this.toString().hashCode();
    }
	
}
