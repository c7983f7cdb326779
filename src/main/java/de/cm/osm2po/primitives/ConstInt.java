/*
 * Wraps one mutable int as a Const, read and written as an int through the streams; equality and
 * hash use only the value, never the read index.
 */
package de.cm.osm2po.primitives;

public class ConstInt implements Const {

	private int intValue;
	private long cacheIndex;
	
	public ConstInt(){
		intValue = 0;
	}
	
	public ConstInt(int intValue){
		this.intValue = intValue;
	}

	public int getInt(){
		return intValue;
	}
	
	public void setInt(int intValue){
		this.intValue = intValue;
	}
	
	public String toString(){
		return String.valueOf(intValue);
	}
	
	public boolean equals(Object obj){

		if (!(obj instanceof ConstInt)) return false;
		ConstInt that = (ConstInt)obj;
		return intValue == that.intValue;
	}

	public int hashCode(){
		return intValue;
	}	

	/**
	 * Reads an int without needing an instance.
	 */
	public static int readIntFromStream(InStream inStream){
		return inStream.readInt();
	}

	/**
	 * Overwrites this object with the read value and returns it.
	 */
	public Var readFromStream(InStream inStream){
		intValue = inStream.readInt();
		return this;
	}
	
	public void writeToStream(OutStream outStream){
		outStream.writeInt(intValue);
	}

	public long getReadIndex() {
		return cacheIndex;
	}

	public void setReadIndex(long index) {
		this.cacheIndex = index;
	}

}
