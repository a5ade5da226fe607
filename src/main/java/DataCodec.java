/*
 * Static helpers that read and write the field-level parts of the binary protocol: time windows,
 * geofences, alert triggers, periodic location specs, notifications and outgoing locations.
 * Decoders read in fixed order from a DataInputStream and build on each other: decodeAlertTrigger
 * reads fences through decodeGeoFence, which reads windows through decodeTimeWindow. Several
 * fields are read and thrown away just to keep the stream aligned. Durations sent as short second
 * counts are turned into milliseconds on read.
 */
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
    byte startHour = inputStream.readByte();
    byte startMinute = inputStream.readByte();
    byte endHour = inputStream.readByte();
    byte endMinute = inputStream.readByte();
    TimeWindow tw = new TimeWindow();
    // E.g. 8:30 gives (8 * 60 + 30) * 60 = 30600 seconds; no ordering between start and end is
    // enforced here.
    tw.start = (startHour * 60 + startMinute) * 60;
    tw.end = (endHour * 60 + endMinute) * 60;
    return tw;
  }
  
  public static Fence decodeGeoFence(DataInputStream inputStream)
    throws IOException
  {
    Fence gf = new Fence();
    gf.days = inputStream.readByte();
    // The window count is a 4-byte int, unlike the byte counts used for fences and specs.
    int l = inputStream.readInt();
    gf.windows = new Vector();
    for (int i = 0; i < l; i++) {
      gf.windows.addElement(decodeTimeWindow(inputStream));
    }
    // The area is read only when the flag byte is 1; otherwise it is left unset here.
    if (inputStream.readByte() == 1) {
    	gf.area = AreaReader.readLocation(inputStream, 1);
    }
    gf.minSpeed = inputStream.readFloat();
    gf.maxSpeed = inputStream.readFloat();
    gf.minDirection = inputStream.readFloat();
    gf.maxDirection = inputStream.readFloat();
    gf.criteria = inputStream.readByte();
    gf.policy = inputStream.readByte();
    // Seconds to milliseconds, e.g. 90 becomes 90000; the short is signed, so at most 32767
    // seconds.
    gf.minBreakInterval = (inputStream.readShort() * 1000);
    return gf;
  }
  
  public static SpecificationAlert decodeAlertTrigger(DataInputStream inputStream, int minorVersion)
    throws IOException
  {
	SpecificationAlert spec = new SpecificationAlert();
    spec.id = inputStream.readUTF();
    // This second string, and the short read after endTime, are consumed only to advance the
    // stream.
    inputStream.readUTF();
    byte fenceCount = inputStream.readByte();
    spec.fences = new Vector();
    for (int i = 0; i < fenceCount; i++) {
      spec.fences.addElement(decodeGeoFence(inputStream));
    }
    spec.startTime = inputStream.readLong();
    spec.endTime = inputStream.readLong();
    inputStream.readShort();
    return spec;
  }
  
  public static PeriodicLocationSpec decodeLocationUpdate(DataInputStream inputStream)
    throws IOException
  {
	  PeriodicLocationSpec spec = new PeriodicLocationSpec();
    spec.id = inputStream.readUTF();
    spec.startTime = inputStream.readLong();
    spec.endTime = inputStream.readLong();
    spec.days = inputStream.readByte();
    int count = inputStream.readInt();
    spec.windows = new Vector();
    for (int j = 0; j < count; j++) {
      spec.windows.addElement(decodeTimeWindow(inputStream));
    }
    // missing or negative thresholds are stored as -1
    spec.requiredHorAcc = inputStream.readFloat();
    // The NaN test is needed because NaN < 0 is false and would otherwise slip through.
    if ((Float.isNaN(spec.requiredHorAcc)) || (spec.requiredHorAcc < 0.0F)) {
    	spec.requiredHorAcc = -1.0F;
    }
    spec.requiredVerAcc = inputStream.readFloat();
    if ((Float.isNaN(spec.requiredVerAcc)) || (spec.requiredVerAcc < 0.0F)) {
    	spec.requiredVerAcc = -1.0F;
    }
    spec.normalInterval = (inputStream.readShort() * 1000);
    // Fast and slow intervals are present only when this flag is 1; otherwise they stay unset.
    if (inputStream.readByte() == 1)
    {
    	spec.fastInterval = (inputStream.readShort() * 1000);
    	spec.slowInterval = (inputStream.readShort() * 1000);
    }
    return spec;
  }
  
  public static Notification decodeNotification(DataInputStream inputStream)
    throws IOException
  {
	Notification notification = new Notification();
    notification.id = inputStream.readUTF();
    // Only the id and text are kept; the long and the two trailing strings are skipped.
    inputStream.readLong();
    notification.text = inputStream.readUTF();
    inputStream.readUTF();
    inputStream.readUTF();
    return notification;
  }
  
  public static void encodeLocation(DataOutputStream outputStream, Location2 location)
    throws IOException
  {
    // A valid location takes 46 bytes: the 1 flag, two 8-byte doubles, three 4-byte floats, an
    // 8-byte time, two 4-byte floats and the method byte. A null or invalid one writes just the 0
    // flag.
    if ((location != null) && (location.isValid()))
    {
      outputStream.writeByte(1);
      AccuracyCoordinate coordinates = location.getCoordinate();
      outputStream.writeDouble(coordinates.latitude);
      outputStream.writeDouble(coordinates.longitude);
      outputStream.writeFloat(coordinates.altitude);
      outputStream.writeFloat(coordinates.horizontalAccuracy);
      outputStream.writeFloat(coordinates.verticalAccuracy);
      outputStream.writeLong(location.getTime());
      outputStream.writeFloat(location.getSpeed());
      outputStream.writeFloat(location.getHeading());
      // positioning method code; 127 when none of the known flags is set
      int i = 127;
      // The first matching flag wins in the order 0x1, 0x8, 0x10, so a method value of 0x9 gives
      // 0.
      if ((location.getLocationMethod() & 0x1) != 0) {
        i = 0;
      } else if ((location.getLocationMethod() & 0x8) != 0) {
        i = 1;
      } else if ((location.getLocationMethod() & 0x10) != 0) {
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
