/*
 * Holds one OSM node's id, packed coord, optional name and class and two marker booleans, and
 * writes itself as a compact stream record in which a flag byte tells which optional parts follow.
 * readFromStream must read in exactly the order writeToStream writes: id, coord, flag byte, clazz,
 * name. clear resets all fields so a reused instance keeps nothing from its last record.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarLong;
import de.cm.osm2po.primitives.VarString;

/**
 * A plain OSM-node.
 * The top four bits of the id keep its level (see raiseLevel).
 */
public class OsmNode implements Var {

	/**
	 * Bits of the flag byte written before the optional parts; only the lower four bits are used.
	 */
	private final static int INTERN_FLAG_HASNAME       = 0b0000_0001;
	private final static int INTERN_FLAG_HASCLAZZ      = 0b0000_0010;
	private final static int INTERN_FLAG_LEVELCROSSING = 0b0000_0100;
	private final static int INTERN_FLAG_BARRIER       = 0b0000_1000;

	private long id;
	private long coord;
	private VarString name;
	private byte clazz;
	private boolean levelCrossing;
	private boolean barrier;

	public OsmNode() {
	}

	public OsmNode(double lat, double lon) {
		setLatLon(lat, lon);
	}

	public void clear() {
		id = 0;
		coord = 0;
		name = null;
		clazz = 0;
		levelCrossing = false;
		barrier = false;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Adds n to the level in the top four bits of the id.
	 */
	public void raiseLevel(long n) {
		// The four top bits hold 0..15; raiseLevel(1) adds 2^60, and adding past 15 carries out of
		// the long.
		id += n << 60;
	}

	public void setLatLon(double lat, double lon) {
		coord = LatLon.toCoord(lat, lon);
	}

	public double getLat() {
		return LatLon.getLat(coord);
	}

	public double getLon() {
		return LatLon.getLon(coord);
	}

	public long getCoord() {
		return coord;
	}

	public void setCoord(long coord) {
		this.coord = coord;
	}

	public VarString getName() {
		return name;
	}

	public void setName(VarString name) {
		this.name = name;
	}

	public byte getClazz() {
		return clazz;
	}

	public void setClazz(byte clazz) {
		this.clazz = clazz;
	}

	public boolean isLevelCrossing() {
		return levelCrossing;
	}

	public void setLevelCrossing(boolean levelCrossing) {
		this.levelCrossing = levelCrossing;
	}

	public boolean isBarrier() {
		return barrier;
	}

	public void setBarrier(boolean barrier) {
		this.barrier = barrier;
	}

	/**
	 * @return true if this node has nothing but a position
	 */
	public boolean isLatLonOnly() {
		// An empty name counts as none, matching writeToStream, which writes no name in that case.
		return (null == name || name.isEmpty()) && 0 == clazz && !levelCrossing && !barrier;
	}

	@Override
	public String toString() {
		return "Id:" + id + " LatLon:(" + getLat() + "," + getLon() + ")"
				+ " Name:" + (null == name ? "null" : "\"" + name + "\"") + " Clazz:" + clazz
				+ " LevelCrossing:" + levelCrossing + " Barrier:" + barrier;
	}

	/** @see de.cm.osm2po.primitives.Var */
	@Override
	public void writeToStream(OutStream outStream) {
		int internFlags = 0;
		// A non-null empty name is left out of the record, so it reads back as null.
		final boolean hasName = name != null && name.length() > 0;
		if (hasName) internFlags |= INTERN_FLAG_HASNAME;
		if (clazz != 0) internFlags |= INTERN_FLAG_HASCLAZZ;
		if (levelCrossing) internFlags |= INTERN_FLAG_LEVELCROSSING;
		if (barrier) internFlags |= INTERN_FLAG_BARRIER;

		VarLong.writeUnsigned(id, outStream);
		outStream.writeLong(coord);
		outStream.writeByte((byte) internFlags);
		// clazz 0 is the default and costs no byte; readFromStream then leaves it at 0 through
		// clear.
		if (clazz != 0)
			outStream.writeByte(clazz);
		if (hasName)
			name.writeToStream(outStream);
	}

	/** @see de.cm.osm2po.primitives.Var */
	@Override
	public Var readFromStream(InStream inStream) {
		// Needed because absent optional parts are not read, so old values would survive
		// otherwise.
		clear();
		id = VarLong.readUnsigned(inStream);
		coord = inStream.readLong();
		// The mask turns the signed byte into 0..255 before the bits are tested.
		final int internFlags = inStream.readByte() & 0xFF;
		levelCrossing = (internFlags & INTERN_FLAG_LEVELCROSSING) != 0;
		barrier = (internFlags & INTERN_FLAG_BARRIER) != 0;
		if ((internFlags & INTERN_FLAG_HASCLAZZ) != 0)
			clazz = inStream.readByte();
		if ((internFlags & INTERN_FLAG_HASNAME) != 0) {
			name = new VarString();
			name.readFromStream(inStream);
		}
		return this;
	}
}
