package de.cm.osm2po.misc;

import de.cm.osm2po.model.LatLon;

import java.util.Vector;

/**
 * Functions to deal with Well Known Binary.
 */
public class WkbUtils {

	private WkbUtils() {
		// Static class
	}

	/**
	 * Creates a HEX String of a WGS84 well known binary point.
	 */
	public static String latLon2PointWkbHex(LatLon latLon) {
		return byteArray2HexString(latLon2PointWkb(latLon));
	}

	/**
	 * Creates a WGS84 well known binary point.
	 */
	public static byte[] latLon2PointWkb(LatLon latLon) {
		// Extended WKB layout is byte order, type word, SRID, then x and y: 1 + 4 + 4 + 8 + 8 = 25
		// bytes.
		int size = 1 + 4 + 4 + 8 + 8;
		byte buf[] = new byte[size];
		int idx[] = new int[] { 0 };

		// 1 marks little-endian (NDR) order, which is the order writeInt and writeLong produce.
		writeByte(buf, (byte) 1, idx);

		int type = 1;
		// This flag in the type word announces that a 4-byte SRID follows. 4326 is the WGS84 code.
		type |= 0x20000000;
		writeInt(buf, type, idx);
		writeInt(buf, 4326, idx);
		// x is longitude and y is latitude, so lon is written before lat.
		writeDouble(buf, latLon.getLon(), idx);
		writeDouble(buf, latLon.getLat(), idx);

		return buf;
	}

	/**
	 * Creates a HEX String of a WGS84 well known binary polygon. First ring is
	 * the main ring, all other rings are holes. 
	 */
	public static String latLons2PolygonWkbHex(LatLon[][] latLons) {
		return byteArray2HexString(latLons2PolygonWkb(latLons));
	}

	/**
	 * Creates a WGS84 well known binary polygon. First ring is the main ring, all
	 * other rings are holes.
	 */
	public static byte[] latLons2PolygonWkb(LatLon[][] latLons) {
		int nRings = latLons.length;

		int nNodes = 0;
		for (int i = 0; i < nRings; i++) {
			nNodes += latLons[i].length;
		}

		// The header is order byte, type, SRID and ring count. Each ring adds a 4-byte node count
		// and 16 bytes per node. Example: one ring of 5 nodes takes 13 + 4 + 80 = 97 bytes.
		int size = 1 + 4 + 4 + 4;
		size += nNodes * 16 + nRings * 4;
		byte buf[] = new byte[size];
		int idx[] = new int[] { 0 };

		writeByte(buf, (byte) 1, idx);

		int type = 3; // POLYGON
		type |= 0x20000000; // hasSRID
		writeInt(buf, type, idx);
		writeInt(buf, 4326, idx);
		writeInt(buf, nRings, idx);

		// writing rings
		for (int i = 0; i < nRings; i++) {
			// Rings are written exactly as given. Making the first and last node equal is up to
			// the caller.
			LatLon[] coords = latLons[i];
			int n = coords.length;

			writeInt(buf, n, idx);
			// writing nodes of a ring
			for (int j = 0; j < n; j++) {
				LatLon coord = coords[j];

				writeDouble(buf, coord.getLon(), idx);
				writeDouble(buf, coord.getLat(), idx);
			}
		}

		return buf;
	}

	/**
	 * Creates a HEX String of a WGS84 well known binary polyline. Can be optionally
	 * prefixed to a multiline.
	 */
	public static String latLons2LineWkbHex(LatLon[] latLons, boolean asMultiLine) {
		return byteArray2HexString(latLons2LineWkb(latLons, asMultiLine));
	}

	/**
	 * Creates a WGS84 well known binary polyline. Can be optionally prefixed to a
	 * multiline.
	 */
	public static byte[] latLons2LineWkb(LatLon[] latLons, boolean asMultiLine) {

		// Example: 3 points as a multiline take 48 + 13 + 13 = 74 bytes. The inner linestring
		// carries its own SRID as well.
		int size = latLons.length * 16;
		size += 1 + 4 + 4 + 4; // LINESTRING -> Header
		if (asMultiLine) {
			size += 1 + 4 + 4 + 4; // MULTILINESTRING -> Header
		}
		byte buf[] = new byte[size];
		int idx[] = new int[] { 0 };

		if (asMultiLine) {
			writeByte(buf, (byte) 1, idx);

			int type = 5; // MULTILINESTRING
			type |= 0x20000000; // hasSRID
			writeInt(buf, type, idx);

			writeInt(buf, 4326, idx);
			writeInt(buf, 1, idx); // exactly 1 LINESTRING
		}

		writeByte(buf, (byte) 1, idx);

		int type = 2; // LINESTRING
		type |= 0x20000000; // hasSRID
		writeInt(buf, type, idx);
		writeInt(buf, 4326, idx);
		writeInt(buf, latLons.length, idx);

		for (LatLon latLon : latLons) {
			writeDouble(buf, latLon.getLon(), idx);
			writeDouble(buf, latLon.getLat(), idx);
		}

		return buf;
	}

	/**
	 * Creates an object from a WGS84 well known binary.
	 * 
	 * @return Either an instance of LatLon, Vector of LatLon[] or LatLon[]. The
	 *         concrete type decides the concrete WKB type.
	 */
	public static Object wkb2Object(byte[] geomBytes) {
		int[] idx = new int[] { 0 };
		int type = readWkbHeader(geomBytes, idx);

		// Polygons (type 3) can be written by this class but not read back.
		switch (type) {
		case 1: // POINT
			return readWkbPoint(geomBytes, idx);
		case 2: // LINESTRING
			return readWkbLine(geomBytes, idx);
		case 5: // MULTILINESTRING
			return readWkbMultiLine(geomBytes, idx);
		}

		throw new RuntimeException("Unsupported type " + type);
	}

	/**
	 * Creates a point from a WGS84 well known binary.
	 */
	public static LatLon wkbPoint2LatLon(byte[] geomBytes) {
		int[] idx = new int[] { 0 };

		int type = readWkbHeader(geomBytes, idx);
		if (type != 1) { // POINT
			throw new RuntimeException("Wrong Type. POINT expected");
		}

		return readWkbPoint(geomBytes, idx);
	}

	/**
	 * Creates a line from a WGS84 well known binary line.
	 */
	public static LatLon[] wkbLine2LatLons(byte[] geomBytes) {
		int[] idx = new int[] { 0 };

		int type = readWkbHeader(geomBytes, idx);
		if (type != 2) { // LINESTRING
			throw new RuntimeException("Wrong Type. LINESTRING expected");
		}

		return readWkbLine(geomBytes, idx);
	}

	/**
	 * Creates a multi line from a WGS84 well known binary multiline.
	 */
	public static Vector<LatLon[]> wkbMultiLine2LatLons(byte[] geomBytes) {
		int[] idx = new int[] { 0 };

		int type = readWkbHeader(geomBytes, idx);
		if (type != 5) { // MULTILINESTRING
			throw new RuntimeException("Wrong Type. MULTILINESTRING expected");
		}

		return readWkbMultiLine(geomBytes, idx);
	}

	/**
	 * Extracts the first line as new WGS84 well known binary from a WGS84 well
	 * known binary multiline.
	 */
	public static byte[] wkbMultiLine2FirstLine(byte[] geomBytes) {
		int[] idx = new int[] { 0 };

		int type = readWkbHeader(geomBytes, idx);
		if (type != 5) { // MULTILINESTRING
			throw new RuntimeException("Wrong Type. MULTILINESTRING expected");
		}

		int count = readInt(geomBytes, idx);
		if (count == 0) {
			throw new RuntimeException("MULTILINESTRING is empty");
		}

		// Marks the start of the first inner linestring header.
		int startIdx = idx[0];

		type = readWkbHeader(geomBytes, idx);
		if (type != 2) { // LINESTRING
			throw new RuntimeException("Wrong SubType. LINESTRING expected");
		}

		count = readInt(geomBytes, idx);

		// idx now sits past the inner header and its point count, so the copy spans header, count
		// and count * 16 coordinate bytes. Example: with SRID and 2 points, 13 + 32 = 45 bytes.
		int byteCount = idx[0] - startIdx + count * 16;

		byte[] geomLineString = new byte[byteCount];
		// The inner line is copied verbatim, keeping its own SRID flag if it has one.
		System.arraycopy(geomBytes, startIdx, geomLineString, 0, byteCount);

		return geomLineString;
	}

	/**
	 * Creates a WGS84 well known binary empty multiline.
	 */
	public static byte[] wkbCreateEmptyMultiLine() {
		int[] idx = new int[] { 0 };
		byte[] geomBytes = new byte[1 + 4 + 4 + 4];
		writeByte(geomBytes, (byte) 1, idx);
		writeInt(geomBytes, 5 | 0x20000000, idx); // MULTILINESTRING, hasSRID
		writeInt(geomBytes, 4326, idx);
		writeInt(geomBytes, 0, idx);
		return geomBytes;
	}

	/**
	 * Adds a WGS84 well known binary line to a WGS84 well known binary multiline.
	 */
	public static byte[] wkbAddLineToMultiLine(byte[] wkbMultiLine, byte[] wkbLine) {

		int[] idx = new int[] { 0 };
		int type = readWkbHeader(wkbMultiLine, idx);
		if (type != 5) { // MULTILINESTRING
			throw new RuntimeException("Wrong Type. MULTILINESTRING expected");
		}

		// The line count directly follows the header (9 or 13 bytes), so its offset is kept for
		// the rewrite below.
		int markSizeIdx = idx[0];
		int size = readInt(wkbMultiLine, idx); // read size of first MULTILINESTRING

		// prepare array for new multiline
		byte[] newWkbML = new byte[wkbMultiLine.length + wkbLine.length];
		// The input arrays stay untouched. wkbLine is appended without checks, so it must already
		// be a complete little-endian LINESTRING.
		System.arraycopy(wkbMultiLine, 0, newWkbML, 0, wkbMultiLine.length); // copy old multi line
		System.arraycopy(wkbLine, 0, newWkbML, wkbMultiLine.length, wkbLine.length); // add new line here

		idx[0] = markSizeIdx;
		writeInt(newWkbML, size + 1, idx); // rewrite number of lines in multi line

		return newWkbML;
	}

	private static int readWkbHeader(byte geomBytes[], int[] idx) {
		byte endian = readByte(geomBytes, idx);
		if (endian != 1) {
			throw new RuntimeException("Endian XDR not supported");
		}

		int type = readInt(geomBytes, idx);

		boolean hasSrid = (type & 0x20000000) != 0;
		// Flag bits sit above the low byte. Only the low byte is kept as the geometry type, so
		// every other flag is dropped.
		type &= 0x000000ff;

		int srid = -1;

		// Without the flag no SRID is stored and the geometry is accepted. A stored SRID must be
		// 4326.
		if (hasSrid) {
			srid = readInt(geomBytes, idx);
			if (srid != 4326) {
				throw new RuntimeException("SRID " + srid + " not supported");
			}
		}

		return type;
	}

	private static LatLon readWkbPoint(byte[] geomBytes, int[] idx) {
		double lon = readDouble(geomBytes, idx);
		double lat = readDouble(geomBytes, idx);
		return new LatLon(lat, lon);
	}

	private static LatLon[] readWkbLine(byte[] geomBytes, int[] idx) {
		int nPoints = readInt(geomBytes, idx);
		LatLon latLons[] = new LatLon[nPoints];
		for (int i = 0; i < nPoints; i++) {
			latLons[i] = readWkbPoint(geomBytes, idx);
		}
		return latLons;
	}

	private static Vector<LatLon[]> readWkbMultiLine(byte[] geomBytes, int[] idx) {
		int nLines = readInt(geomBytes, idx);
		Vector<LatLon[]> ways = new Vector<LatLon[]>();

		for (int i = 0; i < nLines; i++) {
			int type = readWkbHeader(geomBytes, idx);
			if (type != 2) { // LINESTRING
				throw new RuntimeException("Wrong inner Type. LINESTRING expected");
			}
			ways.add(readWkbLine(geomBytes, idx));
		}
		return ways;
	}

	private static void writeByte(byte[] buf, byte b, int[] idx) {
		buf[idx[0]++] = b;
	}

	private static void writeInt(byte[] buf, int i, int[] idx) {
		writeByte(buf, (byte) (i >>>  0), idx);
		writeByte(buf, (byte) (i >>>  8), idx);
		writeByte(buf, (byte) (i >>> 16), idx);
		writeByte(buf, (byte) (i >>> 24), idx);
	}

	private static void writeLong(byte[] buf, long l, int[] idx) {
		writeByte(buf, (byte) (l >>>  0), idx);
		writeByte(buf, (byte) (l >>>  8), idx);
		writeByte(buf, (byte) (l >>> 16), idx);
		writeByte(buf, (byte) (l >>> 24), idx);
		writeByte(buf, (byte) (l >>> 32), idx);
		writeByte(buf, (byte) (l >>> 40), idx);
		writeByte(buf, (byte) (l >>> 48), idx);
		writeByte(buf, (byte) (l >>> 56), idx);
	}

	private static void writeDouble(byte[] buf, double d, int[] idx) {
		writeLong(buf, Double.doubleToLongBits(d), idx);
	}

	private static byte readByte(byte[] buf, int[] idx) {
		return buf[idx[0]++];
	}

	private static int readInt(final byte[] buf, final int[] idx) {
		int i = 0;
		// Masking with 0xff stops negative bytes from sign-extending into the higher bits.
		i += ((readByte(buf, idx) & 0xff) << (8 * 0));
		i += ((readByte(buf, idx) & 0xff) << (8 * 1));
		i += ((readByte(buf, idx) & 0xff) << (8 * 2));
		i += ((readByte(buf, idx) & 0xff) << (8 * 3));
		return i;
	}

	private static long readLong(byte[] buf, int[] idx) {
		long l = 0l;
		// The mask is a long so shifts of 32 and more act on 64 bits. An int shift would wrap
		// modulo 32.
		l += ((readByte(buf, idx) & 0xffl) << (8 * 0));
		l += ((readByte(buf, idx) & 0xffl) << (8 * 1));
		l += ((readByte(buf, idx) & 0xffl) << (8 * 2));
		l += ((readByte(buf, idx) & 0xffl) << (8 * 3));
		l += ((readByte(buf, idx) & 0xffl) << (8 * 4));
		l += ((readByte(buf, idx) & 0xffl) << (8 * 5));
		l += ((readByte(buf, idx) & 0xffl) << (8 * 6));
		l += ((readByte(buf, idx) & 0xffl) << (8 * 7));
		return l;
	}

	private static double readDouble(byte[] buf, int[] idx) {
		return Double.longBitsToDouble(readLong(buf, idx));
	}

	private final static char[] hexChars = "0123456789ABCDEF".toCharArray();

	public static String byteArray2HexString(byte[] byteArray) {
		int len = byteArray.length;
		char[] hex = new char[len * 2];
		for (int idx = 0; idx < len; idx++) {
			// The byte is sign-extended to int before the shift, and the mask keeps only the high
			// nibble. Output is uppercase, two chars per byte.
			hex[idx * 2] = hexChars[(byteArray[idx] >>> 4) & 0x0f];
			hex[idx * 2 + 1] = hexChars[byteArray[idx] & 0x0f];
		}
		return new String(hex);
	}

	public static byte[] hexString2ByteArray(String s) {
		char c[] = s.toCharArray();
		// An odd trailing character is ignored.
		byte bytes[] = new byte[c.length / 2];
		for (int i = 0; i < bytes.length; i++) {
			int v1 = c[i * 2], v0 = c[i * 2 + 1];
			// Letters are moved down by 7 so their low nibble gives 10 to 15. 'F' (70) becomes 63
			// (0x3F), and lowercase works too: 'f' (102) becomes 95 (0x5F). Example: "1F" gives
			// 0x1F.
			if (v1 > '9')
				v1 -= 'A' - '9' - 1;
			if (v0 > '9')
				v0 -= 'A' - '9' - 1;
			bytes[i] = (byte) (((v1 & 0x0f) << 4) | (v0 & 0x0f));
		}
		return bytes;
	}

}
