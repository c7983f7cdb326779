/*
 * Reads primitive values from an InputStream through a 32 KiB buffer, decoding shorts, ints and
 * longs from the buffered bytes with Bits. The single-value read methods call fillBuffer whenever
 * too few unread bytes remain, while readBytes and skip drain the buffer first and then go to the
 * stream directly. getReadIndex adds offset, which absorbs bytes that leave the buffer or bypass
 * it, to bufIndex.
 */
package de.cm.osm2po.primitives;

import java.io.InputStream;

public class InStreamAdapter implements InStream {

    private InputStream is;
    private byte[] buf;
    private int bufFillSize;
    private int bufIndex;
    /**
     * Bytes already consumed that bufIndex no longer counts, either slid out of buf by fillBuffer
     * or read or skipped straight from the stream.
     */
    private long offset;

    public InStreamAdapter(InputStream is) {
        this.is = is;
        buf = new byte[32768];
    }
    
    @Override
    public void close() {
        try {
            is.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        buf = null;
    }

    @Override
    public long getReadIndex() {
        return offset + bufIndex;
    }

    @Override
    public boolean isEof() {
        // Only an exhausted buffer triggers a refill, and EOF is reported when that refill finds
        // no more bytes.
        if (bufIndex >= bufFillSize) {
            fillBuffer();
            return bufFillSize == 0;
        }
        return false;
    }

    @Override
    public byte readByte() {
        if ((bufFillSize - bufIndex) < 1) {
            fillBuffer();
            if (bufFillSize < 1) {
                throw new IllegalStateException("Buffer Overflow " + bufFillSize);
            }
        }
        return buf[bufIndex++];
    }

    @Override
    public short readShort() {
        // After fillBuffer the unread bytes start at index 0, so bufFillSize is the whole
        // remaining count; with 1 byte left at end of stream it is 1 and the read fails.
        if ((bufFillSize - bufIndex) < 2) {
            fillBuffer();
            if (bufFillSize < 2) {
                throw new IllegalStateException("Buffer Overflow " + bufFillSize);
            }
        }
        short s = Bits.getShort(buf, bufIndex);
        bufIndex += 2;
        return s;
    }

    @Override
    public int readInt() {
        if ((bufFillSize - bufIndex) < 4) {
            fillBuffer();
            if (bufFillSize < 4) {
                throw new IllegalStateException("Buffer Overflow " + bufFillSize);
            }
        }
        int i = Bits.getInt(buf, bufIndex);
        bufIndex += 4;
        return i;
    }

    @Override
    public long readLong() {
        if ((bufFillSize - bufIndex) < 8) {
            fillBuffer();
            if (bufFillSize < 8) {
                throw new IllegalStateException("Buffer Overflow " + bufFillSize);
            }
        }
        long l = Bits.getLong(buf, bufIndex);
        bufIndex += 8;
        return l;
    }

    @Override
    public int readBytes(byte[] buffer) {
        try {
            // Copies what the buffer holds first, then asks the stream once for the rest, so the
            // returned count can be below buffer.length.
            int nRest = bufFillSize - bufIndex;
            int nFlush = buffer.length <= nRest ? buffer.length : nRest;
            System.arraycopy(buf, bufIndex, buffer, 0, nFlush);
            bufIndex += nFlush;
            nRest = buffer.length - nFlush;
            if (nRest == 0) {
                return nFlush;
            }
            int nRead = is.read(buffer, nFlush, nRest);
            if (nRead < 0) {
                nRead = 0;
            }
            // These bytes never enter buf, so only offset records them; bufIndex already equals
            // bufFillSize here.
            offset += nRead;
            return nFlush + nRead;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void fillBuffer() {
        try {
            // Slides the unread tail to the front, e.g. fill 32768 with index 32766 leaves 2 bytes
            // at 0 and room for 32766 more.
            bufFillSize -= bufIndex;
            System.arraycopy(buf, bufIndex, buf, 0, bufFillSize);
            int bufSize = buf.length;
            int nRest = bufSize - bufFillSize;
            // Loops because read may return fewer bytes than asked, stopping when buf is full or
            // the stream ends.
            while (nRest > 0) {
                int nRead = is.read(buf, bufSize - nRest, nRest);
                if (nRead < 0) {
                    nRest = 0;
                } else {
                    bufFillSize += nRead;
                    nRest -= nRead;
                }
            }
            // The bytes before bufIndex were dropped by the slide, so they move into offset to
            // keep getReadIndex unchanged.
            offset += bufIndex;
            bufIndex = 0;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void skip(long n) {
        try {
            int nRest = bufFillSize - bufIndex;
            // Within the buffer only the index moves; otherwise the buffer is emptied and the
            // remainder skipped on the stream, each skipped amount added to offset.
            if (n <= nRest) {
                bufIndex += n;
            } else {
                bufIndex = bufFillSize;
                n -= nRest;
                while (n > 0) {
                    long nSkipped = is.skip(n);
                    n -= nSkipped;
                    offset += nSkipped;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
