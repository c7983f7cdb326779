/*
 * Declares reads of byte, short, int, long and byte arrays, plus end check, position, skip and
 * close.
 */
package de.cm.osm2po.primitives;

public interface InStream {

	public byte readByte();

	public int readBytes(final byte[] bytes);
	
	public short readShort();

	public long readLong();
	
	public int readInt();

	public boolean isEof();

	public long getReadIndex();

	public void skip(final long bytes);

	public void close();

}
