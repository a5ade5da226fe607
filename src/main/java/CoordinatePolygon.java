/**
 * A polygon defined by a sequence of coordinates. A polygon is
 * typically used to define a boundary around a real world
 * geographic region. Polygons that cross the date line are
 * handled by shifting negative longitudes by 360 degrees.
 *
 */
public final class CoordinatePolygon extends FixMatcher
{
	/**
	 * Holds copies made in the constructor, so later changes to the caller's array do not affect
	 * the polygon.
	 */
	private Coordinate[]	vertices;
	
	private GeoBox	boundingBox = null;
	//If this polygon crosses the date line
	private boolean crossesDateline = false;
	/**
	 * Cached on first use. This stays correct because vertices never change after construction.
	 */
	private Integer	cachedHashCode = null;

	/**
	 * Constructors a polygon with the given vertices.
	 *
	 * @param vertices an array of vertices
	 * @exception IllegalArgumentException
	 *
	 */
	public CoordinatePolygon(final Coordinate[] vertices)
	{
		// check null vertices
		if (vertices == null){
			throw new NullPointerException();
		}
		// check for valid number of vertices
		if (vertices.length < 3){
			// A polygon needs at least three vertices.
			throw new IllegalArgumentException();
		}
		for (int i = 0; i < vertices.length; i++) {
			//check for null vertices.
			if(vertices[i] == null){
				throw new NullPointerException();
			}
		}

		// compute the bounding box around the polygon. also verify that
		// the polygon does not wrap around the entire earth
		computeBoundingBox(vertices);
		//check for wrapping around earth.
		if(isWrappingPolygon(vertices)){
			throw new IllegalArgumentException();
		}

		// Must be filled before computeCrossesDateline, which reads this.vertices. Each copy is
		// validated again by Coordinate.
		this.vertices = new Coordinate[vertices.length];
		for(int i=0; i< vertices.length;i++){
			this.vertices[i] = new Coordinate(vertices[i].latitude, vertices[i].longitude,vertices[i].altitude);
		}
		
		//Update the date line flag.
		crossesDateline = computeCrossesDateline();
	}

	private Coordinate[] copyVertices(){
		Coordinate[] result = new Coordinate[this.vertices.length];
		for(int i=0; i< this.vertices.length; i++){
			result[i] = new Coordinate(this.vertices[i].latitude, this.vertices[i].longitude,this.vertices[i].altitude);
		}
		return result;
	}

	/**
	 * Test whether the given point is inside the geographic polygon.
	 *
	 * @param point the point to test
	 * @return true if point is contained in polygon otherwise false
	 */
	public final boolean contains(final Coordinate point)
	{
		if (point == null)
		{
			return false;
		}
		// compute the bounding box if necessary
		if (boundingBox == null)
		{
			// Built lazily, after crossesDateline is set, so the dateline branch applies when
			// needed.
			boundingBox = computeBoundingBox(vertices);
		}
		// Cheap rejection before the ray test.
		if (!boundingBox.contains(point))
		{
			return false;
		}
		// the point is inside the bounding box, we now need to determine
		// if the point is in the polygon
		return containsPoint(point);
	}

	/**
	 * Compares the vertices of both polygons.
	 *
	 * @param o the other polygon
	 * @return true if equals otherwise false
	 */
	public final boolean equals(final Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || o.getClass() != this.getClass())
		{
			return false;
		}
		CoordinatePolygon other = (CoordinatePolygon)o;

		// Vertices are compared in order, so the same ring started at another vertex is not equal.
		Coordinate[] otherVertices = other.copyVertices();

		if (vertices.length != otherVertices.length)
			return false;
		for (int i = 0; i < vertices.length; i++){

			if(!vertices[i].equals(otherVertices[i])){
				return false;
			}
		}
		return true;
	}

	/**
	 * Return a hash value for this geographic set. This must be
	 * consistent with equals and is used when comparing polygon
	 * equality.
	 *
	 * @return a hash value for this polygon
	 */
	public final int hashCode()
	{
		if (cachedHashCode != null)
		{
			return cachedHashCode.intValue();
		}
		// Concatenating onto null yields a leading "null". That prefix is the same for every
		// polygon, so equal vertex lists still hash alike.
		String linearPolygon = null;
		for(int i=0; i<vertices.length;i++){
			linearPolygon = linearPolygon+vertices[i].toString();
		}
		cachedHashCode = new Integer(linearPolygon.hashCode());
		return cachedHashCode.intValue();
	}

	/**
	 * returns the longitudinal delta between the 2 coordinates
	 *
	 * @param c1
	 * @param c2
	 * @return
	 */
	private static double calculateLongitudeDelta(Coordinate c1, Coordinate c2)
	{
		// A gap over 180 degrees is measured across the date line. For 170 and -170 the delta is
		// (180-170)+(-170+180) = 20, and for -170 and 170 it is -20 (westward).
		double longitudeDelta = 0.0;
		double c1Longitude = c1.longitude;
		double c2Longitude = c2.longitude;

		if(c1Longitude < c2Longitude){
			// a gap of more than 180 degrees is taken westward across the date line
			if((c2Longitude - c1Longitude) > 180.0)
				longitudeDelta = -(180.0 - c2Longitude + (c1Longitude - -180.0));
			else
				longitudeDelta = (c2Longitude - c1Longitude);
		}
		else if((c1Longitude - c2Longitude) > 180.0)
			longitudeDelta = 180.0 - c1Longitude + (c2Longitude - -180.0);
		else
			longitudeDelta = (c2Longitude - c1Longitude);
		return longitudeDelta;
	}

	/**
	 * Try to determine if a polygon spans the entire earth.
	 *
	 * @param polygon the polygon to check
	 * @return true if polygon wraps around entire earth
	 */
	private static boolean isWrappingPolygon(Coordinate[]  vertices)
	{
		// Sums deltas between consecutive vertices, without the closing edge. A total beyond ±180
		// is treated as wrapping the earth.
		double currentCrossing = 0.0;
        for (int i = 1; i < vertices.length; i++)
        {
        	currentCrossing += calculateLongitudeDelta(vertices[i - 1], vertices[i]);
        }
        if (currentCrossing > 180.0 || currentCrossing < -180.0)
        {
            return true;
        }
        return false;
	}

	/**
	 * True if any consecutive pair is more than 180 degrees apart. The closing edge is not
	 * checked.
	 */
	private boolean computeCrossesDateline(){
		boolean flag = false;
		double currentLongitude = vertices[0].longitude;
        for (int i = 1; i < vertices.length; i++)
        {
                double nextLongitude = vertices[i].longitude;
                // The longitude of c1 is greater than c2.
                if(currentLongitude > nextLongitude){
                        //Check whether this is a point crossing dateline
                        if((currentLongitude - nextLongitude) > 180.0){
                        	flag = true;
                        	break;
                        }
                }
                else{
                        //The longitude of c1 is LE to that of c2
                        //Check whether there is a possibility of dateline is crossed.
                        if((nextLongitude - currentLongitude) > 180.0){
                        	flag = true;
                        	break;
                        }
                }
                currentLongitude = nextLongitude;
        }
		return flag;
	}
	/**
	 * Compute the bounding box that defines the outer boundary of a
	 * polygon.
	 *
	 * @param polygon the polygon to use
	 * @return a bounding box
	 */
	private GeoBox computeBoundingBox(final Coordinate[] vertices)
	{
		// we need to sort out west, south, east and north coordinates. the
		// challenging region in this sort occurs when the polygon crosses
		// the dateline.
		
		double maxLatitude  = -90.0;
		double maxLongitude  = -180.0;
		double minLongitude = 180.0;
		double minLatitude = 90.0;
		
		if(crossesDateline){
			//Set all to the first vertex
			maxLongitude = minLongitude = vertices[0].longitude;
			maxLatitude = minLatitude = vertices[0].latitude;
			
			for (int i = 1; i < vertices.length; i++) 
			{
				double lat= vertices[i].latitude;
				double lon= vertices[i].longitude;

				if (lat > maxLatitude) {
					maxLatitude = lat;
				}
				if (lat < minLatitude) {
					minLatitude = lat;
				}
				if (lon > maxLongitude && ((lon - maxLongitude) < 180)) {
					maxLongitude = lon;
				}
				if (lon < maxLongitude && ((maxLongitude - lon) > 180)) {
					maxLongitude = lon;
				}
				if (lon < minLongitude && ((minLongitude - lon) < 180)) {
					minLongitude = lon;
				}
				if (lon > minLongitude && ((lon - minLongitude) > 180)) {
					minLongitude = lon;
				}
			}
		}
		else{
			for (int i = 0; i < vertices.length; i++) 
			{

				double lat= vertices[i].latitude;
				double lon= vertices[i].longitude;

				if (lat > maxLatitude) {
					maxLatitude = lat;
				}
				if (lat < minLatitude) {
					minLatitude = lat;
				}
				if (lon > maxLongitude) {
					maxLongitude = lon;
				}
				if (lon < minLongitude) {
					minLongitude = lon;
				}
			}
		}
		// The box corners carry NaN altitude.
		return new GeoBox(new Coordinate(minLatitude,	minLongitude,Float.NaN),new Coordinate(maxLatitude,
				maxLongitude, Float.NaN));
	}

	/**
	 * Test whether the given point is inside the geographic polygon
	 * using the even-odd ray crossing rule.
	 *
	 * @param point the point to test
	 * @return true if point is contained in polygon otherwise false
	 * @exception NullPointerException if point is null
	 */
	private boolean containsPoint(Coordinate point){

		// Flag to indicate whether ray intersection to the polygon
		boolean result = false;

		int numVertices = vertices.length;

		double[] tmpVertexLongitude = getLongitudes();
		double[] tmpVertexLatitude = new double[numVertices];

		double lat= point.latitude;
		double lon= point.longitude;

		for (int i = 0; i < numVertices; i++)
			tmpVertexLatitude[i] = vertices[i].latitude;
		if(crossesDateline){
			// The point is shifted the same way as the vertices so both use the 0..360 range.
			if(lon < 0.0){
				//Add 360 to match the shifted vertex longitudes.
				lon = (lon + 360.0);
			}
		}
		// Even-odd rule with j trailing i, which also covers the closing edge. The half-open
		// longitude test counts a vertex hit once and guarantees xj != xi in the division.
		for (int i = 0, j = numVertices - 1; i < numVertices; j = i++)
		{
			double xi = tmpVertexLongitude[i];
			double xj = tmpVertexLongitude[j];
			double yi = tmpVertexLatitude[i];
			double yj = tmpVertexLatitude[j];

			if (((xi <= lon && lon < xj) || (xj <= lon && lon < xi)) && (lat < (yj-yi) *(lon-xi)/(xj-xi)+ yi))
				result = !result;
		}
		return result;
	}

	private double[] getLongitudes(){
		int numVertices = vertices.length;
		double[] tmpVertexLongitude = new double[numVertices];
		for (int i = 0; i < numVertices; i++)
			tmpVertexLongitude[i] = vertices[i].longitude;

		if(crossesDateline)
			for (int i = 0; i < numVertices; i++){
			if(tmpVertexLongitude[i] < 0.0){
				//Convert to +ve value
				tmpVertexLongitude[i] = (tmpVertexLongitude[i] + 360.0);
			}
		}
		return tmpVertexLongitude;
	}
}
