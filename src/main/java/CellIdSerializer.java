import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class CellIdSerializer {
	/**
	 * Writes a 1 byte and the cell id as an int for a valid cell, else a single 0 byte.
	 */
	public static void writeCellId(CellInfo cellInfo, OutputStream out) throws IOException {
		if (cellInfo != null && cellInfo.valid) {
			out.write(1);
			new DataOutputStream(out).writeInt(cellInfo.cellId);
		} else {
			out.write(0);
		}
	}
}
