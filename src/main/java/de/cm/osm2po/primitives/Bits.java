/*
 * Reads and writes shorts, ints and longs at an offset in a byte array, most significant byte
 * first. A long is handled as two ints, high half first.
 */
package de.cm.osm2po.primitives;

/**
 * Big-endian conversion of primitives into and out of byte arrays,
 * the byte order of {@link java.io.RandomAccessFile}.
 */
public final class Bits {

	private Bits() {
	}

	public static short getShort(byte[] b, int off) {
		// The & 0xff masks stop sign extension: bytes 0xFF, 0x01 give 0xFF01, which the cast turns
		// into -255.
		return (short) (((b[off] & 0xff) << 8) | (b[off + 1] & 0xff));
	}

	public static int getInt(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16)
				| ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	public static long getLong(byte[] b, int off) {
		// Both halves are masked to unsigned, because a negative low int would otherwise
		// sign-extend and OR ones into the high 32 bits.
		return ((getInt(b, off) & 0xffffffffL) << 32) | (getInt(b, off + 4) & 0xffffffffL);
	}

	public static void putShort(byte[] b, int off, short s) {
		b[off] = (byte) (s >>> 8);
		b[off + 1] = (byte) s;
	}

	public static void putInt(byte[] b, int off, int i) {
		b[off] = (byte) (i >>> 24);
		b[off + 1] = (byte) (i >>> 16);
		b[off + 2] = (byte) (i >>> 8);
		b[off + 3] = (byte) i;
	}

	public static void putLong(byte[] b, int off, long l) {
		putInt(b, off, (int) (l >>> 32));
		putInt(b, off + 4, (int) l);
	}

}
