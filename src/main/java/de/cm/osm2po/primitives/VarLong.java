/*
 * Mutable long holder that reads and writes itself in a variable-length form of 7 bits per byte,
 * lowest group first, with the top bit of a byte set while more bytes follow. In signed mode the
 * value is first mapped so that small negative numbers also encode in few bytes.
 */
package de.cm.osm2po.primitives;

public class VarLong implements Var {

	private long longValue;
	private boolean signed;

	public VarLong() {
		this(0L, false);
	}

	public VarLong(long longValue, boolean signed) {
		this.longValue = longValue;
		this.signed = signed;
	}

	public VarLong(boolean signed) {
		this(0L, signed);
	}

	public VarLong(long longValue) {
		this(longValue, false);
	}

	public long getLong() {
		return longValue;
	}

	public void setLong(long longValue) {
		this.longValue = longValue;
	}

	@Override
	public String toString() {
		return String.valueOf(longValue);
	}

	@Override
	public boolean equals(Object obj) {
		// Only the value is compared; the signed flag is ignored, matching hashCode.
		if (!(obj instanceof VarLong))
			return false;
		VarLong that = (VarLong) obj;
		return longValue == that.longValue;
	}

	@Override
	public int hashCode() { // same formula as Long.hashCode()
		return (int) (longValue ^ (longValue >>> 32));
	}

	public static long readUnsigned(InStream inStream) {
		int idx = 0;
		long lval = 0;
		byte b = 0;
		do {
			b = inStream.readByte();
			long lowByte = b & 0x7f;
			lowByte <<= (idx * 7);
			lval |= lowByte;
			idx++;
		} while (b < 0);
		return lval;
	}

	@Override
	public Var readFromStream(InStream inStream) {
		if (signed) {
			longValue = readSigned(inStream);
		} else {
			longValue = readUnsigned(inStream);
		}
		return this;
	}

	/**
	 * Example: 300 has low group 44, written as 0xAC with the continuation bit, then 300 >>> 7 =
	 * 2, written as 0x02. Negative values use all 64 bits and take 10 bytes.
	 */
	public static void writeUnsigned(long lval, OutStream outStream) {
		long highBits = lval;

		long lowBits;
		byte b;
		do {
			lowBits = highBits & 0x7f;
			b = (byte) lowBits;
			highBits >>>= 7;
			if (highBits > 0) {
				b |= 0x80;
			}
			outStream.writeByte(b);
		} while (highBits > 0);
	}

	public static void writeSigned(long longValue, OutStream outStream) {
		if (longValue < 0L) {
			// Non-negative n becomes 2n and negative n becomes 2(-n-1)+1; for example 3 becomes 6
			// and -3 becomes 5, so the lowest bit carries the sign.
			writeUnsigned((((longValue + 1L) * -1L) << 1) | 1L, outStream);
		} else {
			writeUnsigned(longValue << 1, outStream);
		}
	}

	public static long readSigned(InStream inStream) {
		long longValue = readUnsigned(inStream);
		if ((longValue & 1L) == 0L) {
			return (longValue >>> 1);
		} else {
			// Reverses writeSigned: 5 has its low bit set, so 5 >>> 1 = 2, plus 1, negated gives
			// -3.
			return ((longValue >>> 1) + 1L) * -1L;
		}
	}

	@Override
	public void writeToStream(OutStream outStream) {
		if (signed) {
			writeSigned(longValue, outStream);
		} else {
			writeUnsigned(longValue, outStream);
		}
	}

}
