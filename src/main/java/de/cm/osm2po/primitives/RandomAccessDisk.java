/*
 * Wraps a RandomAccessFile with two separate logical cursors, one for reading and one for writing,
 * which share the file's single physical position. Each read or write seeks only when its own
 * dirty flag says the physical position may not match its cursor. After the operation it clears
 * that flag and sets the other one, because the physical position now follows its own cursor.
 * Setting either index only records the value and marks both flags, so the seek happens on the
 * next access. Every IO exception is rethrown wrapped in a RuntimeException.
 */
package de.cm.osm2po.primitives;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;

public class RandomAccessDisk implements RandomAccess, Concatenable {

	private RandomAccessFile raf;
	private long readPointer;
	private long writePointer;
	/**
	 * True when the physical file position may differ from readPointer, so the next read must seek
	 * first; isWritePointerDirty plays the same role for writes.
	 */
	private boolean isReadPointerDirty;
	private boolean isWritePointerDirty;

	public RandomAccessDisk(File file, boolean readonly) {
		try {
			this.raf = new RandomAccessFile(file, readonly ? "r" : "rw");
			this.readPointer = 0L;
			this.writePointer = 0L;
			// Both flags start set, so the first read and the first write each seek explicitly to
			// offset 0.
			this.isReadPointerDirty = true;
			this.isWritePointerDirty = true;

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Appends the given file, starting at byte offset skip, at the current write index, and
	 * advances the write index by the number of bytes copied; the read index is kept but must seek
	 * again.
	 */
	public void concatFile(File file, long skip) {
		try {
			byte[] buffer = new byte[4096];
			DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 32768));
			dis.skip(skip);
			if (isWritePointerDirty) {
				isWritePointerDirty = false;
				isReadPointerDirty = true;
				raf.seek(writePointer);
			}

			int nRead = dis.read(buffer);
			// The stream returns -1 at its end, which ends the copy; each chunk of up to 4096
			// bytes advances writePointer.
			while (nRead >= 0) {
				raf.write(buffer, 0, nRead);
				writePointer += nRead;
				nRead = dis.read(buffer);
			}
			dis.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Truncates the file to zero length and rewinds both cursors to 0.
	 */
	public void clear() {
		try {
			this.readPointer = 0L;
			this.writePointer = 0L;
			this.isReadPointerDirty = true;
			this.isWritePointerDirty = true;
			raf.setLength(0L);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void close() {
		try {
			if (raf != null) {
				this.raf.close();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public long getReadIndex() {
		return readPointer;
	}

	public long getWriteIndex() {
		return writePointer;
	}

	private long getFileLength() {
		try {
			return raf.length();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void setReadIndex(long index) {
		readPointer = index;
		isWritePointerDirty = true;
		isReadPointerDirty = true;
	}

	@Override
	public void setWriteIndexEof() {
		// Points the write cursor at the current file length, so the following writes append.
		writePointer = getFileLength();
		this.isWritePointerDirty = true;
		this.isReadPointerDirty = true;
	}

	@Override
	public void setWriteIndex(long index) {
		writePointer = index;
		this.isWritePointerDirty = true;
		this.isReadPointerDirty = true;
	}

	public byte readByte() {
		try {
			// The seek is skipped for consecutive reads; after reading, the physical position
			// follows the read cursor, so the write side must seek before its next write.
			if (isReadPointerDirty) {
				isReadPointerDirty = false;
				isWritePointerDirty = true;
				raf.seek(readPointer);
			}
			byte b = raf.readByte();
			readPointer++;
			return b;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public short readShort() {
		try {
			if (isReadPointerDirty) {
				isReadPointerDirty = false;
				isWritePointerDirty = true;
				raf.seek(readPointer);
			}
			// Multi-byte values use RandomAccessFile's big-endian format, so the read cursor moves
			// by 2, 4 or 8 bytes.
			short s = raf.readShort();
			readPointer += 2;
			return s;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public int readInt() {
		try {
			if (isReadPointerDirty) {
				isReadPointerDirty = false;
				isWritePointerDirty = true;
				raf.seek(readPointer);
			}
			int n = raf.readInt();
			readPointer += 4;
			return n;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public long readLong() {
		try {
			if (isReadPointerDirty) {
				isReadPointerDirty = false;
				isWritePointerDirty = true;
				raf.seek(readPointer);
			}
			long l = raf.readLong();
			readPointer += 8;
			return l;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void writeByte(byte b) {
		try {
			// Mirrors the read side: seek only if a read or index change moved the physical
			// position, then hand ownership of that position to the write cursor.
			if (isWritePointerDirty) {
				isWritePointerDirty = false;
				isReadPointerDirty = true;
				raf.seek(writePointer);
			}
			raf.writeByte(b);
			writePointer++;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void writeShort(short s) {
		try {
			if (isWritePointerDirty) {
				isWritePointerDirty = false;
				isReadPointerDirty = true;
				raf.seek(writePointer);
			}
			raf.writeShort(s);
			writePointer += 2;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void writeInt(int i) {
		try {
			if (isWritePointerDirty) {
				isWritePointerDirty = false;
				isReadPointerDirty = true;
				raf.seek(writePointer);
			}
			raf.writeInt(i);
			writePointer += 4;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void writeLong(long l) {
		try {
			if (isWritePointerDirty) {
				isWritePointerDirty = false;
				isReadPointerDirty = true;
				raf.seek(writePointer);
			}
			raf.writeLong(l);
			writePointer += 8;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean isEof() {
		try {
			// Compares against the current length, so bytes written after a read still count as
			// unread data.
			return readPointer >= raf.length();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int readBytes(byte[] buffer) {
		int nRead = 0;
		try {
			if (isReadPointerDirty) {
				isReadPointerDirty = false;
				isWritePointerDirty = true;
				raf.seek(readPointer);
			}
			nRead = raf.read(buffer);
			// A return of -1 at end of file becomes 0, so callers see 0 for both end of file and
			// an empty buffer; the cursor only advances by bytes actually read.
			if (nRead > 0) {
				readPointer += nRead;
			} else {
				nRead = 0;
			}
			return nRead;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void writeBytes(byte[] bytes, int len) {
		try {
			if (isWritePointerDirty) {
				isWritePointerDirty = false;
				isReadPointerDirty = true;
				raf.seek(writePointer);
			}
			// Writes the first len bytes of the array.
			raf.write(bytes, 0, len);
			writePointer += len;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void skip(long n) {
		throw new UnsupportedOperationException();
	}

}
