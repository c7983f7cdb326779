/*
 * Stores a way as its list of segments and gives it a compact stream form that replaces the
 * inherited one. writeToStream and readFromStream exchange the id, a byte of packed bits (one-way,
 * has-name), the class, flags, speed, an optional name and the segments, in that order. The reader
 * must consume the fields in exactly the writer's order. readFromWayStream still reads the full
 * inherited Way record through super, so the same object can load either form.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarLong;
import de.cm.osm2po.primitives.VarString;

/**
 * A way cut into segments.
 * Its own stream form keeps only what the graph needs:
 * id, name, clazz, flags, kmh, the one-way flag and the segments.
 */
public class SegmentedWay extends Way {

	/**
	 * Bit 0 of the packed byte; bit 1 below marks a name, and the other six bits are written as
	 * zero.
	 */
	private final static int INTERN_FLAG_ONEWAY  = 0b0000_0001;
	private final static int INTERN_FLAG_HASNAME = 0b0000_0010;

	private WaySegment[] segments;

	public WaySegment[] getSegments() {
		return segments;
	}

	public void setSegments(WaySegment[] segments) {
		this.segments = segments;
	}

	@Override
	public void clear() {
		super.clear();
		segments = null;
	}

	/**
	 * Reads a full Way record.
	 */
	public SegmentedWay readFromWayStream(InStream inStream) {
		super.readFromStream(inStream);
		return this;
	}

	/** @see de.cm.osm2po.primitives.Var */
	@Override
	public void writeToStream(OutStream outStream) {
		final VarString name = getName();
		// A null or empty name sets no HASNAME bit and writes no name bytes, so it reads back as
		// null.
		final boolean hasName = name != null && name.length() > 0;
		int internFlags = 0;
		if (isOneWay()) internFlags |= INTERN_FLAG_ONEWAY;
		if (hasName) internFlags |= INTERN_FLAG_HASNAME;

		VarLong.writeUnsigned(getId(), outStream);
		outStream.writeByte((byte) internFlags);
		outStream.writeByte(getClazz());
		// The mask keeps the int unsigned, so flags of -1 are written as 0xFFFFFFFF instead of a
		// sign-extended 64-bit value; readFromStream casts back to int and gets -1 again.
		VarLong.writeUnsigned(getFlags() & 0xFFFFFFFFL, outStream);
		VarLong.writeSigned(getKmh(), outStream);
		if (hasName)
			name.writeToStream(outStream);
		// Null segments are written as count zero, and readFromStream then gives an empty array,
		// not null.
		final int nSegments = null == segments ? 0 : segments.length;
		VarLong.writeUnsigned(nSegments, outStream);
		for (int i = 0; i < nSegments; i++)
			segments[i].writeToStream(outStream);
	}

	/** @see de.cm.osm2po.primitives.Var */
	@Override
	public Var readFromStream(InStream inStream) {
		// Clearing first keeps a name from an earlier read from surviving when this record has no
		// HASNAME bit.
		clear();
		setId(VarLong.readUnsigned(inStream));
		final int internFlags = inStream.readByte() & 0xFF;
		setOneWay((internFlags & INTERN_FLAG_ONEWAY) != 0);
		setClazz(inStream.readByte());
		setFlags((int) VarLong.readUnsigned(inStream));
		setKmh((int) VarLong.readSigned(inStream));
		if ((internFlags & INTERN_FLAG_HASNAME) != 0) {
			final VarString name = new VarString();
			name.readFromStream(inStream);
			setName(name);
		}
		final int nSegments = (int) VarLong.readUnsigned(inStream);
		segments = new WaySegment[nSegments];
		for (int i = 0; i < nSegments; i++) {
			segments[i] = new WaySegment();
			segments[i].readFromStream(inStream);
		}
		return this;
	}
}
