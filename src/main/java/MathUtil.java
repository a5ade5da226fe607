/**
 * Math that CLDC 1.1 lacks.
 */
public final class MathUtil {
	private static final double EARTH_RADIUS = 6371008.8;

	/**
	 * Great-circle (haversine) distance in metres between two points given in degrees, stored at
	 * index 1 of results.
	 */
	public static void computeDistance(double lat1, double lon1, double lat2, double lon2, float[] results) {
		double sinLat = Math.sin(Math.toRadians(lat2 - lat1) / 2);
		double sinLon = Math.sin(Math.toRadians(lon2 - lon1) / 2);
		double a = sinLat * sinLat + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * sinLon * sinLon;
		double b = Math.sqrt(1 - a);
		double angle = (b == 0) ? Math.PI : 2 * atan(Math.sqrt(a) / b);
		results[1] = (float)(EARTH_RADIUS * angle);
	}

	/**
	 * Arc tangent: the argument is halved three times (atan x = 2 atan(x / (1 + sqrt(1 + x*x))))
	 * until it is below 0.2, then the Taylor series is summed.
	 */
	private static double atan(double x) {
		for (int i = 0; i < 3; i++) {
			x = x / (1 + Math.sqrt(1 + x * x));
		}
		double term = x;
		double sum = 0;
		for (int n = 1; n < 20; n += 2) {
			sum += term / n;
			term = -term * x * x;
		}
		return 8 * sum;
	}

	/**
	 * @return the least positive of the two, or the other one when one is not positive
	 */
	public static long minPositive(long a, long b) {
		if (a <= 0) {
			return b;
		}
		if (b <= 0) {
			return a;
		}
		return Math.min(a, b);
	}

	/**
	 * Intervals that are not positive mean the device default and give way to a set interval.
	 */
	public static int minInterval(int a, int b) {
		return (int)minPositive(a, b);
	}
}
