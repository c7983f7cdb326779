/*
 * Adds moving of the read cursor to an input stream.
 */
package de.cm.osm2po.primitives;

public interface RandomRead extends InStream {
	public void setReadIndex(long index);
}
