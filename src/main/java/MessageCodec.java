import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Message envelope shared by requests and answers: protocol version, minor version, message type
 * and status, one byte each.
 */
public final class MessageCodec {
	public static final int PROTOCOL_VERSION = 1;

	public static void writeHeader(DataOutputStream out, int status, byte type, int minorVersion) throws IOException {
		out.writeByte(PROTOCOL_VERSION);
		out.writeByte(minorVersion);
		out.writeByte(type);
		out.writeByte(status);
	}

	/**
	 * Reads the header and refuses another protocol version or a status that is not 0.
	 */
	public static void checkEnvelope(DataInputStream in) throws IOException, ProtocolException {
		int version = in.readByte();
		in.readByte();
		in.readByte();
		int status = in.readByte();
		if (version != PROTOCOL_VERSION) {
			throw new ProtocolException("Unsupported protocol version " + version);
		}
		if (status != 0) {
			throw new ProtocolException("Request failed with status " + status);
		}
	}

	public static void writeString(String value, DataOutputStream out) throws IOException {
		out.writeUTF(value);
	}

	/**
	 * A flag byte, 1 when a UTF string follows.
	 */
	public static String readNullableString(DataInputStream in) throws IOException {
		return in.readByte() == 1 ? in.readUTF() : null;
	}
}
