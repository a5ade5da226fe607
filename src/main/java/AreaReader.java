import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a fence's area: a type byte, then for a box (1) the south-west and north-east corners,
 * for a polygon (2) an int vertex count and the vertices, each as latitude and longitude doubles.
 */
public final class AreaReader {
	public static FixMatcher readLocation(DataInputStream in, int version) throws IOException {
		byte type = in.readByte();
		if (type == 1) {
			Coordinate lower = new Coordinate(in.readDouble(), in.readDouble(), Float.NaN);
			return new GeoBox(lower, new Coordinate(in.readDouble(), in.readDouble(), Float.NaN));
		} else if (type == 2) {
			Coordinate[] vertices = new Coordinate[in.readInt()];
			for (int i = 0; i < vertices.length; i++) {
				vertices[i] = new Coordinate(in.readDouble(), in.readDouble(), Float.NaN);
			}
			return new CoordinatePolygon(vertices);
		}
		throw new IOException("Unknown area type " + type);
	}
}
