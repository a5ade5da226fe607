import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public abstract class DataCodec
{
  // Reads start and end as hour/minute bytes and converts them to seconds of the day.
  public static TimeWindow decodeTimeWindow(DataInputStream inputStream)
    throws IOException
  {
    byte numOfEntries = inputStream.readByte();
    byte startMinute = inputStream.readByte();
    byte endHour = inputStream.readByte();
    byte endMinute = inputStream.readByte();
    TimeWindow tw = new TimeWindow();
    // Hour and minute bytes become seconds of the day, e.g. 8 and 30 give (8*60+30)*60 = 30600.
    tw.startTime = (numOfEntries * 60 + startMinute) * 60;
    tw.endTime = (endHour * 60 + endMinute) * 60;
    return tw;
  }
  
  /**
   * Layout: a type byte and an int count of time windows. Then a flag byte, followed by a location
   * only when it is 1. Then the bounding box as four floats, priority and mode bytes, and a
   * duration short in seconds.
   */
  public static Fence decodeGeoFence(DataInputStream inputStream)
    throws IOException
  {
    Fence gf = new Fence();
    gf.type = inputStream.readByte();
    int l = inputStream.readInt();
    gf.windows = new Vector();
    for (int i = 0; i < l; i++) {
      gf.windows.addElement(decodeTimeWindow(inputStream));
    }
    if (inputStream.readByte() == 1) {
    	gf.location = AreaReader.readLocation(inputStream, 1);
    }
    gf.minLatitude = inputStream.readFloat();
    gf.minLongitude = inputStream.readFloat();
    gf.maxLatitude = inputStream.readFloat();
    gf.maxLongitude = inputStream.readFloat();
    gf.priority = inputStream.readByte();
    gf.mode = inputStream.readByte();
    // Seconds become milliseconds, e.g. 90 gives 90000. The short is signed, so the duration is at
    // most 32767 seconds.
    gf.durationMs = (inputStream.readShort() * 1000);
    return gf;
  }
  
  public static AlertTriggerSpec decodeAlertTrigger(DataInputStream inputStream, int minorVersion)
    throws IOException
  {
	AlertTriggerSpec spec = new AlertTriggerSpec();
    spec.id = inputStream.readUTF();
    // A UTF after the id and the trailing short are unused. They are still read to keep the stream
    // aligned for the next spec.
    inputStream.readUTF();
    byte fenceCount = inputStream.readByte();
    spec.conditions = new Vector();
    for (int i = 0; i < fenceCount; i++) {
      spec.conditions.addElement(decodeGeoFence(inputStream));
    }
    spec.validFrom = inputStream.readLong();
    spec.validUntil = inputStream.readLong();
    inputStream.readShort();
    return spec;
  }
  
  public static PeriodicLocationReportingSpec decodeLocationUpdate(DataInputStream inputStream)
    throws IOException
  {
	  PeriodicLocationReportingSpec spec = new PeriodicLocationReportingSpec();
    spec.id = inputStream.readUTF();
    spec.validFrom = inputStream.readLong();
    spec.validUntil = inputStream.readLong();
    spec.reportType = inputStream.readByte();
    int count = inputStream.readInt();
    spec.conditions = new Vector();
    for (int j = 0; j < count; j++) {
      spec.conditions.addElement(decodeTimeWindow(inputStream));
    }
    // missing or negative thresholds are stored as -1
    spec.minDistance = inputStream.readFloat();
    if ((Float.isNaN(spec.minDistance)) || (spec.minDistance < 0.0F)) {
    	spec.minDistance = -1.0F;
    }
    spec.minSpeed = inputStream.readFloat();
    if ((Float.isNaN(spec.minSpeed)) || (spec.minSpeed < 0.0F)) {
    	spec.minSpeed = -1.0F;
    }
    // Seconds become milliseconds, like the other short durations.
    spec.intervalMs = (inputStream.readShort() * 1000);
    // The min and max intervals are present only when this flag byte is 1. Otherwise those fields
    // are left untouched.
    if (inputStream.readByte() == 1)
    {
    	spec.minIntervalMs = (inputStream.readShort() * 1000);
    	spec.maxIntervalMs = (inputStream.readShort() * 1000);
    }
    return spec;
  }
  
  public static Notification decodeNotification(DataInputStream inputStream)
    throws IOException
  {
	Notification notification = new Notification();
    notification.id = inputStream.readUTF();
    // The long and the two trailing UTF strings are read and dropped to keep the stream aligned.
    inputStream.readLong();
    notification.text = inputStream.readUTF();
    inputStream.readUTF();
    inputStream.readUTF();
    return notification;
  }
  
  public static void encodeLocation(DataOutputStream outputStream, LocationFix location)
    throws IOException
  {
    // A valid location is written as a 1 byte followed by its fields. Anything else is written as
    // a single 0 byte.
    if ((location != null) && (location.isValid()))
    {
      outputStream.writeByte(1);
      FixCoordinates coordinates = location.getCoordinates();
      outputStream.writeDouble(coordinates.latitude);
      outputStream.writeDouble(coordinates.longitude);
      outputStream.writeFloat(coordinates.altitude);
      outputStream.writeFloat(coordinates.horizontalAccuracy);
      outputStream.writeFloat(coordinates.verticalAccuracy);
      outputStream.writeLong(location.getTimestamp());
      outputStream.writeFloat(location.getSpeed());
      outputStream.writeFloat(location.getCourse());
      // positioning method code; 127 when none of the known flags is set
      int i = 127;
      // The first matching flag wins, checked in the order 0x1, 0x8, 0x10. For example, a method
      // of 0x9 writes 0.
      if ((location.getMethod() & 0x1) != 0) {
        i = 0;
      } else if ((location.getMethod() & 0x8) != 0) {
        i = 1;
      } else if ((location.getMethod() & 0x10) != 0) {
        i = 2;
      }
      outputStream.writeByte(i);
    }
    else
    {
      outputStream.writeByte(0);
    }
  }
}
