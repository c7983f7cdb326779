/*
 * Reads big-endian primitives from an InputStream through two equal-size byte arrays: the caller
 * decodes from the foreground array while this object's own thread fills the other.
 * swapBuffersAndLoad waits for the pending fill, exchanges the arrays and signals the thread to
 * refill the old one. loadSignal, closeSignal and loadError, guarded by the object's monitor,
 * carry that handshake. The constructor does the first read and starts the thread; close stops it
 * and closes the stream.
 */
package de.cm.osm2po.primitives;

import java.io.EOFException;
import java.io.InputStream;

/**
 * Double-buffered InStream implementation.
 * The next buffer is loaded by a background thread
 * while the foreground buffer is being read.
 */
public class InStreamAdapterDb extends Thread implements InStream {

	/** Default buffer size */
	private static final int BUF_SIZE_DEFAULT = 1024*1024;
	
	/** Foreground buffer */
	private byte[] fgBuf; 
	
	/** Background buffer */
    private byte[] bgBuf; 

    /** foreground buffer size */
    private int fgBufSize;
    
    /** background buffer size */
    private int bgBufSize;
    
    /** index in foreground buffer */
    private int fgIdx;
    
    /** bytes consumed before the current foreground buffer */
    private long fgIdxHistory;
    
    private InputStream is;
    /**
     * True while a background read is pending; set by swapBuffersAndLoad, cleared by run after the
     * read or on failure.
     */
    private volatile boolean loadSignal;
    private volatile boolean closeSignal;
    /**
     * Failure from the loader thread, rethrown on the reading thread by ensureBgLoaded.
     */
    private volatile Exception loadError;
    
    public InStreamAdapterDb(InputStream is) {
        this(is, BUF_SIZE_DEFAULT);
    }
    
    public InStreamAdapterDb(InputStream is, int bufferSize) {
        fgBuf = new byte[bufferSize];
        bgBuf = new byte[bufferSize];
        try {
            this.is = is;
            // The first fill is done here on the calling thread so the swap below has data; an
            // empty stream yields -1 and isEof is true at once.
            this.bgBufSize = is.read(bgBuf);
            setName(getClass().getSimpleName() + "Thread");
            start();
            swapBuffersAndLoad();
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }
    
    public final boolean isEof() {
        // is.read returns -1 at end of stream, and the swap copies that into fgBufSize.
        return fgBufSize < 0;
    }
    
    public final long getReadIndex() {
        // Absolute stream offset: bytes of all earlier foreground arrays plus the position in the
        // current one.
        return fgIdxHistory + fgIdx;
    }
    
    public final synchronized void close() {
        try {
            // Waits out any pending read before signalling close, so the thread is not reading
            // when the stream is closed.
            ensureBgLoaded();
            closeSignal = true;
            notify();
            // join waits on this same Thread object's monitor, which releases the lock held by
            // this synchronized method and lets run reacquire it and return.
            join();
            is.close();
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    public final void run() {
        try {
            synchronized(this) {
                while (true) {
                    if (loadSignal || closeSignal) {
                        if (loadSignal) {
                            // A read may return fewer bytes than the array holds; the actual count
                            // travels into fgBufSize at the next swap.
                            bgBufSize = is.read(bgBuf);
                            loadSignal = false;
                            notify();
                        }
                        if (closeSignal) {
                            return;
                        }
                    } else {
                        wait();
                    }
                }
            }
        } catch(Exception e) {
            synchronized(this) { // hand the error to the reading thread
                loadError = e;
                // Clearing loadSignal releases the wait loop in ensureBgLoaded, which then throws
                // loadError.
                loadSignal = false;
                notify();
            }
            throw new RuntimeException(e);
        }
    }
    
    private final synchronized void ensureBgLoaded() throws Exception {
        while (loadSignal) {
            wait();
        }
        if (loadError != null) {
            throw loadError;
        }
    }
    
    private final synchronized void swapBuffersAndLoad() {
        try {
            ensureBgLoaded();
            // Setting the flag before notify makes run refill the array that is leaving the
            // foreground.
            loadSignal = true;
            byte[] buf = fgBuf;
            fgBuf = bgBuf;
            bgBuf = buf;
            fgBufSize = bgBufSize;
            fgIdxHistory += fgIdx;
            fgIdx = 0;
            notify();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    public final byte readByte() {
        byte b = fgBuf[fgIdx++];
        // Swapping as soon as the last byte is taken keeps fgIdx below fgBufSize between calls.
        if (fgIdx == fgBufSize) {
            swapBuffersAndLoad();
        }
        return b;
    }

    public final short readShort() {
        final short s;
        // Strict > leaves at least one byte after a fast read, so no swap is skipped; with
        // fgBufSize 10 and fgIdx 8 the byte path runs and swaps.
        if (fgBufSize - fgIdx > 2) {
            s = Bits.getShort(fgBuf, fgIdx);
            fgIdx += 2;
        } else {
            s = (short) (((readByte() & 0xff) << 8) | (readByte() & 0xff));
        }
        return s;
    }

    public final int readInt() {
        final int i;
        if (fgBufSize - fgIdx > 4) {
            i = Bits.getInt(fgBuf, fgIdx);
            fgIdx += 4;
        } else {
            i = ((readByte() & 0xff) << 24) | ((readByte() & 0xff) << 16) |
                ((readByte() & 0xff) << 8) | (readByte() & 0xff);
        }
        return i;
    }

    public final long readLong() {
        final long l;
        if (fgBufSize - fgIdx > 8) {
            l = Bits.getLong(fgBuf, fgIdx);
            fgIdx += 8;
        } else {
            l = ((readByte() & 0xffL) << 56) | ((readByte() & 0xffL) << 48) |
                ((readByte() & 0xffL) << 40) | ((readByte() & 0xffL) << 32) |
                ((readByte() & 0xffL) << 24) | ((readByte() & 0xffL) << 16) |
                ((readByte() & 0xffL) << 8)  | (readByte() & 0xffL);           
        }
        return l;
    }

    public final void skip(long n) {
        try {
            ensureBgLoaded();
            final long nAvailable;
            final long nRest = n;
            final int nBuffered = fgBufSize - fgIdx;
            // Example: fgBufSize 100, fgIdx 90, n 30 consumes 10 here and leaves n 20.
            nAvailable = nRest <= nBuffered ? nRest : nBuffered;
            n -= nAvailable;
            fgIdx += nAvailable;
            if (n == 0) {
                if (fgIdx == fgBufSize) {
                    swapBuffersAndLoad();
                }
            } else if (n <= bgBufSize) { 
                // target lies within the background buffer
                swapBuffersAndLoad();
                // Continuing the example, the swap adds 100 to fgIdxHistory and the position
                // becomes 20 in the former background array.
                fgIdx = (int)n;
                if (fgIdx == fgBufSize) {
                    swapBuffersAndLoad();
                }                
            } else { 
                // skip directly in the underlying stream
                fgIdxHistory += n; // add all skipped bytes beyond the foreground buffer
                n -= bgBufSize;    // subtract all background buffered bytes, bgBuf is refilled by reading the source directly.
                while (n > 0) {    
                    // skip may move fewer bytes than asked; zero is taken as end of stream.
                    long nSkipped = is.skip(n);
                    if (0 == nSkipped) {
                        throw new EOFException("Failed to skip " + n + " bytes");
                    }
                    n -= nSkipped;
                }
                // No load is pending here because ensureBgLoaded ran at entry, so bgBuf can be
                // filled directly before the swap promotes it.
                bgBufSize = is.read(bgBuf); // get new bytes from source.
                swapBuffersAndLoad();       
            }
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public final int readBytes(byte[] buffer) {
        int nRead = 0;
        int nRest = buffer.length;
        // Stops at end of stream, so the count returned may be below buffer.length.
        while (nRest > 0 && fgBufSize != -1) {
            int nBuffered = fgBufSize - fgIdx;
            int nAvailable = nRest <= nBuffered ? nRest : nBuffered;
            System.arraycopy(fgBuf, fgIdx, buffer, nRead, nAvailable);
            fgIdx += nAvailable;
            nRest -= nAvailable;
            nRead += nAvailable;
            if (fgIdx == fgBufSize) {
                swapBuffersAndLoad();
            }
        }
        return nRead;
    }
}
