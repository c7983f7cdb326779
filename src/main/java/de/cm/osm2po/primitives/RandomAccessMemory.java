/*
 * Stores bytes in a ByteArray behind two independent cursors, so data written through the write
 * methods can be read back from any position set with setReadIndex. Multi-byte values are encoded
 * by Bits into one shared 1024-byte scratch buffer and then moved through writeByte or readByte,
 * each advancing its cursor by one. After close the store is dropped, so any later call fails with
 * a NullPointerException.
 */
package de.cm.osm2po.primitives;

public final class RandomAccessMemory implements RandomAccess {

	public static final long MAXMEM = 34359738368L;

	private ByteArray byteArray;
	/**
	 * Writing never moves readIndex and reading never moves writeIndex.
	 */
	private long writeIndex;
	private long readIndex;
	private byte[] buffer;

	public RandomAccessMemory() {
		byteArray = new ByteArray();
		buffer = new byte[1024];
	}

	public void clear() {
		byteArray.clear();
		writeIndex = 0L;
		readIndex = 0L;
	}

	public void setReadIndex(long index) {
		this.readIndex = index;
	}

	@Override
	public long getReadIndex() {
		return readIndex;
	}

	@Override
	public long getWriteIndex() {
		return writeIndex;
	}

	public void setWriteIndex(long index) {
		this.writeIndex = index;
	}

	@Override
	public void setWriteIndexEof() {
		// Places the write cursor at the current size so that later writes append.
		writeIndex = byteArray.getSize();
	}

	public void writeByte(byte b) {
		byteArray.set(writeIndex++, b);
	}

	public byte readByte() {
		return byteArray.get(readIndex++);
	}

	@Override
	public void writeLong(long l) {

		// The 8 bytes go out in the order Bits lays them out, and readLong rebuilds the value
		// through Bits in the same order.
		Bits.putLong(buffer, 0, l);
		for (int i = 0; i < 8; i++) {
			writeByte(buffer[i]);
		}
	}

	@Override
	public long readLong() {
		for (int i = 0; i < 8; i++) {
			buffer[i] = readByte();
		}
		return Bits.getLong(buffer, 0);
	}

	@Override
	public void writeInt(int i) {
		Bits.putInt(buffer, 0, i);
		for (int j = 0; j < 4; j++) {
			writeByte(buffer[j]);
		}
	}

	@Override
	public int readInt() {
		for (int i = 0; i < 4; i++) {
			buffer[i] = readByte();
		}
		return Bits.getInt(buffer, 0);
	}

	public void writeShort(short s) {
		Bits.putShort(buffer, 0, s);
		for (int j = 0; j < 2; j++) {
			writeByte(buffer[j]);
		}
	}

	public short readShort() {
		for (int i = 0; i < 2; i++) {
			buffer[i] = readByte();
		}
		return Bits.getShort(buffer, 0);
	}

	@Override
	public boolean isEof() {
		// Compares against the stored size, not against writeIndex.
		return readIndex >= byteArray.getSize();
	}

	@Override
	public void close() {
		clear();
		byteArray = null;
	}

	@Override
	public int readBytes(byte[] buffer) {
		int nRead = byteArray.get(readIndex, buffer);
		// Advances by the count actually copied, which can be less than the buffer length.
		readIndex += nRead;
		return nRead;
	}

	@Override
	public void writeBytes(byte[] bytes, int len) {
		byteArray.set(writeIndex, bytes, len);
		writeIndex += len;
	}

	@Override
	public void skip(long n) {
		throw new UnsupportedOperationException();
	}

}
