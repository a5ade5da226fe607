/*
 * Builds and parses binary messages for alert specifications, alert-triggered reports, periodic
 * location updates and time sync. Each encoder writes a header through MessageCodec.writeHeader
 * with a message-type byte and the minor version, then a payload in DataOutputStream form. Each
 * decoder first passes the stream to MessageCodec.checkEnvelope, then reads fields in exactly the
 * order the sender wrote them. decodeAlertSpecs and decodeNotifications are shared readers that
 * append into Vectors supplied by the caller, so results come back through those lists. Streams
 * are closed in finally blocks, where close failures are swallowed or only logged.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class AlertCodec
{
  /**
   * Reads one group per application id, each holding new specs and then ids of specs to delete,
   * followed by one list of periodic location specs. Everything lands in the same Vector in read
   * order, so it mixes SpecificationAlert, SpecRecord and PeriodicLocationSpec objects. Counts are
   * read as signed bytes, so a count byte above 127 reads as negative and its loop runs zero
   * times.
   */
  private static void decodeAlertSpecs(DataInputStream inStream, Vector alertSpecList, int minorVersion)
    throws IOException
  {
    AppLog.getInstance();
    AppLog.log(0, "decodeAlertSpecs[");
    int applicationIdCount = inStream.readByte();
    AppLog.getInstance();
    AppLog.log(0, "nrOfAppkeys=" + applicationIdCount);
    // Counts the groups down; every spec read inside one pass gets that group's application id.
    while (applicationIdCount > 0)
    {
      String applicationId = MessageCodec.readNullableString(inStream);
      int specCount = inStream.readByte();
      AppLog.getInstance();
      AppLog.log(0, "applicationId=" + applicationId);
      AppLog.getInstance();
      AppLog.log(0, "# of EvalSpecs=" + specCount);
      for (int j = 0; j < specCount; j++)
      {
        SpecificationAlert spec = DataCodec.decodeAlertTrigger(inStream, minorVersion);
        // decodeAlertTrigger sets no application id, so the id read once per group is copied onto
        // each spec here.
        spec.applicationId = applicationId;
        alertSpecList.addElement(spec);
        AppLog.getInstance();
        AppLog.log(0, "EvalSpec#" + j + ":" + spec.id);
      }
      int deleteCount = inStream.readByte();
      AppLog.getInstance();
      AppLog.log(0, "# of EvalSpecs ToBeDeleted:=" + deleteCount);
      // specs to be deleted only carry their id and are marked with state 3
      for (int j = 0; j < deleteCount; j++)
      {
        SpecRecord spec = new SpecRecord();
        spec.id = inStream.readUTF();
        spec.applicationId = applicationId;
        spec.type = 3;
        alertSpecList.addElement(spec);
        AppLog.getInstance();
        AppLog.log(0, "EvalSpec#" + j + ":" + spec.id);
      }
      applicationIdCount--;
    }
    // The location-spec list follows all groups and is not tagged with any application id.
    int plrSpecCount = inStream.readByte();
    AppLog.getInstance();
    AppLog.log(0, "nrOfPLRs=" + plrSpecCount);
    for (int j = 0; j < plrSpecCount; j++)
    {
      PeriodicLocationSpec plr = DataCodec.decodeLocationUpdate(inStream);
      alertSpecList.addElement(plr);
      AppLog.getInstance();
      AppLog.log(0, "PLRSpec#" + j + ":" + plr.id);
    }
    AppLog.getInstance();
    AppLog.log(0, "]");
  }
  
  /**
   * Uses the same grouped layout as the spec reader: per application id, a byte count of
   * notifications, each tagged with that id before being appended.
   */
  private static void decodeNotifications(DataInputStream inStream, Vector notificationList)
    throws IOException
  {
    AppLog.getInstance();
    AppLog.log(0, "decodeNotifications[");
    int applicationIdCount = inStream.readByte();
    AppLog.getInstance();
    AppLog.log(0, "nrOfAppKeys=" + applicationIdCount);
    for (int i = 0; i < applicationIdCount; i++)
    {
      String applicationId = MessageCodec.readNullableString(inStream);
      AppLog.getInstance();
      AppLog.log(0, "ApplicationId#" + i + ":" + applicationId);
      int notificationCount = inStream.readByte();
      AppLog.getInstance();
      AppLog.log(0, "nrOfNotifications=" + notificationCount);
      for (int j = 0; j < notificationCount; j++)
      {
        Notification notification = DataCodec.decodeNotification(inStream);
        notification.applicationId = applicationId;
        notificationList.addElement(notification);
        AppLog.getInstance();
        AppLog.log(0, "Notification#" + j + ":" + notification.id);
      }
    }
    AppLog.getInstance();
    AppLog.log(0, "]");
  }
  
  /**
   * Payload is just the one downloadPolicy byte after a header with type byte 61.
   */
  public static byte[] encodeFetchAlertSpecsRequest(byte downloadPolicy, int minorVersion)
    throws IOException
  {
    AppLog.getInstance();
    AppLog.log(0, "encodeFetchAlertSpecsRequest[ downloadPolicy=" + downloadPolicy + " ]");
    ByteArrayOutputStream out = null;
    DataOutputStream outStream = null;
    try
    {
      out = new ByteArrayOutputStream();
      outStream = new DataOutputStream(out);
      MessageCodec.writeHeader(outStream, 0, (byte)61, minorVersion);
      outStream.writeByte(downloadPolicy);
      // The byte array is taken before the finally block closes the streams; DataOutputStream
      // passes writes straight through, so every written byte is already in the array.
      return out.toByteArray();
    }
    finally
    {
      try
      {
        if (outStream != null) {
          outStream.close();
        }
        if (out != null) {
          out.close();
        }
      }
      catch (Exception ignored) {}
    }
  }
  
  /**
   * The envelope is checked first so that decodeAlertSpecs starts reading at the payload.
   */
  public static Vector decodeFetchAlertSpecResponse(byte[] message, int minorVersion)
    throws IOException, ProtocolException
  {
    ByteArrayInputStream in = null;
    DataInputStream inStream = null;
    Vector alertSpecList = new Vector();
    AppLog.getInstance();
    AppLog.log(0, "decodeFetchAlertSpecResponse");
    try
    {
      in = new ByteArrayInputStream(message);
      inStream = new DataInputStream(in);
      MessageCodec.checkEnvelope(inStream);
      decodeAlertSpecs(inStream, alertSpecList, minorVersion);
    }
    finally
    {
      try
      {
        if (inStream != null) {
          inStream.close();
        }
        if (in != null) {
          in.close();
        }
      }
      catch (Exception ignored) {}
    }
    return alertSpecList;
  }
  
  public static byte[] encodeAlertTriggeredRequest(SpecificationAlert spec, int minorVersion)
    throws IOException
  {
    AppLog.getInstance();
    AppLog.log(0, "encodeAlertTriggeredRequest[ specId=" + spec.id + " ]");
    ByteArrayOutputStream out = null;
    DataOutputStream outStream = null;
    try
    {
      out = new ByteArrayOutputStream();
      outStream = new DataOutputStream(out);
      MessageCodec.writeHeader(outStream, 0, (byte)63, minorVersion);
      DataCodec.encodeLocation(outStream, spec.location);
      // Writes to the raw byte stream rather than outStream; the bytes stay in order only because
      // DataOutputStream does no buffering of its own.
      CellIdSerializer.writeCellId(spec.cellInfo, out);
      if (spec.includeSpecInfo)
      {
        // A 1 byte precedes each of the two strings, while a lone 0 replaces the whole block when
        // includeSpecInfo is false.
        outStream.writeByte(1);
        MessageCodec.writeString(spec.applicationId, outStream);
        outStream.writeByte(1);
        MessageCodec.writeString(spec.id, outStream);
      }
      else
      {
        outStream.writeByte(0);
      }
      return out.toByteArray();
    }
    finally
    {
      try
      {
        if (outStream != null) {
          outStream.close();
        }
        if (out != null) {
          out.close();
        }
      }
      catch (Exception ignored) {}
    }
  }
  
  /**
   * After the envelope comes a flag byte: 1 means notifications follow, then a second flag whose
   * value 1 means alert specs follow. If the first flag is 0, neither list is touched.
   */
  public static void decodeAlertTriggeredResponse(byte[] message, int minorVersion, Vector alertSpecList, Vector notificationList)
    throws IOException, ProtocolException
  {
    ByteArrayInputStream in = null;
    DataInputStream inStream = null;
    AppLog.getInstance();
    AppLog.log(0, "decodeAlertTriggeredResponse[");
    try
    {
      in = new ByteArrayInputStream(message);
      inStream = new DataInputStream(in);
      MessageCodec.checkEnvelope(inStream);
      if (inStream.readByte() == 1)
      {
        decodeNotifications(inStream, notificationList);
        if (inStream.readByte() == 1) {
          decodeAlertSpecs(inStream, alertSpecList, minorVersion);
        }
      }
    }
    finally
    {
      try
      {
        if (inStream != null) {
          inStream.close();
        }
        if (in != null) {
          in.close();
        }
      }
      catch (Exception ignored) {}
    }
  }
  
  /**
   * Payload is a header with type byte 84 plus a position block that is sent when either the
   * location or the cell info is valid.
   */
  public static byte[] encodeLocationUpdateRequest(PeriodicLocationSpec spec, int minorVersion)
    throws IOException
  {
    AppLog.getInstance();
    AppLog.log(0, "encodeLocationUpdateRequest");
    ByteArrayOutputStream out = null;
    DataOutputStream outStream = null;
    try
    {
      out = new ByteArrayOutputStream();
      outStream = new DataOutputStream(out);
      MessageCodec.writeHeader(outStream, 0, (byte)84, minorVersion);
      if (((spec.location != null) && (spec.location.isValid())) || ((spec.cellInfo != null) && (spec.cellInfo.valid)))
      {
        // This presence flag is a 4-byte int, unlike the 1-byte flags elsewhere. When only the
        // cell info is valid, encodeLocation still writes its own 0 byte for the missing location
        // before the cell id.
        outStream.writeInt(1);
        DataCodec.encodeLocation(outStream, spec.location);
        CellIdSerializer.writeCellId(spec.cellInfo, out);
      }
      else
      {
        outStream.writeInt(0);
      }
      return out.toByteArray();
    }
    finally
    {
      try
      {
        if (outStream != null) {
          outStream.close();
        }
        if (out != null) {
          out.close();
        }
      }
      catch (Exception ignored) {}
    }
  }
  
  /**
   * Same layout as the alert-triggered response, but the notification block is read
   * unconditionally with no leading flag byte.
   */
  public static void decodeAlertUpdate(byte[] message, int minorVersion, Vector alertSpecList, Vector notificationList)
    throws Exception
  {
    ByteArrayInputStream in = null;
    DataInputStream inStream = null;
    try
    {
      in = new ByteArrayInputStream(message);
      inStream = new DataInputStream(in);
      MessageCodec.checkEnvelope(inStream);
      decodeNotifications(inStream, notificationList);
      if (inStream.readByte() == 1) {
        decodeAlertSpecs(inStream, alertSpecList, minorVersion);
      }
    }
    finally
    {
      try
      {
        if (inStream != null) {
          inStream.close();
        }
        if (in != null) {
          in.close();
        }
      }
      catch (Exception ignored) {}
    }
  }
  
  /**
   * Header only, with type byte 64 and no payload.
   */
  public static byte[] encodeSyncTimeRequest(int minorVersion) throws IOException {
        AppLog.getInstance();
        AppLog.log(0, "encodeSyncTimeRequest");
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            MessageCodec.writeHeader(dos, 0, (byte)64, minorVersion);
            return baos.toByteArray();
        } finally {
            // Close failures here are logged instead of silently ignored.
            try { if (dos != null) dos.close(); if (baos != null) baos.close(); } catch (Exception e) { AppLog.getInstance(); AppLog.log(0, "Exception encodeSyncTimeRequest" + e); }
        }
    }
  
  /**
   * The payload is a single 8-byte long read right after the envelope and returned unchanged.
   */
  public static long decodeSyncTimeResponse(byte[] message) throws Exception
  {
        ByteArrayInputStream in = null;
        DataInputStream inStream = null;
        try {
        	in = new ByteArrayInputStream(message);
        	inStream = new DataInputStream(in);
            MessageCodec.checkEnvelope(inStream);
        	return inStream.readLong();
        }
        finally {
        	try {
        		if (inStream != null) {
                    inStream.close();
                }
                if (in != null) {
                    in.close();
                }
            }
            catch (Exception e2) {
                AppLog.getInstance();
                AppLog.log(0, "Exception decodeSyncTimeReponse" + e2);
            }
        }
  }
}
