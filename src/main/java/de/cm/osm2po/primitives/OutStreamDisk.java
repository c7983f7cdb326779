/*
 * Writes primitives big-endian through Bits into one 64 KiB buffer. The buffer goes to the file
 * only when the next write would not fit, or on close. getWriteIndex adds the bytes already
 * flushed to those still buffered, giving the stream position. IO errors are rethrown wrapped in
 * RuntimeException.
 */
package de.cm.osm2po.primitives;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Buffered OutStream on a file (single buffer, no thread,
 * so that many of them can be open at once, one per tile).
 */
public class OutStreamDisk implements OutStream {

  private static final int BUF_SIZE = 65536;

  private OutputStream os;
  private byte[] buf = new byte[BUF_SIZE];
  private int bufIdx;
  /**
   * Bytes already handed to the file, kept so getWriteIndex stays correct after the buffer is
   * reset.
   */
  private long flushedSize;

  public OutStreamDisk(File file) {
    try {
      os = new FileOutputStream(file);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private void flush(byte[] bytes, int len) {
    try {
      os.write(bytes, 0, len);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    flushedSize += len;
  }

  private void ensure(int n) {
    // The buffer is flushed whole before a value that doesn't fit, so a multi-byte value is never
    // split across two flushes.
    if (BUF_SIZE - bufIdx < n) {
      flush(buf, bufIdx);
      bufIdx = 0;
    }
  }

  @Override public void writeByte(byte b) {
    ensure(1);
    buf[bufIdx++] = b;
  }

  @Override public void writeShort(short s) {
    ensure(2);
    Bits.putShort(buf, bufIdx, s);
    bufIdx += 2;
  }

  @Override public void writeInt(int i) {
    ensure(4);
    Bits.putInt(buf, bufIdx, i);
    bufIdx += 4;
  }

  @Override public void writeLong(long l) {
    ensure(8);
    Bits.putLong(buf, bufIdx, l);
    bufIdx += 8;
  }

  @Override public void writeBytes(byte[] bytes, int len) {
    ensure(len);
    // ensure has already emptied the buffer here, so an array larger than the buffer (say 70000
    // bytes) goes straight to the file after the bytes buffered before it, keeping their order.
    if (len > BUF_SIZE) {
      flush(bytes, len);
    } else {
      System.arraycopy(bytes, 0, buf, bufIdx, len);
      bufIdx += len;
    }
  }

  @Override public long getWriteIndex() {
    return flushedSize + bufIdx;
  }

  @Override public void close() {
    try {
      // Pending bytes are written before the file is closed; no writes may follow close.
      flush(buf, bufIdx);
      bufIdx = 0;
      os.close();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

}
