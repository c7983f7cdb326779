/*
 * Adds a long read index with getter and setter to Var.
 */
package de.cm.osm2po.primitives;

public interface Const extends Var {

	public long getReadIndex();
	
	public void setReadIndex(final long index);
	
}
