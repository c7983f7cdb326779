/*
 * Buffers writes for an OutputStream with two byte arrays and a background thread that the
 * constructor starts. Callers fill fgBuf; once it is full, swapBuffersAndFlush waits for the
 * previous flush to end, swaps the arrays and wakes the thread. The thread then writes bgBuf to
 * the stream while filling continues. close flushes the rest, joins the thread, closes the stream
 * and rethrows any error the thread recorded, so it must be called once to end the thread.
 */
package de.cm.osm2po.primitives;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * OutStream buffer provider based on OutputStream.
 * 
 */
public class OutStreamAdapterDb extends Thread implements OutStream, Concatenable {
  
  private static final int BUF_SIZE_DEFAULT = 1024 * 1024;
  
  private int bufferSize;
  /**
   * Swapped, not copied, between the filling thread and the flushing thread.
   */
  private byte[] fgBuf;
  private byte[] bgBuf;
  private int fgFillSize;
  private int bgFillSize;
  
  /**
   * Bytes already handed off, which keeps getWriteIndex absolute across swaps.
   */
  private long fgHistorySize;
  private OutputStream os;
  
  /**
   * True from a swap until the background write of bgBuf finishes; swaps wait on it, so only one
   * flush is in flight.
   */
  private volatile boolean flushSignal;
  private volatile boolean closeSignal;
  private volatile Exception flushError;
  
  public OutStreamAdapterDb(OutputStream os) {
    this(os, BUF_SIZE_DEFAULT);
  }
  
  public OutStreamAdapterDb(OutputStream os, int bufferSize) {
    try {
      this.os = os;
      this.bufferSize = bufferSize;
      this.fgBuf = new byte[this.bufferSize];
      this.bgBuf = new byte[this.bufferSize];
      this.setName(this.getClass().getSimpleName() + "Thread");
      start();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  
  @Override
  public final synchronized void close() {
    try {
      while (flushSignal) {
        wait();
      }
      // Set before the final swap so run stops after writing it.
      closeSignal = true;
      swapBuffersAndFlush();
      this.join();
      os.close();
      if (flushError != null) {
        throw flushError;
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * OutStream provider's thread (background)
   */
  @Override
  public final void run() {
    try {
      synchronized (this) {
        while (true) {
          if (!flushSignal) {
            wait();
          } else {
            // Written while holding the monitor, so a caller in swapBuffersAndFlush or close waits
            // until the write completes, and notify then wakes it.
            os.write(bgBuf, 0, bgFillSize);
            flushSignal = false;
            notify();
            if (closeSignal) {
              break;
            }
          }
        }
      }
    } catch (Exception e) {
      synchronized (this) { // hand the error to the writing thread
        flushError = e;
        flushSignal = false;
        notify();
      }
      throw new RuntimeException(e);
    }
  }
  
  private final synchronized void swapBuffersAndFlush() {
    try {
      while (flushSignal) {
        wait();
      }
      // Errors from the background thread surface in the writing thread at the next swap.
      if (flushError != null) {
        throw flushError;
      }
      flushSignal = true;
      fgHistorySize += fgFillSize;
      byte[] buf = fgBuf;
      fgBuf = bgBuf;
      bgBuf = buf;
      bgFillSize = fgFillSize;
      fgFillSize = 0;
      notify();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  @Override public final void writeByte(byte b) {
    fgBuf[fgFillSize++] = b;
    if (bufferSize == fgFillSize) {
      swapBuffersAndFlush();
    }
  }
  
  
  @Override  public final void writeShort(short s) {
    // Needs more than 2 free bytes so the buffer never ends exactly full without a swap, which
    // would make the next writeByte overrun; the byte-wise fallback writes the high byte first and
    // swaps when full.
    if (bufferSize - fgFillSize > 2) {
      Bits.putShort(fgBuf, fgFillSize, s);
      fgFillSize += 2;
    } else {
      writeByte((byte)(s >>> 8));
      writeByte((byte)(s >>> 0));
    }
  }
  
  @Override public final void writeInt(int i) {
    if (bufferSize - fgFillSize > 4) {
      Bits.putInt(fgBuf, fgFillSize, i);
      fgFillSize += 4;
    } else {
      writeByte((byte)(i >>> 24));
      writeByte((byte)(i >>> 16));
      writeByte((byte)(i >>> 8));
      writeByte((byte)(i >>> 0));
    }
  }
  
  @Override public final void writeLong(long l) {
    if (bufferSize - fgFillSize > 8) {
      Bits.putLong(fgBuf, fgFillSize, l);
      fgFillSize += 8;
    } else {
      writeByte((byte)(l >>> 56));
      writeByte((byte)(l >>> 48));
      writeByte((byte)(l >>> 40));
      writeByte((byte)(l >>> 32));
      writeByte((byte)(l >>> 24));
      writeByte((byte)(l >>> 16));
      writeByte((byte)(l >>> 8));
      writeByte((byte)(l >>> 0));
    }
  }
  
  @Override public final long getWriteIndex() {
    // For example, bufferSize 1024 after two swaps with 10 bytes pending gives 2048 + 10 = 2058.
    return fgFillSize + fgHistorySize;
  }
  
  @Override public final void writeBytes(byte[] bytes, int len) {
    for (int i = 0; i < len; i++) {
      writeByte(bytes[i]);
    }
  }
  
  
  @Override
  public void concatFile(File file, long skip) {
    try {
      byte[] buffer = new byte[4096];
      InputStream is = new BufferedInputStream(new FileInputStream(file), 32768);
      is.skip(skip);
      // Copied in 4096-byte reads through writeBytes, so the data passes through the same buffers;
      // read returns -1 at end of file.
      int nRead = is.read(buffer);
      while (nRead >= 0) {
        writeBytes(buffer, nRead);
        nRead = is.read(buffer);
      }
      is.close();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
