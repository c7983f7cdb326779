/*
 * Wraps one mutable byte as a Const, read and written as a single byte, plus a stored read index;
 * equals and hashCode ignore that index.
 */
package de.cm.osm2po.primitives;

public class ConstByte implements Const {

	private byte byteValue;

	private long cacheIndex;
	
	public ConstByte(){
		byteValue = 0;
	}
	
	public ConstByte(byte byteValue){
		this.byteValue = byteValue;
	}

	public byte getByte(){
		return byteValue;
	}
	
	public void setByte(byte byteValue){
		this.byteValue = byteValue;
	}
	
	public String toString(){
		return String.valueOf(byteValue);
	}
	
	public boolean equals(Object obj){

		if (!(obj instanceof ConstByte)) return false;
		ConstByte that = (ConstByte)obj;
		return byteValue == that.byteValue;
	}

	public int hashCode(){
		return byteValue;
	}	

	public static byte readByteFromStream(InStream inStream){
		return inStream.readByte();
	}

	/**
	 * Replaces the value in place and returns this, so one instance can be reused per read.
	 */
	public Var readFromStream(InStream inStream){
		byteValue = inStream.readByte();
		return this;
	}
	
	public void writeToStream(OutStream outStream){
		outStream.writeByte(byteValue);
	}

	public long getReadIndex() {
		return cacheIndex;
	}

	public void setReadIndex(long index) {
		this.cacheIndex = index;
	}

}
