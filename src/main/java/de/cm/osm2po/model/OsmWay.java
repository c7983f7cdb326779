/*
 * Holds one OSM way: id, ordered node refs, optional name and meta strings, class, flags, speed,
 * height and five booleans. writeToStream packs the booleans and the presence of name and meta
 * into one flag byte, then writes the numeric fields, the present strings and the refs as
 * differences; readFromStream reads the same order back into a cleared instance. Instances are
 * reusable: clear and readFromStream keep the refs array and only reset its fill count.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarLong;
import de.cm.osm2po.primitives.VarString;

import java.util.Arrays;

/**
 * A plain OSM-way with its node references.
 */
public class OsmWay implements Var {

	/**
	 * Bits of the flag byte; five mirror the booleans, the last two tell whether name and meta
	 * follow.
	 */
	private final static int INTERN_FLAG_INVALID      = 0b0000_0001;
	private final static int INTERN_FLAG_ONEWAY       = 0b0000_0010;
	private final static int INTERN_FLAG_SHUTTLETRAIN = 0b0000_0100;
	private final static int INTERN_FLAG_POLYGON      = 0b0000_1000;
	private final static int INTERN_FLAG_ROUNDABOUT   = 0b0001_0000;
	private final static int INTERN_FLAG_HASNAME      = 0b0010_0000;
	private final static int INTERN_FLAG_HASMETA      = 0b0100_0000;

	private long id;
	/**
	 * Capacity, doubled when full; only the first refsSize entries count.
	 */
	private long[] refs = new long[16];
	private int refsSize;
	private VarString name;
	private VarString meta;
	private byte clazz;
	private int flags;
	private int kmh;
	private int height;
	private boolean invalid;
	private boolean oneWay;
	private boolean shuttleTrain;
	private boolean polygon;
	private boolean roundabout;

	public void clear() {
		id = 0;
		// refs keeps its contents and length, only the count drops, so the next way reuses the
		// capacity.
		refsSize = 0;
		name = null;
		meta = null;
		clazz = 0;
		flags = 0;
		kmh = 0;
		height = 0;
		invalid = false;
		oneWay = false;
		shuttleTrain = false;
		polygon = false;
		roundabout = false;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @throws OsmDataException if ref equals the ref before it
	 */
	public void addRef(long ref) throws OsmDataException {
		// Only a direct repeat is rejected, so a closed way that ends with its first ref is
		// allowed; the message uses id, so setId comes before addRef.
		if (refsSize > 0 && refs[refsSize - 1] == ref)
			throw new OsmDataException("Way " + id + " repeats NodeRef " + ref);
		if (refs.length == refsSize)
			refs = Arrays.copyOf(refs, refsSize * 2);
		refs[refsSize++] = ref;
	}

	public long getRef(int idx) {
		return refs[idx];
	}

	public int getRefsSize() {
		return refsSize;
	}

	/**
	 * Turns the refs round.
	 */
	public void reverse() {
		// Stops at the middle; with an odd count the centre ref stays put, and with 0 or 1 refs
		// nothing moves.
		for (int x = 0, y = refsSize - 1; x < y; x++, y--) {
			final long tmp = refs[x];
			refs[x] = refs[y];
			refs[y] = tmp;
		}
	}

	public VarString getName() {
		return name;
	}

	public void setName(VarString name) {
		this.name = name;
	}

	public VarString getMeta() {
		return meta;
	}

	public void setMeta(VarString meta) {
		this.meta = meta;
	}

	public byte getClazz() {
		return clazz;
	}

	public void setClazz(byte clazz) {
		this.clazz = clazz;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public int getKmh() {
		return kmh;
	}

	public void setKmh(int kmh) {
		this.kmh = kmh;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public boolean isInvalid() {
		return invalid;
	}

	public void setInvalid(boolean invalid) {
		this.invalid = invalid;
	}

	public boolean isOneWay() {
		return oneWay;
	}

	public void setOneWay(boolean oneWay) {
		this.oneWay = oneWay;
	}

	public boolean isShuttleTrain() {
		return shuttleTrain;
	}

	public void setShuttleTrain(boolean shuttleTrain) {
		this.shuttleTrain = shuttleTrain;
	}

	public boolean isPolygon() {
		return polygon;
	}

	public void setPolygon(boolean polygon) {
		this.polygon = polygon;
	}

	public boolean isRoundabout() {
		return roundabout;
	}

	public void setRoundabout(boolean roundabout) {
		this.roundabout = roundabout;
	}

	/** @see de.cm.osm2po.primitives.Var */
	@Override
	public void writeToStream(OutStream outStream) {
		final boolean hasName = name != null && name.length() > 0;
		final boolean hasMeta = meta != null && meta.length() > 0;
		int internFlags = 0;
		if (invalid) internFlags |= INTERN_FLAG_INVALID;
		if (oneWay) internFlags |= INTERN_FLAG_ONEWAY;
		if (shuttleTrain) internFlags |= INTERN_FLAG_SHUTTLETRAIN;
		if (polygon) internFlags |= INTERN_FLAG_POLYGON;
		if (roundabout) internFlags |= INTERN_FLAG_ROUNDABOUT;
		if (hasName) internFlags |= INTERN_FLAG_HASNAME;
		if (hasMeta) internFlags |= INTERN_FLAG_HASMETA;

		VarLong.writeUnsigned(id, outStream);
		outStream.writeByte((byte) internFlags);
		outStream.writeByte(clazz);
		// The mask writes a negative int as its unsigned 32-bit value; the int cast on reading
		// restores the same bits.
		VarLong.writeUnsigned(flags & 0xFFFFFFFFL, outStream);
		// kmh and height go through the signed writer, so negative values keep their sign.
		VarLong.writeSigned(kmh, outStream);
		VarLong.writeSigned(height, outStream);
		if (hasName)
			name.writeToStream(outStream);
		if (hasMeta)
			meta.writeToStream(outStream);

		// refs as deltas
		VarLong.writeUnsigned(refsSize, outStream);
		// Refs are written as the difference to the one before, starting from 0: 100, 105, 103
		// become 100, 5, -2, which is why the signed writer is used.
		long last = 0;
		for (int i = 0; i < refsSize; i++) {
			VarLong.writeSigned(refs[i] - last, outStream);
			last = refs[i];
		}
	}

	/** @see de.cm.osm2po.primitives.Var */
	@Override
	public Var readFromStream(InStream inStream) {
		clear();
		id = VarLong.readUnsigned(inStream);
		// The mask turns the signed byte into 0..255 before the bits are tested.
		final int internFlags = inStream.readByte() & 0xFF;
		invalid = (internFlags & INTERN_FLAG_INVALID) != 0;
		oneWay = (internFlags & INTERN_FLAG_ONEWAY) != 0;
		shuttleTrain = (internFlags & INTERN_FLAG_SHUTTLETRAIN) != 0;
		polygon = (internFlags & INTERN_FLAG_POLYGON) != 0;
		roundabout = (internFlags & INTERN_FLAG_ROUNDABOUT) != 0;
		clazz = inStream.readByte();
		flags = (int) VarLong.readUnsigned(inStream);
		kmh = (int) VarLong.readSigned(inStream);
		height = (int) VarLong.readSigned(inStream);
		if ((internFlags & INTERN_FLAG_HASNAME) != 0) {
			name = new VarString();
			name.readFromStream(inStream);
		}
		if ((internFlags & INTERN_FLAG_HASMETA) != 0) {
			meta = new VarString();
			meta.readFromStream(inStream);
		}

		refsSize = (int) VarLong.readUnsigned(inStream);
		// Grows only when too small; a larger leftover array is kept and entries past refsSize are
		// ignored.
		if (refs.length < refsSize)
			refs = new long[refsSize];
		long last = 0;
		for (int i = 0; i < refsSize; i++) {
			// Summing the deltas restores the refs: 100, 5, -2 give 100, 105, 103.
			last += VarLong.readSigned(inStream);
			refs[i] = last;
		}
		return this;
	}
}
