/*
 * Presents the bytes from offset to offset plus size of another RandomRead as a stream starting at
 * index zero, sharing that stream's cursor. The constructor moves the underlying cursor to offset.
 * Typed reads pass straight through without checking the window end, and only isEof and readBytes
 * consult it.
 */
package de.cm.osm2po.primitives;

public class RandomReadBlock implements RandomRead {

	private RandomRead rr;
	private long offset;
	private long size;
	private long eofIndex;

	public RandomReadBlock(RandomRead rr, long offset, long size) {
		this.rr = rr;
		this.offset = offset;
		this.size = size;
		this.eofIndex = this.offset + this.size;
		this.rr.setReadIndex(this.offset);
	}

	@Override
	public void close() {
	}

	@Override
	public long getReadIndex() {
		return rr.getReadIndex() - offset;
	}

	@Override
	public void setReadIndex(long index) {
		rr.setReadIndex(index + offset);
	}

	@Override
	public boolean isEof() {
		return rr.getReadIndex() >= eofIndex || rr.isEof();
	}

	@Override
	public byte readByte() {
		return rr.readByte();
	}

	@Override
	public short readShort() {
		return rr.readShort();
	}

	@Override
	public int readInt() {
		return rr.readInt();
	}

	@Override
	public long readLong() {
		return rr.readLong();
	}

	@Override
	public int readBytes(byte[] buffer) {
		long nMax = eofIndex - rr.getReadIndex();
		int nRead = rr.readBytes(buffer);
		// Clamps the reported count to what was left before the window end: with 3 bytes left and
		// 8 read, 3 is returned.
		return (int) (nMax < nRead ? nMax : nRead);
	}

	@Override
	public void skip(long n) {
		throw new UnsupportedOperationException();
	}

}
