/*
 * Value that writes itself to an OutStream and is read back from an InStream as a Var.
 */
package de.cm.osm2po.primitives;

public interface Var {
	public void writeToStream(OutStream out);
	public Var readFromStream(InStream in);
}
