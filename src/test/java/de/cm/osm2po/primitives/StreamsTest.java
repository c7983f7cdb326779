/*
 * Writes mixed-width values through the package's output streams and reads them back through each
 * InStream, checks that RandomAccessDisk keeps separate read and write positions on one file, and
 * checks that an IOException raised in the background thread of the double buffered adapters
 * reaches the caller as the cause of a RuntimeException. v and blob give repeatable data, so reads
 * can be checked against freshly computed values. Each test works in its own temporary folder.
 */
package de.cm.osm2po.primitives;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamsTest {

  /**
   * Each record is 2+4+8+1 bytes, so the records alone take 1,200,000 bytes.
   */
  private static final int N = 80000; // 15 bytes each: crosses buffers and ByteArray blocks

  private static long v(int i) {
    // The long product wraps on overflow, so each i gives a value whose short, int, long and byte
    // slices differ from the plain index.
    return i * 0x9E3779B97F4A7C15L;
  }

  private static byte[] blob() {
    // The byte pattern repeats every 256 positions, and 200001 is odd, so the blob ends off any
    // power-of-two border.
    byte[] b = new byte[200001]; // larger than the write buffer
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte) (i * 31);
    }
    return b;
  }

  /**
   * Follows getCause to the innermost throwable, and returns t itself when there is none.
   */
  private static Throwable cause(Throwable t) {
    while (t.getCause() != null) {
      t = t.getCause();
    }
    return t;
  }

  /** Values written through OutStreamDisk read back through every InStream of the package. */
  @Test
  void outStreamDiskReadsBackThroughEveryStream(@TempDir Path dir) throws Exception {
    File file = dir.resolve("x.bin").toFile();
    OutStreamDisk out = new OutStreamDisk(file);
    out.writeByte((byte) 0x9C); // odd start: no value aligned on a buffer border
    for (int i = 0; i < N; i++) {
      out.writeShort((short) v(i));
      out.writeInt((int) (v(i) >>> 17));
      out.writeLong(v(i));
      out.writeByte((byte) (v(i) >>> 40));
    }
    out.writeBytes(blob(), blob().length);
    out.writeBytes(new byte[] {1, 2, 3, 4, 5}, 5);
    // Taken before close: 1 + 1,200,000 + 200,001 + 5 = 1,400,007 bytes, which the file must hold
    // after close, so close has to flush every pending byte.
    long writeIndex = out.getWriteIndex();
    out.close();
    assertEquals(file.length(), writeIndex);

    // RandomAccessMemory (ByteArray) filled in chunks of odd size
    byte[] all = Files.readAllBytes(file.toPath());
    RandomAccessMemory ram = new RandomAccessMemory();
    // Chunks of 7001 bytes, the last one cut short by Math.min, so the in-memory store's blocks
    // fill at odd offsets.
    for (int off = 0; off < all.length; off += 7001) {
      byte[] chunk = Arrays.copyOfRange(all, off, Math.min(all.length, off + 7001));
      ram.writeBytes(chunk, chunk.length);
    }
    // Writing moved only the write index; reading must start again at 0.
    ram.setReadIndex(0);

    InStream[] ins = {new InStreamDisk(file), new InStreamAdapterDb(new FileInputStream(file), 50000),
        new RandomAccessDisk(file, true), ram};
    for (InStream in : ins) {
      String name = in.getClass().getSimpleName();
      assertEquals((byte) 0x9C, in.readByte(), name);
      for (int i = 0; i < N; i++) {
        assertEquals((short) v(i), in.readShort(), name);
        assertEquals((int) (v(i) >>> 17), in.readInt(), name);
        assertEquals(v(i), in.readLong(), name);
        assertEquals((byte) (v(i) >>> 40), in.readByte(), name);
      }
      byte[] b = new byte[blob().length];
      // readBytes returns the number of bytes it read.
      assertEquals(b.length, in.readBytes(b), name);
      assertArrayEquals(blob(), b, name);
      byte[] tail = new byte[16];
      assertEquals(5, in.readBytes(tail), name + ": gives no more than there is");
      // The last byte written, 5, sits at index 4 of tail.
      assertEquals(5, tail[4]);
      // After the last byte the read index equals the written length and the stream reports EOF.
      assertEquals(writeIndex, in.getReadIndex(), name);
      assertTrue(in.isEof(), name);
      in.close();
    }
  }

  /** Reads, writes and concatFile of RandomAccessDisk share one file pointer but keep their own index. */
  @Test
  void randomAccessDiskInterleavesReadsAndWrites(@TempDir Path dir) throws Exception {
    File file = dir.resolve("r.bin").toFile();
    File src = dir.resolve("s.bin").toFile();
    Files.write(src.toPath(), new byte[] {9, 9, 9, 9, 0, 0, 0, 5});
    RandomAccessDisk rad = new RandomAccessDisk(file, false);
    rad.writeInt(1);
    rad.writeInt(2);
    // Reads start at 0 while writes keep going at the end. Trace: ints 1 and 2 fill bytes 0 to 7;
    // 3 lands at 8 although the read position is 4; 4 lands at 12.
    rad.setReadIndex(0);
    assertEquals(1, rad.readInt());
    rad.writeInt(3);
    assertEquals(2, rad.readInt());
    rad.writeInt(4);
    assertEquals(3, rad.readInt());
    // Appends src from its byte 4 on, skipping the 9s: the int 5 goes to bytes 16 to 19, which
    // makes a write index of 20.
    rad.concatFile(src, 4);
    assertEquals(4, rad.readInt());
    assertEquals(5, rad.readInt());
    assertEquals(20, rad.getWriteIndex());
    rad.close();
    assertEquals(20, file.length());
  }

  /** An I/O error in the background thread of the double buffered streams reaches the caller. */
  @Test
  void backgroundIoErrorReachesCaller() {
    // The first bulk read claims to fill len bytes without touching them; every later read throws.
    InputStream failingIn = new InputStream() {
      private int nCalls;

      @Override
      public int read() throws IOException {
        throw new IOException("read");
      }

      @Override
      public int read(byte[] b, int off, int len) throws IOException {
        if (nCalls++ > 0) {
          throw new IOException("read"); // the first load by the background thread
        }
        return len;
      }
    };
    OutputStream failingOut = new OutputStream() {
      @Override
      public void write(int b) throws IOException {
        throw new IOException("write");
      }

      @Override
      public void write(byte[] b, int off, int len) throws IOException {
        throw new IOException("write");
      }
    };
    // A background thread that never hands back its error would block the caller; the preemptive
    // timeout turns that into a failure after 10 seconds.
    assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
      InStreamAdapterDb in = new InStreamAdapterDb(failingIn, 4);
      // The error may arrive wrapped more than once, so cause unwraps it before the type check;
      // close reports it again.
      assertInstanceOf(IOException.class, cause(assertThrows(RuntimeException.class, in::readInt)));
      assertInstanceOf(IOException.class, cause(assertThrows(RuntimeException.class, in::close)));
      OutStreamAdapterDb out = new OutStreamAdapterDb(failingOut, 4);
      out.writeInt(1); // full buffer goes to the background thread
      assertInstanceOf(IOException.class, cause(assertThrows(RuntimeException.class, out::close)));
      OutStreamAdapterDb lastOut = new OutStreamAdapterDb(failingOut, 4);
      // One byte does not fill the 4-byte buffer, so the write happens, and fails, only in close.
      lastOut.writeByte((byte) 1); // written only by close
      assertInstanceOf(IOException.class, cause(assertThrows(RuntimeException.class, lastOut::close)));
    });
  }

}
