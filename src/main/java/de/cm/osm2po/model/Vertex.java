/*
 * Holds a routing vertex and its turn restrictions and serializes them. id and refCounter are
 * written first as fixed 4-byte ints, so they fill the first 8 bytes of every record whatever its
 * name or restriction count. The variable-length osm id, the optional name and the restrictions
 * follow. readIndex and shared are transient: they are kept only in memory and never written.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.Const;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarLong;
import de.cm.osm2po.primitives.VarString;

/**
 * A node where segments begin or end.
 * Id, refCounter and the restrictions keep a fixed size in the
 * stream form, so that LongVarHashMap.override can rewrite it in place.
 */
public class Vertex implements Const {

	/**
	 * Set through the Const overrides below; writeToStream leaves it out.
	 */
	private transient long readIndex;
	private transient boolean shared;

	private int id;
	private long osmId;
	private byte clazz;
	private long coord;
	private VarString osmName;
	private Restriction[] restrictions;
	/**
	 * Only incRefCounter changes it, apart from readFromStream, which loads it from the stream.
	 */
	private int refCounter;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getOsmId() {
		return osmId;
	}

	public void setOsmId(long osmId) {
		this.osmId = osmId;
	}

	public byte getClazz() {
		return clazz;
	}

	public void setClazz(byte clazz) {
		this.clazz = clazz;
	}

	public long getCoord() {
		return coord;
	}

	public void setCoord(long coord) {
		this.coord = coord;
	}

	public VarString getOsmName() {
		return osmName;
	}

	public void setOsmName(VarString osmName) {
		this.osmName = osmName;
	}

	public Restriction[] getRestrictions() {
		return restrictions;
	}

	public void setRestrictions(Restriction[] restrictions) {
		this.restrictions = restrictions;
	}

	public int getRefCounter() {
		return refCounter;
	}

	public void incRefCounter() {
		refCounter++;
	}

	/** Not stored. */
	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	@Override
	public long getReadIndex() {
		return readIndex;
	}

	@Override
	public void setReadIndex(long index) {
		readIndex = index;
	}

	@Override
	public String toString() {
		return "Id:" + id + " OsmId:" + osmId + " Clazz:" + clazz + " LatLon:(" + LatLon.getLat(coord) + ","
				+ LatLon.getLon(coord) + ") Name:" + (null == osmName ? "null" : "\"" + osmName + "\"")
				+ " RefCounter:" + refCounter + " Restrictions:" + (null == restrictions ? 0 : restrictions.length);
	}

	/** @see de.cm.osm2po.primitives.Var */
	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeInt(id);
		outStream.writeInt(refCounter);
		// After the fixed part, osmId is a variable-length unsigned number, so the offsets of all
		// later fields depend on its value.
		VarLong.writeUnsigned(osmId, outStream);
		outStream.writeByte(clazz);
		outStream.writeLong(coord);
		final boolean hasName = osmName != null && osmName.length() > 0;
		// A one-byte marker tells the reader whether name bytes follow; a null or empty name
		// writes 0 and reads back as null.
		outStream.writeByte((byte) (hasName ? 1 : 0));
		if (hasName)
			osmName.writeToStream(outStream);
		// Null restrictions are written as count zero.
		final int nRestrictions = null == restrictions ? 0 : restrictions.length;
		VarLong.writeUnsigned(nRestrictions, outStream);
		for (int i = 0; i < nRestrictions; i++)
			restrictions[i].writeToStream(outStream);
	}

	/** @see de.cm.osm2po.primitives.Var */
	@Override
	public Var readFromStream(InStream inStream) {
		id = inStream.readInt();
		refCounter = inStream.readInt();
		osmId = VarLong.readUnsigned(inStream);
		clazz = inStream.readByte();
		coord = inStream.readLong();
		// The object may be reused, so the name is reset before the marker byte decides whether to
		// read a new one.
		osmName = null;
		if (inStream.readByte() != 0) {
			osmName = new VarString();
			osmName.readFromStream(inStream);
		}
		restrictions = null;
		final int nRestrictions = (int) VarLong.readUnsigned(inStream);
		// A count of zero leaves restrictions null, unlike SegmentedWay, which builds an empty
		// array.
		if (nRestrictions > 0) {
			restrictions = new Restriction[nRestrictions];
			for (int i = 0; i < nRestrictions; i++) {
				restrictions[i] = new Restriction();
				restrictions[i].readFromStream(inStream);
			}
		}
		return this;
	}
}
