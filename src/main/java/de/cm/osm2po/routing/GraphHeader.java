/*
 * Reads and writes the fixed-size header at the front of a graph file. The header holds a
 * file-type constant, a compatibility version, a version string, an id, the header size, a flag,
 * element counts, file offsets of the data sections and a list of extension entries. writeToStream
 * and readFromStream must use the same field order, and both pad or skip up to headerSize so the
 * data after the header always starts at the same place. Reading rejects files whose type or
 * version constants differ. Extensions are registered with addExtension before writing, and each
 * entry has a variable length.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.Version;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.primitives.Const;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;

import java.io.File;
import java.util.Arrays;

/**
 * Header of a graph file, padded to a fixed size.
 */
public class GraphHeader implements Const {


    /**
     * Default header size; writing fails once the extensions no longer fit into it.
     */
    public static final int HEADER_SIZE = 1024;
    
    private int compatFileType;
    private int compatVersion;
    private int headerSize;
    private String version;

    private int id;

    private boolean containsWrongWays;

    private int nWays;
    private int nNames;
    private int nSegments;
    private int nEdges;
    private int nVertices;

    private long fptrNames;
    private long fptrNamesIndex;
    private long fptrGeoms;
    private long fptrGeomsIndex;
    private long fptrVertexCoords;
    private long fptrVertexClazzes;
    private long fptrEdgeEntries;
    private long fptrEdges;
    private long fptrBaseEof;

    private byte nExtensions;
    private ExtensionEntry[] extensions;


    private long index;


    public GraphHeader() {
        // Both constants are what readFromStream checks, so changing either makes existing graph
        // files unreadable.
        compatFileType = 439041101;
        compatVersion = 6;
        headerSize = HEADER_SIZE;
        this.version = Version.getVersion();
    }

    /**
     * The stream is closed even when reading throws.
     */
    public GraphHeader(File graphFile) throws Exception {
        InStream inStream = new InStreamDisk(graphFile);
        try {
            readFromStream(inStream);
        } finally {
            inStream.close();
        }
    }

    public int getCompatFileType() {
        return compatFileType;
    }

    public int getCompatVersion() {
        return compatVersion;
    }

    public String getVersion() {
        return version;
    }

    public void writeToStream(OutStream outStream) {
        // Field order here must match readFromStream exactly; for example, every index offset is
        // written before its data offset.
        outStream.writeInt(compatFileType);
        outStream.writeInt(compatVersion);
        new VarString(version).writeToStream(outStream);
        outStream.writeInt(id);
        outStream.writeInt(headerSize);
        outStream.writeByte((byte) ((containsWrongWays) ? 1 : 0));
        outStream.writeInt(nWays);
        outStream.writeInt(nNames);
        outStream.writeInt(nSegments);
        outStream.writeInt(nEdges);
        outStream.writeInt(nVertices);
        outStream.writeLong(fptrNamesIndex);
        outStream.writeLong(fptrNames);
        outStream.writeLong(fptrGeomsIndex);
        outStream.writeLong(fptrGeoms);
        outStream.writeLong(fptrVertexCoords);
        outStream.writeLong(fptrVertexClazzes);
        outStream.writeLong(fptrEdgeEntries);
        outStream.writeLong(fptrEdges);
        outStream.writeLong(fptrBaseEof);
        outStream.writeByte(nExtensions);
        for ( byte i = 0; i < nExtensions; i++ ) {
            // getWriteIndex is taken as the header's own byte count, so the header must be written
            // starting at the beginning of the stream.
            int nBytesFree = getHeaderSize() - (int) outStream.getWriteIndex();
            int nBytesNeeded = extensions[i].getSizeInBytes();
            // The check happens per entry, so the entries that fit before the failing one have
            // already been written when the exception is thrown.
            if ( nBytesNeeded > nBytesFree ) {
                throw new IllegalStateException("Too many Extensions in GraphHeader");
            }
            extensions[i].writeToStream(outStream);
        }
        while ( outStream.getWriteIndex() < getHeaderSize() ) outStream.writeByte((byte) 0);
    }

    public Var readFromStream(InStream inStream) {
        compatFileType = inStream.readInt();
        compatVersion = inStream.readInt();
        // The file type is checked before anything else is read, so a foreign file fails early
        // instead of yielding garbage counts.
        if (compatFileType != 439041101) {
            throw new RuntimeException("No osm2po-GraphFile");
        }
        if (compatVersion != 6) {
            throw new RuntimeException("Incompatible GraphFile. Version x.x.x.6 required\nPlease rebuild the graph with the current version");
        }
        version = new VarString().readFromStream(inStream).toString();
        id = inStream.readInt();
        // headerSize comes from the file itself, and the padding skip below uses it, so a file
        // with a larger header is still skipped correctly.
        headerSize = inStream.readInt();
        containsWrongWays = inStream.readByte() != 0;
        nWays = inStream.readInt();
        nNames = inStream.readInt();
        nSegments = inStream.readInt();
        nEdges = inStream.readInt();
        nVertices = inStream.readInt();
        fptrNamesIndex = inStream.readLong();
        fptrNames = inStream.readLong();
        fptrGeomsIndex = inStream.readLong();
        fptrGeoms = inStream.readLong();
        fptrVertexCoords = inStream.readLong();
        fptrVertexClazzes = inStream.readLong();
        fptrEdgeEntries = inStream.readLong();
        fptrEdges = inStream.readLong();
        fptrBaseEof = inStream.readLong();
        nExtensions = inStream.readByte();
        // With zero extensions the array is left as it was, which on a freshly read instance is
        // null; getExensions handles that.
        if ( nExtensions > 0 ) {
            extensions = new ExtensionEntry[nExtensions];
        }
        for ( byte i = 0; i < nExtensions; i++ ) {
            extensions[i] = (ExtensionEntry) new ExtensionEntry().readFromStream(inStream);
        }
        // Last entry may be padded with zeros because of header size
        while ( inStream.getReadIndex() < getHeaderSize() ) {
            inStream.readByte();
        }
        return this;
    }

    public long getReadIndex() {
        // This index is only stored and returned here; it is separate from the stream positions
        // used when reading and writing.
        return index;
    }

    public void setReadIndex(long index) {
        this.index = index;
    }

    public int getHeaderSize() {
        return headerSize;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isContainsWrongWays() {
        return containsWrongWays;
    }

    public void setContainsWrongWays(boolean containsWrongWays) {
        this.containsWrongWays = containsWrongWays;
    }

    public int getNumberOfWays() {
        return nWays;
    }

    public void setNumberOfWays(int ways) {
        nWays = ways;
    }

    public int getNumberOfNames() {
        return nNames;
    }

    public void setNumberOfNames(int names) {
        nNames = names;
    }

    public int getNumberOfSegments() {
        return nSegments;
    }

    public void setNumberOfSegments(int segments) {
        nSegments = segments;
    }

    public int getNumberOfEdges() {
        return nEdges;
    }

    public void setNumberOfEdges(int edges) {
        nEdges = edges;
    }

    public int getNumberOfVertices() {
        return nVertices;
    }

    public void setNumberOfVertices(int vertices) {
        nVertices = vertices;
    }

    public long getFptrNames() {
        return fptrNames;
    }

    public void setFptrNames(long fptrNames) {
        this.fptrNames = fptrNames;
    }

    public long getFptrNamesIndex() {
        return fptrNamesIndex;
    }

    public void setFptrNamesIndex(long fptrNamesIndex) {
        this.fptrNamesIndex = fptrNamesIndex;
    }

    public long getFptrGeoms() {
        return fptrGeoms;
    }

    public void setFptrGeoms(long fptrGeoms) {
        this.fptrGeoms = fptrGeoms;
    }

    public long getFptrGeomsIndex() {
        return fptrGeomsIndex;
    }

    public void setFptrGeomsIndex(long fptrGeomsIndex) {
        this.fptrGeomsIndex = fptrGeomsIndex;
    }

    public long getFptrVertexCoords() {
        return fptrVertexCoords;
    }

    public void setFptrVertexCoords(long fptrVertexCoords) {
        this.fptrVertexCoords = fptrVertexCoords;
    }

    public long getFptrVertexClazzes() {
        return fptrVertexClazzes;
    }

    public void setFptrVertexClazzes(long fptrVertexClazzes) {
        this.fptrVertexClazzes = fptrVertexClazzes;
    }

    public long getFptrEdgeEntries() {
        return fptrEdgeEntries;
    }

    public void setFptrEdgeEntries(long fptrEdgeEntries) {
        this.fptrEdgeEntries = fptrEdgeEntries;
    }

    public long getFptrEdges() {
        return fptrEdges;
    }

    public void setFptrEdges(long fptrEdges) {
        this.fptrEdges = fptrEdges;
    }

    public long getFptrBaseEof() {
        return fptrBaseEof;
    }

    public void setFptrBaseEof(long fptrBaseEof) {
        this.fptrBaseEof = fptrBaseEof;
    }


    public void addExtension(byte id, byte clazz, byte[] meta, long offset, long size) {
        // The array is created lazily with one slot and doubled when full (1, 2, 4, …), while
        // nExtensions counts the used slots.
        if ( null == extensions ) extensions = new ExtensionEntry[1];
        if ( nExtensions >= extensions.length ) extensions = Arrays.copyOf(extensions, extensions.length*2);
        // Duplicates are judged on the pair of id and clazz, so the same id with a different clazz
        // is accepted.
        for ( int i = 0; i < nExtensions; i++ ) {
            if ( extensions[i].id == id && extensions[i].clazz == clazz ) {
                throw new IllegalStateException("Extension #" + id + " already exists");
            }
        }
        extensions[nExtensions++] = new ExtensionEntry(id, clazz, meta, offset, size);
    }

    public ExtensionEntry[] getExensions() {
        // Callers get an array trimmed to nExtensions, never null; the entries themselves are
        // shared, not copied.
        if ( null == extensions ) return new ExtensionEntry[0];
        return Arrays.copyOf(extensions, nExtensions);
    }


    /**
     * Entry layout on disk: id (1 byte), clazz (1), offset (8), size (8), meta length (1), then
     * the meta bytes.
     */
    public static class ExtensionEntry implements Var {

        private byte id;
        private byte clazz;

        private long offset;
        private long size;
        private byte[] meta;

        /**
         * Used by readFromStream, which fills every field from the stream.
         */
        private ExtensionEntry() {}

        private ExtensionEntry(byte id, byte clazz, byte[] meta, long offset, long size) {
            this.id = id;
            this.clazz = clazz;
            this.offset = offset;
            this.size = size;
            // A null meta is stored as an empty array, so getSizeInBytes and writeToStream can
            // rely on meta.length.
            this.meta = null == meta ? new byte[0] : meta;
            // The length is written as a single signed byte, which caps it at 127.
            if ( this.meta.length > 127 ) throw new IllegalArgumentException("Parameter 'meta' too long");
        }


        public byte getId() {
            return id;
        }

        public byte getClazz() {
            return clazz;
        }

        public long getOffset() {
            return offset;
        }

        public long getSize() {
            return size;
        }

        public byte[] getMeta() {
            return meta;
        }

        public int getSizeInBytes() {
            // 1+1+8+8+1 fixed bytes = 19; for example, 4 meta bytes give 23.
            return 19 + meta.length;
        }


        public void writeToStream(OutStream outStream) {
            outStream.writeByte(id);
            outStream.writeByte(clazz);
            outStream.writeLong(offset);
            outStream.writeLong(size);
            outStream.writeByte((byte) meta.length);
            outStream.writeBytes(meta, meta.length);
        }

        public Var readFromStream(InStream inStream) {
            id = inStream.readByte();
            clazz = inStream.readByte();
            offset = inStream.readLong();
            size = inStream.readLong();
            // readByte yields a signed value; lengths written by this class are at most 127, so it
            // is non-negative here.
            int metaSize = inStream.readByte();
            meta = new byte[metaSize];
            inStream.readBytes(meta);
            return this;
        }


        public String toString() {
            return "id=" + id + ", clazz=" + clazz + ", size=" + Utils.DF(size);
        }

    }

}
