/**
 * A fix published by a location device.
 */
public final class LocationFix extends Location2 {
	public boolean valid;
	public long timestamp;
	public AccuracyCoordinate coordinates;
	/**
	 * Both start as NaN, so a fix whose device never sets them reports no speed or heading.
	 */
	public float speed = Float.NaN;
	public float course = Float.NaN;
	public int method;

	/**
	 * @return a fix that is not valid
	 */
	public static LocationFix createEmpty() {
		// The new fix has valid false, timestamp 0 and null coordinates.
		return new LocationFix();
	}

	public boolean isValid() {
		return valid;
	}

	public long getTime() {
		return timestamp;
	}

	public AccuracyCoordinate getCoordinate() {
		return coordinates;
	}

	public float getHeading() {
		return course;
	}

	public float getSpeed() {
		return speed;
	}

	public int getLocationMethod() {
		return method;
	}

	public String toString() {
		// With null coordinates the text starts with "null".
		return coordinates + " Speed:" + speed + " Course:" + course;
	}
}
