/**
 * Represents a geographic box bounded by latitude, longitude and altitude, and tests whether a
 * coordinate lies inside it. The constructor takes the lower and upper corners, checks that the
 * latitudes are in order, and passes the values to setBounds, which checks their ranges. The
 * longitude pair is kept exactly as given, so a box may cross the 180th meridian. contains checks
 * latitude first, then longitude, and treats the longitude range as wrapped when its minimum
 * exceeds its maximum. equals compares the two rebuilt corner coordinates, and hashCode caches the
 * hash of toString.
 */
public final class GeoBox extends FixMatcher {
   private double minLatitude;
   private double maxLatitude;
   private double minLongitude;
   private double maxLongitude;
   public float minAltitude;
   public float maxAltitude;
   /**
    * Filled on the first hashCode call. It stays valid because the four bounds are set only in the
    * constructor, and toString, which the hash is taken from, includes no altitude.
    */
   private Integer cachedHashCode = null;

   public GeoBox(Coordinate lower, Coordinate upper) {
      if(lower != null && upper != null) {
         // Only the latitude order is checked. A lower longitude greater than the upper one is
         // accepted, and contains later reads it as a box that wraps the 180th meridian.
         if(upper.latitude < lower.latitude) {
            throw new IllegalArgumentException(" order of coordinates is invalid");
         } else {
            this.minAltitude = lower.altitude;
            this.maxAltitude = upper.altitude;
            this.setBounds(upper.latitude, lower.latitude, upper.longitude, lower.longitude);
         }
      } else {
         throw new NullPointerException("coordinates must not be null");
      }
   }

   /**
    * Builds the lower corner from the minimum values and the upper corner from the maximum values,
    * so equals compares the altitudes as well as the four bounds.
    */
   private Coordinate[] getCorners() {
      return new Coordinate[]{new Coordinate(this.minLatitude, this.minLongitude, this.minAltitude), new Coordinate(this.maxLatitude, this.maxLongitude, this.maxAltitude)};
   }

   public final boolean contains(Coordinate point) {
      if(point == null) {
         return false;
      } else {
         double latitude;
         // Both bounds are inclusive, so a point lying exactly on minLatitude or maxLatitude
         // passes.
         if((latitude = point.latitude) < this.minLatitude || latitude > this.maxLatitude) {
            return false;
         } else {
            double longitude = point.longitude;
            // a box whose minimum longitude exceeds its maximum wraps around the 180th meridian
            if(this.minLongitude > this.maxLongitude) {
               // With minLongitude 170 and maxLongitude -170, longitude 175 is kept because it is
               // not below 170. Longitude 0 is below 170 and above -170, so it is rejected.
               if(longitude < this.minLongitude && longitude > this.maxLongitude) {
                  return false;
               }
            } else if(longitude > this.maxLongitude || longitude < this.minLongitude) {
               return false;
            }

            return true;
         }
      }
   }

   public final String toString() {
      return "GeographicArea:Box[" + this.minLatitude + ":" + this.minLongitude + ":" + this.maxLatitude + ":" + this.maxLongitude + "]";
   }

   public final boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(other != null && other.getClass() == this.getClass()) {
         Coordinate[] theirs = ((GeoBox)other).getCorners();
         Coordinate[] mine;
         if((mine = this.getCorners()).length != theirs.length) {
            return false;
         } else {
            for(int i = 0; i < mine.length; ++i) {
               if(!mine[i].equals(theirs[i])) {
                  return false;
               }
            }

            return true;
         }
      } else {
         return false;
      }
   }

   public final int hashCode() {
      if(this.cachedHashCode == null) {
         this.cachedHashCode = new Integer(this.toString().hashCode());
      }

      return this.cachedHashCode.intValue();
   }

   /**
    * Latitudes must lie within plus or minus 90 and longitudes within plus or minus 180. If any of
    * the four is out of range, nothing is assigned and an IllegalArgumentException without a
    * message is thrown.
    */
   private void setBounds(double maxLat, double minLat, double maxLon, double minLon) {
      if(maxLat >= -90.0D && maxLat <= 90.0D && minLat >= -90.0D && minLat <= 90.0D && maxLon >= -180.0D && maxLon <= 180.0D && minLon >= -180.0D && minLon <= 180.0D) {
         this.maxLatitude = maxLat;
         this.minLatitude = minLat;
         this.maxLongitude = maxLon;
         this.minLongitude = minLon;
      } else {
         throw new IllegalArgumentException();
      }
   }
}
