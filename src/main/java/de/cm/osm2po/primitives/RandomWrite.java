/*
 * Output stream whose write cursor can be set, moved to the end, or reset by clear.
 */
package de.cm.osm2po.primitives;

public interface RandomWrite extends OutStream {

	public void setWriteIndexEof();

	public void setWriteIndex(long index);

	public void clear();
}
