/**
 * A coordinate with horizontal and vertical accuracy.
 *
 */
public final class AccuracyCoordinate extends Coordinate
{
	/**
	 * vertical accuracy
	 */
	public float verticalAccuracy;

	/**
	 * horizontal accuracy
	 */
	public float horizontalAccuracy;

	/**
	 * Constructor
	 * @param latitude
	 * @param longitude
	 * @param altitude
	 * @param horizontalAccuracy
	 * @param verticalAccuracy
	 */
	public AccuracyCoordinate(final double latitude, final double longitude, final float altitude, 
							final float horizontalAccuracy, final float verticalAccuracy)
	{
		super(latitude, longitude, altitude);

		// Negative accuracy throws IllegalArgumentException. NaN passes, because comparisons with
		// NaN are false. Latitude and longitude are already validated by the superclass.
		setHorizontalAccuracy(horizontalAccuracy);
		setVerticalAccuracy(verticalAccuracy);
	}

	/**
	 * Set horizontal accuracy
	 * @param value
	 */
	private void setHorizontalAccuracy(final float value)
	{
		if (value < 0)
		{
			throw new IllegalArgumentException("Illegal parameter for horizontal accuracy");
		}
		horizontalAccuracy = value;
	}

	/**
	 * Set vertical accuracy
	 * @param value
	 */
	private void setVerticalAccuracy(final float value)
	{
		if (value < 0)
		{
			throw new IllegalArgumentException("Illegal parameter for vertical accuracy");
		}
		verticalAccuracy = value;
	}
}
