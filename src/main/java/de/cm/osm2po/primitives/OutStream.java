/*
 * Contract for writing bytes and primitive values to a sink, with closing and a running write
 * position.
 */
package de.cm.osm2po.primitives;

public interface OutStream {
  
  void writeByte(byte b);
  void writeBytes(byte[] b, int len);
  void writeShort(short s);
  void writeInt(int i);
  void writeLong(long l);
  
  /**
   * close stream
   */
  void close();
  
  /**
   * @return current write index
   */
  long getWriteIndex();
  
}
