/*
 * Represents one piece of a way between a source and a target vertex id, with the coordinates of
 * its nodes in order. The stream form is three fixed 4-byte ints (id, source, target) followed by
 * the LatLons form of the coordinates.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * The part of a way between two vertices.
 */
public class WaySegment implements Var {

	private int id;
	private int sourceId;
	private int targetId;
	/**
	 * Left null by the no-argument constructor until readFromStream fills it.
	 */
	private LatLons coords;

	public WaySegment() {
	}

	/**
	 * Copies each node's packed coordinate into a long array in node order; nodes must be
	 * non-null, and an empty array gives empty coords.
	 */
	public WaySegment(int id, int sourceId, int targetId, Node[] nodes) {
		this.id = id;
		this.sourceId = sourceId;
		this.targetId = targetId;
		long[] c = new long[nodes.length];
		for (int i = 0; i < nodes.length; i++)
			c[i] = nodes[i].getCoord();
		coords = new LatLons();
		coords.setCoords(c);
	}

	public int getId() {
		return id;
	}

	public int getSourceId() {
		return sourceId;
	}

	public void setSourceId(int sourceId) {
		this.sourceId = sourceId;
	}

	public int getTargetId() {
		return targetId;
	}

	public void setTargetId(int targetId) {
		this.targetId = targetId;
	}

	/**
	 * @return the positions of the segment's nodes from first to last
	 */
	public LatLons getCoords() {
		return coords;
	}

	@Override
	public String toString() {
		return "Id:" + id + " SourceId:" + sourceId + " TargetId:" + targetId + " Coords:" + coords;
	}

	/** @see de.cm.osm2po.primitives.Var */
	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeInt(id);
		outStream.writeInt(sourceId);
		outStream.writeInt(targetId);
		coords.writeToStream(outStream);
	}

	/** @see de.cm.osm2po.primitives.Var */
	@Override
	public Var readFromStream(InStream inStream) {
		id = inStream.readInt();
		sourceId = inStream.readInt();
		targetId = inStream.readInt();
		// A fresh LatLons on each read keeps an object returned earlier by getCoords from being
		// overwritten.
		coords = new LatLons();
		coords.readFromStream(inStream);
		return this;
	}
}
