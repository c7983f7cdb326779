/*
 * Holds one routing edge between two route-node ids, with its km distance, an h value, flag bits
 * and no-turn bits, and moves them to and from the project's binary streams. readFromStream and
 * writeToStream use the same field order, and that order is the stream format. Changing one
 * without the other misreads this record and every record after it.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.Const;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * Edge is a part of a way which run from one route node to
 * another.
 */
public class Edge implements Const { 

	private int id;

	/**
	 * Reference to the source route-node.
	 */
	private int sourceId;

	/**
	 * Reference to the target route-node.
	 */
	private int targetId;

	/** Distance */
	private float km;

	private float h;

	private int flags;

	private byte noTurnBits;
	
	/**
	 * Not written to the stream; it is only set through setReadIndex.
	 */
	private transient long readIndex;		

	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public float getKm() {
		return km;
	}

	public void setKm(float km) {
		this.km = km;
	}

	public float getH() {
		return h;
	}

	public void setH(float h) {
		this.h = h;
	}

	public int getTargetId() {
		return targetId;
	}

	public void setTargetId(int targetId) {
		this.targetId = targetId;
	}

	public int getSourceId() {
		return sourceId;
	}

	public void setSourceId(int sourceId) {
		this.sourceId = sourceId;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public byte getNoTurnBits() {
		return noTurnBits;
	}

	public void setNoTurnBits(byte noTurnBits) {
		this.noTurnBits = noTurnBits;
	}
	
    /** @see de.cm.osm2po.primitives.Var */
    @Override
    public Var readFromStream(final InStream inStream) {
    	id = inStream.readInt();
    	sourceId = inStream.readInt();
    	targetId = inStream.readInt();
    	// Floats travel as their raw IEEE bit pattern inside an int, so the value comes back
    	// exactly as written.
    	km = Float.intBitsToFloat(inStream.readInt());
    	h = Float.intBitsToFloat(inStream.readInt());
    	// The single byte sits between h and flags, exactly where writeToStream puts it.
    	noTurnBits = inStream.readByte();
    	flags = inStream.readInt();
       	return this; 
    }

    /** @see de.cm.osm2po.primitives.Var */
    @Override
    public void writeToStream(final OutStream outStream) {
       	outStream.writeInt(id);
        outStream.writeInt(sourceId);
        outStream.writeInt(targetId);
        outStream.writeInt(Float.floatToIntBits(km));
        outStream.writeInt(Float.floatToIntBits(h));
        outStream.writeByte(noTurnBits);
        outStream.writeInt(flags);    
    }
    
	@Override
	public String toString() {
		// toBinaryString widens the byte with sign extension, so noTurnBits of -1 prints
		// thirty-two ones rather than eight.
		return "Id:" + id + 
		           " SourceId:" + sourceId +
		           " TargetId:" + targetId +
		           " km:" + km + 
		           " h:" + h +
		           " NoTurnBits:" + noTurnBits +
		           " (" + Integer.toBinaryString(noTurnBits) + ")" +		           
		           " Flags:" + flags +
		           " (" + Integer.toBinaryString(flags) + ")";		           
	}

	@Override
	public long getReadIndex() {
		return readIndex;
	}
	@Override
	public void setReadIndex(long index) {
		readIndex = index;		
	}
}
