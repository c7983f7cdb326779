/*
 * Loads a routing graph from a binary stream whose header gives the counts and file offsets of
 * each section, and keeps it as parallel arrays indexed by vertex id or by edge index, with vertex
 * slot 0 unused. Construction runs either on the caller's thread or on a background thread that
 * sync() joins. The volatile halted flag, set by close() or by a failure, makes the load loops
 * return early and makes isSupported report false. The supports bit mask selects which parts are
 * kept, and bits are cleared when memory runs out. After loading, supportDynamics derives the
 * reverse index, raster indexes and barrier bits; queries then walk edgeEntries for outgoing edges
 * and edgeIdxsR for incoming ones, and read names and geometries from rrSegments under a lock.
 */
package de.cm.osm2po.routing;

import static de.cm.osm2po.misc.Utils.DF;
import static de.cm.osm2po.misc.Utils.MB;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.model.Edge;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.primitives.AscIndexFile;
import de.cm.osm2po.primitives.AscRanking;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamAdapter;
import de.cm.osm2po.primitives.InStreamAdapterDb;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.IntIntBag;
import de.cm.osm2po.primitives.RandomAccess;
import de.cm.osm2po.primitives.RandomAccessDisk;
import de.cm.osm2po.primitives.RandomAccessMemory;
import de.cm.osm2po.primitives.RandomRead;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.routing.GraphHeader.ExtensionEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The Graph--Object
 */
public class Graph {

    /**
     * Bit values for the supports mask; they are combined with | and tested with isSupported,
     * which needs every bit of its argument to be set.
     */
    public static final int SUPPORT_NOTHING = 0;

    /**
     * Keeps vertex coordinates in lats and lons; the closest-vertex search and both rasters warn
     * or return early without them.
     */
    public static final int SUPPORT_LATLON = 1;
    /**
     * Keeps per-edge flags in edgeFlags; lookupSegment copies flags only when that array exists.
     */
    public static final int SUPPORT_EDGEFLAGS = 2;

    /**
     * Caches names, geometries and their indexes in memory; without it they are read from the
     * graph file through RandomAccessDisk, which needs a file and so is impossible for stream
     * input.
     */
    public static final int SUPPORT_SEGMENTS = 4;

    /**
     * Forward <-> Backward.
     */
    public static final int SUPPORT_REVERSE = 8;
    /**
     * Builds the zone-to-edge index that findCloseEdges searches before falling back to vertices.
     */
    public static final int SUPPORT_RASTER_EDGE = 16;
    /**
     * Builds the zone-to-vertex index that findClosestVertexIds searches ring by ring instead of
     * scanning every vertex.
     */
    public static final int SUPPORT_RASTER_VERTEX = 32;

    /**
     * Marks every turn out of edges that end at a vertex with a negative class as restricted.
     */
    public static final int SUPPORT_BARRIERS = 64;

    /**
     * Lets construct load the extension blocks that follow the base data, except those whose class
     * is listed as excluded.
     */
    public static final int SUPPORT_EXTENSIONS = 128;

    /**
     * Requested features as a bit mask; construct and the create methods clear bits whose data
     * could not be loaded or built, so later checks see only what is present.
     */
    private int supports = 0;
    /**
     * Taken from the header; findIncomingEdges relies on it to reach incoming edges through
     * reverse partners when no reverse index exists.
     */
    private boolean containsWrongWays;
    private int id;
    /**
     * Indexed by vertex id with slot 0 unused; holds the index of the vertex's first outgoing
     * edge, since edges are grouped by source in the edge arrays.
     */
    private int[] edgeEntries;
    /**
     * Edge ids: odd is forward, even is reverse, the sign bit marks oneway; segment s has the ids
     * 2s-1 and 2s, as toEdgeId computes.
     */
    private int[] edgeIds;
    /**
     * These arrays run parallel to edgeIds, one slot per edge index; the costs are kilometres and
     * hours.
     */
    private int[] edgeSourceIds;
    private int[] edgeTargetIds;
    private float[] edgeCostsKm;
    private float[] edgeCostsH;
    /**
     * Per edge, bit k forbids turning into the k-th outgoing edge of the edge's target, counted in
     * array order; see isTurnRestricted.
     */
    private byte[] edgeNoTurnBits;
    private int[] edgeFlags;

    /**
     * Edge indices sorted by target vertex in slots 1 to length-2; edgeEntriesR gives each
     * vertex's first position in this array.
     */
    private int[] edgeIdxsR;
    private int[] edgeEntriesR;
    /**
     * Bit k set means the forward turn from the k-th incoming edge at this edge's source into this
     * edge is restricted, in edgeIdxsR order.
     */
    private byte[] edgeNoTurnBitsR;

    /**
     * Pairs of zone id and edge index, and below of zone id and vertex id, filled by the create
     * methods and sorted once complete.
     */
    private IntIntBag edgeRasterBag;
    private IntIntBag vertexRasterBag;

    /**
     * Coordinates by vertex id with slot 0 unused; null when coordinates were not requested or the
     * memory could not be reserved.
     */
    private float[] lats;
    private float[] lons;
    /**
     * Class byte per vertex id with slot 0 unused; negative values turn into barriers when
     * SUPPORT_BARRIERS is set.
     */
    private byte[] vertexClazzes;

    /**
     * Bounding box of all vertex coordinates, computed while loading even when the coordinates
     * themselves are not kept.
     */
    private float minLat;
    private float minLon;
    private float maxLat;
    private float maxLon;

    /**
     * Source of names and geometries, in memory or on disk; its read index is shared, so lookups
     * lock on it while they seek and read.
     */
    private RandomRead rrSegments;
    private AscIndexFile nameIndex;
    private AscIndexFile geomIndex;
    /**
     * Offsets of the name and geometry data; after in-memory caching they count from the start of
     * the cache instead of the file.
     */
    private long fptrNames;
    private long fptrGeoms;
    /**
     * End of the base data; the extension blocks are read from this file offset on.
     */
    private long fptrBaseEof;
    /**
     * Segment count from the header; createTransformedEdgeIndex reserves two ids per segment.
     */
    private int nSegments;

    private Log log;

    /**
     * Set only for asynchronous construction; sync and isInitializing look at it.
     */
    private Thread constructorThread;
    /**
     * Volatile because close() on one thread sets it while construct on another checks it between
     * records.
     */
    private volatile boolean halted;

    // excluded extensions
    private byte[] excludedExtensionClazzes;
    // List of extensions
    private GraphHeader.ExtensionEntry[] extensionEntries;
    // Holds extensions in binary form.
    private Map<Short, byte[]> extensionDataMap = new HashMap<Short, byte[]>();

    /**
     * Cloning throws, so a Graph cannot be duplicated through clone.
     */
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }


    // -----------------------------------------------------------------------------------


    /**
     * Opens a Graph about a given GraphFile and reserves memory: All Vertices
     * are read and will stay in memory until Garbage Collector.
     * 
     */
    public Graph(File graphFile) {
        // Loads synchronously with the standard log and keeps coordinates only; names and
        // geometries are read from the file on demand.
        this(graphFile, Log.std(), Graph.SUPPORT_LATLON, false);
    }


    public Graph(final InStream graphInStream) {
        // The delegated constructor adds SUPPORT_SEGMENTS, since a stream leaves no file to read
        // segments from later.
        this(graphInStream, Log.std(), Graph.SUPPORT_LATLON, false);
    }


    public Graph(final InputStream graphInputStream) {
        // Wraps a plain InputStream so it can be read through the InStream interface.
        this(new InStreamAdapter(graphInputStream));
    }


    /**
     * Builds a RoutableGraph out of an InStream.
     */
    public Graph(final InStream graphInStream, Log log, int supports,
            boolean async, byte... excludedExtensionClazzes) {
        // A null log falls back to the standard one, so later logging calls need no null checks.
        this.log = log;
        if (null == this.log)
            this.log = Log.std();

        // Segments needs to be supported when read from InputStream
        this.supports = supports | SUPPORT_SEGMENTS;
        this.excludedExtensionClazzes = excludedExtensionClazzes;

        // In async mode the constructor returns at once; callers must call sync() before using the
        // arrays, and a failure is only logged and recorded in halted.
        if (async) {
            constructorThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        // A null fallback file tells construct there is no disk copy to fall back
                        // on.
                        construct(graphInStream, null);
                    } catch (Throwable e) {
                        halted = true;
                        Graph.this.log.fatal(e);
                    }
                }
            });
            constructorThread.setName("osm2po-GraphConstructorThread");
            constructorThread.start();
        } else {
            construct(graphInStream, null);
        }
    }


    /**
     * Builds a RoutableGraph given a GraphFile.
     */
    public Graph(final File graphFile, Log log, int supports, boolean async,
            byte... excludedExtensionClazzes) {
        this.log = log;
        if (null == this.log)
            this.log = Log.std();

        // Unlike the stream variant, segments are not forced here: without that bit names and
        // geometries stay on disk.
        this.supports = supports;
        this.excludedExtensionClazzes = excludedExtensionClazzes;

        if (async) {
            constructorThread = new Thread(new Runnable() {
                public void run() {
                    InStream graphInStream = null;
                    try {
                        // The thread opens and closes its own stream, as the constructor has
                        // already returned by the time it runs.
                        graphInStream = new InStreamAdapterDb(
                                new FileInputStream(graphFile));
                        construct(graphInStream, graphFile);
                    } catch (Throwable t) {
                        halted = true;
                        Graph.this.log.fatal(t);
                    }

                    finally {
                        if (graphInStream != null)
                            graphInStream.close();
                    }
                }
            });
            constructorThread.setName("osm2po-GraphConstructorThread");
            constructorThread.start();
        } else {
            InStream graphInStream = null;
            try {
                graphInStream = new InStreamAdapterDb(new FileInputStream(
                        graphFile));
                construct(graphInStream, graphFile);
            } catch (Throwable t) {
                // In synchronous mode any failure, including the header and position checks,
                // reaches the caller wrapped in a RuntimeException.
                throw new RuntimeException(t);
            }

            finally {
                if (graphInStream != null)
                    graphInStream.close();
            }
        }
    }


    /**
     * Returns true when there was no background construction; otherwise waits for it and returns
     * false if it halted through a failure or close().
     */
    public boolean sync() {
        if (null == constructorThread)
            return true;
        try {
            constructorThread.join();
            return !halted;
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Builds derived structures in a fixed order; the reverse restrictions read edgeNoTurnBits
     * before createCarBarriersAsNoTurnBits writes barrier bits into it, so they carry only the
     * bits from the file.
     */
    private void supportDynamics() {

        // A halted load has incomplete arrays, so nothing is derived from them.
        if (halted)
            return;

        if (isSupported(SUPPORT_REVERSE)) {
            createReverseGraph();
        }
        if (isSupported(SUPPORT_RASTER_VERTEX)) {
            createVertexRaster();
        }
        if (isSupported(SUPPORT_RASTER_EDGE)) {
            createEdgeRaster();
        }

        if (isSupported(SUPPORT_BARRIERS))
            createCarBarriersAsNoTurnBits();

        // Logs missing features, including those cleared during loading because memory ran short.
        if (!isSupported(SUPPORT_LATLON))
            log.debug("Coordinates are not supported");
        if (!isSupported(SUPPORT_REVERSE))
            log.debug("Reverse Graph is not supported.");
        if (!isSupported(SUPPORT_RASTER_VERTEX))
            log.debug("VertexRaster is not supported.");
        if (!isSupported(SUPPORT_RASTER_EDGE))
            log.debug("EdgeRaster is not supported.");
        if (!isSupported(SUPPORT_SEGMENTS))
            log.debug("Geometries are not cached");
    }


    /**
     * True only when extensions are requested and at least one listed entry has a class that is
     * not excluded.
     */
    private boolean isExtensionPresent() {
        if (isSupported(SUPPORT_EXTENSIONS)) {
            for (ExtensionEntry ee : extensionEntries) {
                if (!isExcludedExtension(ee.getClazz()))
                    return true;
            }
        }
        return false;
    }


    /**
     * Linear scan; an empty exclusion list excludes nothing.
     */
    private boolean isExcludedExtension(byte clazz) {
        for (int i = 0; i < excludedExtensionClazzes.length; i++) {
            if (clazz == excludedExtensionClazzes[i])
                return true;
        }
        return false;
    }


    /**
     * All bits of the argument must be set: SUPPORT_LATLON | SUPPORT_REVERSE, which is 9, passes
     * only if both are on. Once halted every feature reports false.
     */
    public boolean isSupported(int SUPPORT) {
        if (halted)
            return false;
        return (supports & SUPPORT) == SUPPORT;
    }


    public boolean containsWrongWays() {
        return containsWrongWays;
    }


    public int getGraphId() {
        return id;
    }


    /**
     * These getters return the internal arrays themselves, so writes by a caller change the graph.
     */
    public int[] getEdgeEntries() {
        return edgeEntries;
    }


    public int[] getEdgeIds() {
        return edgeIds;
    }


    public int[] getEdgeSourceIds() {
        return edgeSourceIds;
    }


    public int[] getEdgeTargetIds() {
        return edgeTargetIds;
    }


    public float[] getEdgeCostsKm() {
        return edgeCostsKm;
    }


    public float[] getEdgeCostsH() {
        return edgeCostsH;
    }


    public byte[] getEdgeNoTurnBits() {
        return edgeNoTurnBits;
    }


    public int[] getEdgeFlags() {
        return edgeFlags;
    }


    public int[] getEdgeIdxsR() {
        return edgeIdxsR;
    }


    public int[] getEdgeEntriesR() {
        return edgeEntriesR;
    }


    public byte[] getEdgeNoTurnBitsR() {
        return edgeNoTurnBitsR;
    }


    public float[] getLats() {
        return lats;
    }


    public float[] getLons() {
        return lons;
    }


    public float getMinLat() {
        return minLat;
    }


    public float getMinLon() {
        return minLon;
    }


    public float getMaxLat() {
        return maxLat;
    }


    public float getMaxLon() {
        return maxLon;
    }


    public byte[] getVertexClazzes() {
        return vertexClazzes;
    }


    /**
     * Linear search for the header entry with the given id and class; null when the header listed
     * none or none matches.
     */
    public ExtensionEntry getExtensionEntry(byte id, byte clazz) {
        if (null == extensionEntries)
            return null;
        for (ExtensionEntry ee : extensionEntries) {
            if (ee.getId() == id && ee.getClazz() == clazz)
                return ee;
        }
        return null;
    }


    /**
     * Returns extension binary content as byte[] or <code>null</code> if
     * extension is not supported.
     * 
     * @param id The Extension ID
     * @param clazz The Class
     * @return <code>byte[]</code> which represents the extension in binary
     *         notation, or <code>null</code> if there is no such extension.
     */
    public byte[] getExtension(byte id, byte clazz) {
        // Packs the class into the high byte and the id into the low byte, the same key construct
        // stores under; class 2 and id 5 give 0x0205. Excluded, failed or absent extensions give
        // null.
        short key = (short) ((clazz << 8) | id);
        return extensionDataMap.get(key);
    }


    public IntIntBag getEdgeRasterBag() {
        return edgeRasterBag;
    }


    public IntIntBag getVertexRasterBag() {
        return vertexRasterBag;
    }


    /**
     * Converts EdgeId to SegmentId. EdgeIds are egde-indices unique per
     * direction. SegmentIds are unique per Segment (directions ignored).<br/>
     * <br/>
     * The convert between EdgeId and SegmentId is quite simple:<br/>
     * <code>
     * int segmentId = edgeId+1 >>> 1;
     * </code><br/>
     * 
     * @param edgeId the edge-id
     * @return the corresponding segment-id
     */
    public static int toSementId(int edgeId) {
        // Remove sign-bit (oneway flag) first:
        return (edgeId & 0x7FFFFFFF) + 1 >>> 1;
    }


    /**
     * Inverse of toSementId: segment s gives 2s-1 forward and 2s reverse, so segment 3 gives 5 or
     * 6; no oneway bit is set.
     */
    public static int toEdgeId(int segmentId, boolean reverse) {
        return (segmentId - 1 << 1) + (reverse ? 2 : 1);
    }


    /**
     * True when the sign bit is set and the lowest bit is clear, i.e. the reverse id of a segment
     * flagged oneway.
     */
    public static boolean isWrongWay(int edgeId) {
        return (edgeId & (1 << 31 | 1)) == (1 << 31 | 0);
    }


    /**
     * Tests only the sign bit, which toSementId masks off.
     */
    public static boolean isOneWay(int edgeId) {
        return (edgeId & (1 << 31)) == (1 << 31);
    }


    /**
     * Even ids are reverse: 6 is reverse, 5 is forward.
     */
    public static boolean isReverse(int edgeId) {
        return (edgeId & 1) == 0;
    }


    /**
     * True only while the background construction thread is running.
     */
    public boolean isInitializing() {
        return constructorThread != null && constructorThread.isAlive();
    }


    /**
     * If construction is still running, close() sets halted and waits for the thread, so arrays
     * are released only after construct has stopped writing to them.
     */
    public void close() {
        if (isInitializing()) {
            log.warn("Constructor interrupted by close(). Sending HALT signal!");
            halted = true;
            sync();
            log.warn("HALT signal received. Processing intrinsic close()");
        }
        if (rrSegments != null) {
            rrSegments.close();
            rrSegments = null;
        }
        edgeEntries = null;
        edgeCostsH = null;
        edgeCostsKm = null;
        edgeFlags = null;
        edgeIds = null;
        edgeNoTurnBits = null;
        edgeSourceIds = null;
        edgeTargetIds = null;
        lats = null;
        lons = null;
        vertexClazzes = null;
        if (edgeRasterBag != null) {
            edgeRasterBag.clear();
            edgeRasterBag = null;
        }
        if (vertexRasterBag != null) {
            vertexRasterBag.clear();
            vertexRasterBag = null;
        }
    }


    /**
     * Compares the first int of the file with the file type that construct also checks; any read
     * error yields false, and the stream is closed in both cases.
     */
    public static boolean isGraphFile(File file) {
        InStream inStream = null;
        boolean isGraph = false;
        try {
            inStream = new InStreamDisk(file);
            int fileType = inStream.readInt();
            isGraph = 439041101 == fileType;
        } catch (Throwable ignore) {
            // ignore
        }
        if (inStream != null)
            inStream.close();
        return isGraph;
    }


    /**
     * Reads the sections in file order and before each one checks that the stream's read index
     * matches the header's offset, so a truncated or shifted file fails with a Corrupt
     * Fileposition error instead of filling arrays with wrong data.
     */
    private void construct(final InStream graphInStream, File graphFallbackFile) {
        // Cleared first because isSupported returns false while halted, and the flags are read
        // right below.
        halted = false;

        // Local copies of the flags, cleared together with supports when an allocation fails.
        boolean supportsLatLons = isSupported(SUPPORT_LATLON);
        boolean supportsEdgeFlags = isSupported(SUPPORT_EDGEFLAGS);
        boolean supportsSegments = isSupported(SUPPORT_SEGMENTS);

        // Loader-Section -------------------

        if (null == graphFallbackFile) {

            // Without a file there is nothing to read segments from later, so in-memory caching is
            // required for stream input.
            if (!supportsSegments)
                throw new IllegalStateException("InMemorySegments must be supported");

            log.info("Loading Graph from InputStream");
        } else {
            log.info("Loading Graph File\n" + graphFallbackFile.getAbsolutePath());
        }

        System.gc();

        GraphHeader gh = new GraphHeader();
        gh.readFromStream(graphInStream);
        // Extension entries are kept before the type and version checks, so they are set even when
        // those checks throw.
        extensionEntries = gh.getExensions();

        if (gh.getCompatFileType() != 439041101) {
            throw new RuntimeException("No osm2po-GraphFile");
        }

        log.info("Created with Version " + gh.getVersion() + "." + gh.getCompatVersion());

        // Only compatibility version 6 is accepted; any other layout is rejected before reading
        // data.
        if (gh.getCompatVersion() != 6) {
            throw new RuntimeException(
                    "Incompatible GraphFile. Version x.x.x.6 required");
        }

        containsWrongWays = gh.isContainsWrongWays();

        final int nEdges = gh.getNumberOfEdges();
        final int nVertices = gh.getNumberOfVertices();
        id = gh.getId();
        nSegments = gh.getNumberOfSegments();
        fptrNames = gh.getFptrNames();
        fptrGeoms = gh.getFptrGeoms();
        fptrBaseEof = gh.getFptrBaseEof();

        log.info("Graph ID is " + getGraphId());

        log.info("Loading SourceVertex-EntryPoints");

        if (graphInStream.getReadIndex() != gh.getFptrEdgeEntries())
            throw new RuntimeException("Corrupt Fileposition: EdgeEntries");

        // One extra slot lets vertex ids start at 1; slot 0 stays 0.
        edgeEntries = new int[nVertices + 1];
        for (int i = 0; i < nVertices; i++) {
            if (halted)
                return;
            edgeEntries[i + 1] = graphInStream.readInt();
            // Progress is logged once per million vertices; the same pattern appears in the other
            // load loops.
            if (i % 1000000 == 0)
                log.progress(DF(i) + " of " + DF(nVertices)
                        + " Vertices read.");
        }
        log.info(DF(nVertices) + " Vertices loaded. - " + MB());

        edgeIds = new int[nEdges];
        edgeSourceIds = new int[nEdges];
        edgeTargetIds = new int[nEdges];
        edgeCostsH = new float[nEdges];
        edgeCostsKm = new float[nEdges];
        edgeNoTurnBits = new byte[nEdges];

        log.info("Memory for " + DF(nEdges) + " edges reserved. - " + MB());

        if (graphInStream.getReadIndex() != gh.getFptrEdges())
            throw new RuntimeException("Corrupt Fileposition: Edges");

        // One Edge object serves as the read buffer for every record.
        Edge edge = new Edge();

        // Flags are optional: if the array cannot be allocated the feature is dropped, while every
        // record is still read in full to keep the stream in step.
        if (supportsEdgeFlags) {
            try {
                edgeFlags = new int[nEdges];
            } catch (OutOfMemoryError ome) {
                log.warn("Could not reserve Memory for " + DF(nEdges)
                        + " EdgeFlags");
                supports &= ~SUPPORT_EDGEFLAGS;
                supportsEdgeFlags = false;
            }
        }

        // Edge index i is the record's position in the file; the derived structures below treat
        // slots 0 and nEdges-1 as outside the real edge range.
        for (int i = 0; i < nEdges; i++) {
            if (halted)
                return;
            edge.readFromStream(graphInStream);
            edgeIds[i] = edge.getId();
            edgeSourceIds[i] = edge.getSourceId();
            edgeTargetIds[i] = edge.getTargetId();
            edgeNoTurnBits[i] = edge.getNoTurnBits();
            edgeCostsKm[i] = edge.getKm();
            edgeCostsH[i] = edge.getH();

            if (supportsEdgeFlags)
                edgeFlags[i] = edge.getFlags();

            if (i % 1000000 == 0)
                log.progress(DF(i) + " of " + DF(nEdges) + " Edges read.");
        }
        log.info(DF(nEdges) + " Edges loaded. - " + MB());
        if (graphInStream.getReadIndex() != gh.getFptrVertexClazzes())
            throw new RuntimeException("Corrupt Fileposition: VertexClasses");

        vertexClazzes = new byte[nVertices + 1];

        for (int i = 0; i < nVertices; i++) {
            if (halted)
                return;
            vertexClazzes[i + 1] = graphInStream.readByte();
            if (i % 1000000 == 0)
                log.progress(DF(i) + " of " + DF(nVertices)
                        + " VertexClasses read.");
        }
        log.info(DF(nVertices) + " Classes loaded. - " + MB());
        if (graphInStream.getReadIndex() != gh.getFptrVertexCoords())
            throw new RuntimeException("Corrupt Fileposition: VertexCoords");
        // If the coordinate arrays cannot be allocated, loading goes on without them and the bit
        // is cleared.
        if (supportsLatLons) {
            try {
                lats = new float[nVertices + 1];
                lons = new float[nVertices + 1];
                log.info("Memory for " + DF(nVertices)
                        + " coords reserved. - " + MB());
            } catch (OutOfMemoryError ome) {
                log.warn("Could not reserve Memory for " + DF(nVertices)
                        + " Coordinates");
                lats = null;
                lons = null;
                supports &= ~SUPPORT_LATLON;
                supportsLatLons = false;
            }
        }
        // Starts from inverted extremes so the first vertex sets all four bounds.
        minLat = 90.0f;
        minLon = 180.0f;
        maxLat = -90.0f;
        maxLon = -180.0f;

        LatLon latLon = new LatLon();
        // Every coordinate is read even when not stored, keeping the stream at the next section
        // and feeding the bounding box.
        for (int i = 0; i < nVertices; i++) {
            if (halted)
                return;
            latLon.readFromStream(graphInStream);
            float lat = (float) latLon.getLat();
            float lon = (float) latLon.getLon();

            if (lat < minLat)
                minLat = lat;
            if (lon < minLon)
                minLon = lon;
            if (lat > maxLat)
                maxLat = lat;
            if (lon > maxLon)
                maxLon = lon;

            if (supportsLatLons) {
                lats[i + 1] = lat;
                lons[i + 1] = lon;
            }

            if (i % 1000000 == 0)
                log.progress(DF(i) + " of " + DF(nVertices) + " Coords read.");
        }
        if (supportsLatLons) {
            log.info(DF(nVertices) + " Coords loaded.");
        } else {
            log.info(DF(nVertices) + " Coords skipped.");
        }

        if (graphInStream.getReadIndex() != gh.getFptrNamesIndex())
            throw new RuntimeException("Corrupt Fileposition: NameIndex");

        // Both indexes live inside the segment data, so their offsets are shifted together with
        // the data offsets below.
        nameIndex = new AscIndexFile();
        long fptrNamesIndex = gh.getFptrNamesIndex();
        geomIndex = new AscIndexFile();
        long fptrGeomsIndex = gh.getFptrGeomsIndex();

        if (supportsSegments) {

            log.info("Caching Segments into Memory");

            // Copies everything from here to the end of the base data into memory in 64 KiB
            // chunks.
            RandomAccess ram = new RandomAccessMemory();

            long fptr = graphInStream.getReadIndex();

            try {
                final int bufSize = 65536;
                byte[] buf = new byte[bufSize];

                long nCached = 0;
                long nLeft = gh.getFptrBaseEof() - fptr;

                while (nLeft > 0) {
                    if (halted)
                        return;

                    // The last chunk gets a buffer of exactly the remaining size, so no extension
                    // bytes are read into the cache.
                    if (nLeft < bufSize)
                        buf = new byte[(int) nLeft];

                    int nRead = graphInStream.readBytes(buf);
                    ram.writeBytes(buf, nRead);
                    nCached += nRead;
                    nLeft -= nRead;

                    // 4*1024*1024*16 is 64 MiB; with full 64 KiB reads the running total hits each
                    // multiple, logging once per 1024 chunks.
                    if (nCached % (4 * 1024 * 1024 * 16) == 0)
                        log.progress(DF(nCached) + " Bytes cached");
                }
                log.info(DF(nCached) + " Bytes cached");

                if (graphInStream.getReadIndex() != gh.getFptrBaseEof())
                    throw new RuntimeException("Corrupt Fileposition: EOF");

                // Compensate fptr-shift.
                fptrNames -= fptr;
                // Header offsets are file positions while the cache starts at fptr, so each is
                // reduced by fptr: with fptr 1000 a names offset of 1500 becomes 500. fptrBaseEof
                // keeps its file value because it is later compared with the stream's read index.
                fptrNamesIndex -= fptr;
                fptrGeoms -= fptr;
                fptrGeomsIndex -= fptr;

                // No error on loading process, in-memory segments are used.
                rrSegments = ram;

            } catch (OutOfMemoryError ome) {
                // The shift above has not happened yet, so the offsets are still file positions,
                // as the disk fallback needs; without a file the error is rethrown.
                ram.close();
                System.gc();
                if (null == graphFallbackFile)
                    throw ome;
                log.warn("Not enough memory for InMemorySegments.\nFalling back to direct Disk Access");
                log.debug(Log.translateError(ome, 10));
                supportsSegments = false;
            }
        }

        // Reached when caching was not requested or failed; in both cases construct has a non-null
        // graphFallbackFile, as stream input without caching has already thrown.
        if (!supportsSegments) {
            supports &= ~SUPPORT_SEGMENTS;
            rrSegments = new RandomAccessDisk(graphFallbackFile, true);
        }

        // Each index is opened at its offset in the segment source and reads through that same
        // source.
        rrSegments.setReadIndex(fptrNamesIndex);
        nameIndex.openUse(rrSegments);
        rrSegments.setReadIndex(fptrGeomsIndex);
        geomIndex.openUse(rrSegments);

        if (isExtensionPresent()) {

            // After caching the stream is already at the base end and nothing is skipped;
            // otherwise this skips the unread names, geometries and indexes.
            long nSkipToBaseEof = fptrBaseEof - graphInStream.getReadIndex();
            graphInStream.skip(nSkipToBaseEof);

            for (ExtensionEntry ee : extensionEntries) {

                byte xId = ee.getId();
                byte xClazz = ee.getClazz();
                long xSize = ee.getSize();

                // Excluded extensions are skipped by their size so the offset check of the next
                // entry still matches.
                if (isExcludedExtension(xClazz)) {
                    graphInStream.skip(ee.getSize());
                    continue;
                }

                long fptrX = ee.getOffset();

                // Entries must follow one another in list order; a gap or overlap fails here.
                if (fptrX != graphInStream.getReadIndex())
                    throw new RuntimeException("Corrupt Fileposition: Extension "
                            + ee.getId() + "/" + ee.getClazz());

                try {
                    log.info("Loading extension #" + xId + "(" + xClazz + ") "
                            + Arrays.toString(ee.getMeta()));
                    // A block larger than an int-sized array can hold is handled as a load
                    // failure.
                    if (xSize > Integer.MAX_VALUE)
                        throw new ArrayIndexOutOfBoundsException();
                    byte[] bytes = new byte[(int) xSize];
                    graphInStream.readBytes(bytes);
                    short key = (short) (xClazz << 8 | xId);
                    extensionDataMap.put(key, bytes);
                } catch (Throwable t) {
                    log.error("Could not load extension #" + ee.getId());
                    log.debug(Log.translateError(t, 10));
                    // A failure stops the loop, so the remaining extensions are not loaded either.
                    break;
                }
            }
        }

        // Derived structures are built only after all base data and extensions are in place.
        supportDynamics();

        System.gc();

        log.info("Graph is in memory - " + MB() + " free");
    }


    /**
     * Convenience--Method. Returns the closest vertex or -1 if none found.
     */
    public int findClosestVertexId(float lat, float lon) {
        // Searches ten rings for a single vertex and returns it, or -1 when none was found.
        int ids[] = findClosestVertexIds(lat, lon, 10, 1);
        return ids.length > 0 ? ids[0] : -1;
    }


    /**
     * This method returns a int[] of the n nearest Vertices to a given
     * Lattitude/Longitude Pair, searched within zoneRadius.
     */
    public int[] findClosestVertexIds(float lat, float lon, int zoneRadius,
            int n) {

        // Both search paths need the coordinate arrays.
        if (!isSupported(SUPPORT_LATLON)) {
            log.warn("Graph does not support Coordinates!");
            return new int[0];
        }

        AscRanking ranking = new AscRanking(n);

        // Widens the ring radius from 1 and stops after the first radius that yields any vertex,
        // so fewer than n ids can come back although more lie in wider rings.
        if (isSupported(SUPPORT_RASTER_VERTEX)) {
            int zoneId = GeoUtils.createZoneId(lat, lon);
            for (int r = 1; r <= zoneRadius && ranking.isEmpty(); r++) {
                int[] zoneIds = GeoUtils.expandZone(zoneId, r);
                for (int z = 0; z < zoneIds.length; z++) {
                    // getAll gives null for empty zones, which are skipped.
                    int[] vertexIds = vertexRasterBag.getAll(zoneIds[z]);
                    if (vertexIds != null) {
                        for (int v = 0; v < vertexIds.length; v++) {
                            int vertexId = vertexIds[v];
                            double dist = GeoUtils.calcDistanceEuklid(lat, lon,
                                    lats[vertexId], lons[vertexId]);
                            ranking.add(vertexId, dist);
                        }
                    }
                }
            }
        }

        // SIMPLE, SLOW BUT RELIABLE
        // used if the vertex raster is not supported

        else {
            // Linear scan over all vertices, used when no vertex raster exists.
            double minVal = Double.MAX_VALUE;
            int minId = -1;

            int nCoords = lats.length;
            // The sum of absolute degree differences must be below zoneRadius/100*1.4 before the
            // exact distance is computed; zoneRadius 10 gives 0.14.
            double manhattenBox = zoneRadius / 100.0 * 1.4;

            // Starts at 1 because slot 0 holds no vertex.
            for (int vertexId = 1; vertexId < nCoords; vertexId++) {

                double distM = StrictMath.abs(lat - lats[vertexId])
                        + StrictMath.abs(lon - lons[vertexId]);
                if (distM < manhattenBox) {
                    double dist = GeoUtils.calcDistanceEuklid(lat, lon,
                            lats[vertexId], lons[vertexId]);
                    // For one result the minimum is tracked directly and added to the ranking only
                    // once at the end.
                    if (1 == n) {
                        if (dist < minVal) {
                            minVal = dist;
                            minId = vertexId;
                        }
                    } else {
                        ranking.add(vertexId, dist);
                    }
                }
            }
            if (1 == n && minId != -1) {
                ranking.add(minId, minVal);
            }
        }
        return ranking.getIds();
    }


    /**
     * Returns a 1D-int Array containing Edge-IDs which are outgoing.<br/>
     */
    public int[] findOutgoingEdges(int sourceId) {
        // Starts one before the vertex's first edge so the pre-increment lands on it; collects
        // consecutive edges with this source and returns edge indices, not edge ids.
        int edgeIdx = edgeEntries[sourceId] - 1;
        int n = 0;
        int[] edgeIdxs = new int[100];
        while (edgeSourceIds[++edgeIdx] == sourceId) {
            edgeIdxs[n++] = edgeIdx;
        }
        return Arrays.copyOf(edgeIdxs, n);
    }


    /**
     * Returns the indices of all edges ending at the given vertex.
     */
    public int[] findIncomingEdges(int targetId) {

        int n = 0;
        int[] edgeIdxs = new int[100];

        // Walks the target-sorted index from the vertex's first position while edges still end at
        // targetId.
        if (isSupported(SUPPORT_REVERSE)) {
            int edgeIdxIdx = edgeEntriesR[targetId];
            int edgeIdx = edgeIdxsR[edgeIdxIdx];
            while (edgeTargetIds[edgeIdx] == targetId) {
                edgeIdxs[n++] = edgeIdx;
                edgeIdx = edgeIdxsR[++edgeIdxIdx];
            }
        } else if (containsWrongWays) { // Check if routeable...
            int[] outs = findOutgoingEdges(targetId);
            for (int i = 0; i < outs.length; i++) {
                int idx = findReverseEdge(outs[i]);
                if (idx > 0) {
                    edgeIdxs[n++] = idx;
                }
            }
        } else {
            // With neither a reverse index nor reverse edges there is no way to find incoming
            // edges.
            throw new IllegalStateException("Graph neither supports "
                    + "ReverseRouting nor contains WrongWays.");
        }
        return Arrays.copyOf(edgeIdxs, n);
    }


    /** Returns the Geometry for a given Edge as LatLons--Object. */
    public LatLons lookupGeometry(int edgeIdx) {

        // segId is 0 for edge id 0, with or without the sign bit, and an empty geometry is
        // returned.
        int edgeId = edgeIds[edgeIdx];
        int segId = toSementId(edgeId);
        LatLons coords = new LatLons();

        if (segId <= 0) {
            return coords;
        }

        synchronized (rrSegments) {

            // geomIndex holds per segment, at segId-1, an offset relative to fptrGeoms; the lock
            // keeps the seek and the read together against other threads.
            long gidx = geomIndex.get(segId - 1);
            rrSegments.setReadIndex(gidx + fptrGeoms);
            coords.readFromStream(rrSegments);

            // Geometry is stored once per segment, so reverse edges get the points in reversed
            // order.
            if (isReverse(edgeId)) {
                coords.reverse();
            }
        }
        return coords;
    }


    /**
     * Returns the Name for a given Edge as VarString--Object.
     */
    public VarString lookupName(int edgeIdx) {

        VarString vs = new VarString();
        int segId = toSementId(edgeIds[edgeIdx]);

        if (segId <= 0)
            return vs;

        synchronized (rrSegments) {
            // Same lookup as for geometry but against the name index; names are not reversed.
            long nidx = nameIndex.get(segId - 1);
            rrSegments.setReadIndex(nidx + fptrNames);
            vs.readFromStream(rrSegments);
        }
        return vs;
    }


    /**
     * For given index of an outgoing Edge find the index of the edge which is
     * its reverse edge. Return zero if failed.
     */
    public int findReverseEdge(int edgeIdx) {

        // Out-of-range indices give 0, which callers treat as not found because slot 0 is never a
        // real edge.
        if (edgeIdx < 0 || edgeIdx >= edgeIds.length)
            return 0;

        int edgeId = edgeIds[edgeIdx];
        int targetId = edgeTargetIds[edgeIdx];

        // Partners differ by one: an even id pairs with the odd id below it and an odd one with
        // the even id above, as in 5 and 6.
        int edgeIdRev = isReverse(edgeId) ? edgeId - 1 : edgeId + 1;
        // The partner starts at this edge's target, so only that vertex's outgoing edges are
        // scanned.
        edgeIdx = edgeEntries[targetId];

        if (edgeIdx >= 0) {
            int sourceId = edgeSourceIds[edgeIdx];

            while (sourceId == targetId) {
                edgeId = edgeIds[edgeIdx];
                if (edgeId == edgeIdRev)
                    return edgeIdx;

                sourceId = edgeSourceIds[++edgeIdx];
            }
        }
        return 0;
    }


    /**
     * Returns 0 if no turn-restriction found. The OutEgde at bit.pos is
     * returned, otherwise.
     */
    public int isTurnRestricted(int fromEdgeIdx, int toEdgeIdx) {

        // The byte widens with its sign, so the barrier value -1 becomes all ones and every bit
        // tests as set.
        int noTurnBits = edgeNoTurnBits[fromEdgeIdx];

        if (0 == noTurnBits)
            return 0;

        // Counts the position of each outgoing edge at the from edge's target: with outgoing edges
        // 40, 41, 42 and toEdgeIdx 42 the position is 2, and bits 0b100 give 3. The +1 keeps
        // position 0 distinct from no restriction.
        int bitIdx = -1;
        int toTargetId = edgeTargetIds[fromEdgeIdx];
        int edgeIdx = edgeEntries[toTargetId] - 1;

        while (edgeSourceIds[++edgeIdx] == toTargetId) {

            // A byte holds only eight positions, so a ninth outgoing edge ends the check with 0.
            if (++bitIdx > 7) {
                log.bugfix("More than 8 outgoing edges from Segment "
                        + toSementId(edgeIds[fromEdgeIdx]));
                return 0;
            }
            int turnBit = 1 << bitIdx;

            if (edgeIdx == toEdgeIdx) {
                return (noTurnBits & turnBit) != 0 ? bitIdx+1 : 0;
            }
        }
        return 0; // no turn-restriction found
    }


    /**
     * Returns an Array which maps (edgeId - 1), sign-bit removed, to the
     * edge index.
     */
    public int[] createTransformedEdgeIndex() {

        // Two ids per segment, so ids 1 to 2*nSegments fit; id 5 at edge index 17 sets slot 4 to
        // 17, and ids without an edge leave 0.
        int[] edgeIdxs = new int[nSegments * 2];
        // Skips the first and last slots, which lie outside the real edge range.
        int nEdges = edgeIds.length - 2;

        for (int i = 1; i <= nEdges; i++) {
            int edgeId = edgeIds[i] & 0x7FFFFFFF;
            edgeIdxs[edgeId - 1] = i;
        }
        return edgeIdxs;
    }


    public RoutingResultSegment lookupSegment(int edgeIdx) {

        // Index 0 and below are not real edges, so null is returned.
        if (edgeIdx <= 0)
            return null;

        RoutingResultSegment rrs = new RoutingResultSegment();

        int edgeId = edgeIds[edgeIdx];
        rrs.setEdgeId(edgeId);
        rrs.setKm(edgeCostsKm[edgeIdx]);
        rrs.setH(edgeCostsH[edgeIdx]);
        rrs.setSourceId(edgeSourceIds[edgeIdx]);
        rrs.setTargetId(edgeTargetIds[edgeIdx]);
        rrs.setNoTurnBits(edgeNoTurnBits[edgeIdx]);

        if (edgeFlags != null)
            rrs.setFlags(edgeFlags[edgeIdx]);

        // Reads geometry and name under one lock, so no other lookup moves the shared read index
        // in between.
        synchronized (rrSegments) {
            int segId = toSementId(edgeId);
            long gidx = geomIndex.get(segId - 1);
            rrSegments.setReadIndex(gidx + fptrGeoms);
            rrs.getCoords().readFromStream(rrSegments);
            long nidx = nameIndex.get(segId - 1);
            rrSegments.setReadIndex(nidx + fptrNames);
            rrs.getName().readFromStream(rrSegments);
        }

        if (rrs.isReverse()) {
            rrs.getCoords().reverse();
        }
        return rrs;
    }


    /**
     * Sums costs over edge indices, not edge ids; an empty path gives 0.
     */
    public double calcPathLength(int[] path) {
        double sum = 0.0;
        for (int i = 0; i < path.length; i++)
            sum += edgeCostsKm[path[i]];
        return sum;
    }


    public double calcPathTime(int[] path) {
        double sum = 0.0;
        for (int i = 0; i < path.length; i++)
            sum += edgeCostsH[path[i]];
        return sum;
    }


    /**
     * Collects matching vertex ids in ascending order, doubling the buffer when full.
     */
    public int[] findVerticesByClazz(byte clazz) {
        int nVertices = vertexClazzes.length;
        int[] pois = new int[1000];
        int nPois = 0;
        for (int i = 0; i < nVertices; i++) {
            if (clazz == vertexClazzes[i]) {
                if (pois.length == nPois)
                    pois = Arrays.copyOf(pois, pois.length << 1);
                pois[nPois++] = i;
            }
        }
        return Arrays.copyOf(pois, nPois);
    }


    /**
     * The raster search tries radii 1, 2, 5 and 10 (x*x+1) until at least minCount edge indices,
     * duplicates included, are found or the radii run out.
     */
    public int[] findCloseEdges(float lat, float lon, int minCount) {

        int[] edgeIdxs = new int[0];

        if (isSupported(SUPPORT_RASTER_EDGE)) {

            for (int x = 0; x < 4; x++) {
                int zones = x * x + 1;

                int[] zoneIds = GeoUtils.expandZone(GeoUtils.createZoneId(
                        lat, lon), zones);

                int[][] edgeIdxs2D = new int[zoneIds.length][];

                for (int i = 0; i < edgeIdxs2D.length; i++) {
                    edgeIdxs2D[i] = edgeRasterBag.getAll(zoneIds[i]);
                }

                edgeIdxs = ArrayUtils.intArrayConcat(edgeIdxs2D);

                if (edgeIdxs.length >= minCount)
                    break;
            }
        }

        else {
            // minCount is passed as a vertex count, and each vertex may add several edges; reverse
            // edges are replaced by their forward partner and dropped when none is found.
            int[] vertexIds = findClosestVertexIds(lat, lon, 10, minCount);

            edgeIdxs = new int[1024];
            int nEdgeIdxs = 0;

            for (int i = 0; i < vertexIds.length; i++) {
                int[] tmpIdxs = findOutgoingEdges(vertexIds[i]);
                for (int j = 0; j < tmpIdxs.length; j++) {
                    int edgeIdx = tmpIdxs[j];
                    if (isReverse(edgeIds[edgeIdx])) {
                        edgeIdx = findReverseEdge(edgeIdx);
                    }
                    if (edgeIdx > 0) {
                        if (nEdgeIdxs == edgeIdxs.length) {
                            edgeIdxs = Arrays.copyOf(edgeIdxs,
                                    edgeIdxs.length * 2);
                        }
                        edgeIdxs[nEdgeIdxs++] = edgeIdx;
                    }
                }
            }

            edgeIdxs = Arrays.copyOf(edgeIdxs, nEdgeIdxs);
        }

        // The raster can list one edge under several zones, so duplicates are removed before
        // returning.
        int[] edgeIdxsDistinct = ArrayUtils.intArrayDistinct(edgeIdxs);
        log.debug("Number of close Edges: " + edgeIdxs.length + " distinct: "
                + edgeIdxsDistinct.length);

        return edgeIdxsDistinct;
    }


    private void createCarBarriersAsNoTurnBits() {
        int n = edgeTargetIds.length;
        // Only the real edge slots, 1 to n-2, are marked.
        for (int fromEdgeIdx = 1; fromEdgeIdx < n - 1; fromEdgeIdx++) {

            int targetId = edgeTargetIds[fromEdgeIdx];

            // Negative vertex classes block every turn at the target vertex
            if (vertexClazzes[targetId] < 0) {
                // All eight bits set, so isTurnRestricted reports a restriction for any next edge
                // at positions 0 to 7.
                edgeNoTurnBits[fromEdgeIdx] = (byte) -1; // ff
            }
        }
    }


    private void createVertexRaster() {

        // Zones come from coordinates, so without them the raster is not built and the bit stays
        // set.
        if (lats == null || lons == null)
            return;

        try {
            vertexRasterBag = new IntIntBag();

            // edgeEntries has nVertices+1 slots, so the loop covers vertex ids 1 to nVertices.
            int nVertices = edgeEntries.length;

            for (int vertexId = 1; vertexId < nVertices; vertexId++) {
                int zoneId = GeoUtils.createZoneId(lats[vertexId],
                        lons[vertexId]);
                vertexRasterBag.add(zoneId, vertexId);
                // Logs once per 131072 vertices, the mask being 2^17-1.
                if ((vertexId & 131071) == 131071)
                    log.progress(DF(vertexId) + " of " + DF(nVertices - 1)
                            + " vertices rastered.");
            }
            log.progress("Sorting");
            // Sorted once after all pairs are added.
            vertexRasterBag.sort();
            log.info(DF(nVertices) + " vertices rastered");

        } catch (OutOfMemoryError ome) {
            // On memory shortage the partial bag is cleared and the feature dropped.
            supports &= ~SUPPORT_RASTER_VERTEX;
            vertexRasterBag.clear();
            log.warn("Not enough memory for Raster");
            log.debug(Log.translateError(ome, 10));
        }
    }


    private void createEdgeRaster() {

        if (lats == null || lons == null)
            return;

        log.info("Building Raster Index for Edges");

        try {
            edgeRasterBag = new IntIntBag();
            // Geometries are read back to back from fptrGeoms, so the s-th record belongs to
            // segment s+1; this pass takes no lock because construct runs it before the graph is
            // handed out.
            rrSegments.setReadIndex(fptrGeoms);

            LatLons coords = new LatLons();

            int zoneIdsLength = 1024;
            int[] zoneIds = new int[zoneIdsLength];

            int[] edgeIdxs = createTransformedEdgeIndex();

            for (int s = 0; s < nSegments; s++) {
                // Forward edge index of segment s+1: slot s<<1 holds id 2s+1, so s=2 reads slot 4
                // for id 5.
                int edgeIdx = edgeIdxs[s << 1];
                coords.readFromStream(rrSegments);
                long[] lcs = coords.getCoords();
                int nLcs = lcs.length;
                int nZoneIds = 0;
                // The zone of the first point is registered before scanning the rest.
                int zoneId = GeoUtils.createZoneId(LatLon.getLat(lcs[0]),
                        LatLon.getLon(lcs[0]));
                int lastZoneId = zoneId;
                zoneIds[nZoneIds++] = zoneId;
                edgeRasterBag.add(zoneId, edgeIdx);

                for (int c = 1; c < nLcs; c++) {
                    zoneId = GeoUtils.createZoneId(LatLon.getLat(lcs[c]),
                            LatLon.getLon(lcs[c]));
                    // Only changes of zone between consecutive points add an entry; a zone entered
                    // again later is added again, and findCloseEdges removes such duplicates.
                    if (zoneId != lastZoneId) {
                        lastZoneId = zoneId;
                        for (int z = 0; z < nZoneIds; z++) {
                            if (zoneIds[z] == zoneId) {
                            }
                        }
                        // The zone list doubles when full.
                        if (nZoneIds == zoneIdsLength) {
                            zoneIdsLength *= 2;
                            zoneIds = Arrays.copyOf(zoneIds, zoneIdsLength);
                        }
                        zoneIds[nZoneIds++] = zoneId;
                        edgeRasterBag.add(zoneId, edgeIdx);
                    }
                }

                if ((s & 131071) == 131071)
                    log.progress(DF(s) + " of " + DF(nSegments)
                            + " segments rastered.");
            }
            log.progress("Sorting");
            edgeRasterBag.sort();
            log.info(DF(nSegments) + " segments rastered into "
                    + DF(edgeRasterBag.getSize()) + " zones.");

        } catch (OutOfMemoryError ome) {
            supports &= ~SUPPORT_RASTER_EDGE;
            edgeRasterBag.clear();
            log.warn("Not enough memory for Raster");
            log.debug(Log.translateError(ome, 10));
        }
    }


    private void createReverseGraph() {

        log.info("Building Reverse Graph");

        try {
            log.progress("Reversing edges");

            int nEdges = edgeTargetIds.length;

            // Starts as the identity permutation; slot 0 keeps 0 because sorting leaves it alone.
            edgeIdxsR = new int[nEdges];
            for (int i = 0; i < nEdges; i++)
                edgeIdxsR[i] = i;

            log.progress("Sorting by target");
            // Sorts only slots 1 to nEdges-2, the real edge range.
            qsortReverseGraph(1, nEdges - 2);

            log.progress("Building reverse entries");

            int nVertices = getEdgeEntries().length;

            edgeEntriesR = new int[nVertices];

            // Records the first sorted position of each target; starting at 0 works because vertex
            // ids begin at 1, and vertices without incoming edges keep entry 0.
            int lastTargetId = 0;
            for (int i = 1; i < nEdges - 1; i++) {

                if (halted)
                    return;

                int edgeIdx = edgeIdxsR[i];
                int targetId = edgeTargetIds[edgeIdx];

                if (targetId != lastTargetId) {
                    edgeEntriesR[targetId] = i;
                    lastTargetId = targetId;
                }
            }

            log.progress("Building reverse restrictions");

            edgeNoTurnBitsR = new byte[nEdges];

            // For each edge e, walks the edges ending at e's source and sets bit k when the
            // forward turn from the k-th of them into e is restricted. If a and b end there in
            // sorted order and only the turn from b into e is restricted, the bits are 0b10.
            for (int fromEdgeIdxIdx = 1; fromEdgeIdxIdx < nEdges - 1; fromEdgeIdxIdx++) {

                if (halted)
                    return;

                int fromEdgeIdx = edgeIdxsR[fromEdgeIdxIdx];
                int targetId = edgeSourceIds[fromEdgeIdx];
                int toEdgeIdxIdx = edgeEntriesR[targetId];
                int toEdgeIdx = edgeIdxsR[toEdgeIdxIdx];
                int turnBits = 0;
                int bitIdx = -1;

                while (targetId == edgeTargetIds[toEdgeIdx]) {
                    // Only eight positions fit in a byte; an overflow is logged only when a
                    // restriction was already found.
                    if (++bitIdx > 7) {
                        if (turnBits != 0)
                            log.bugfix("More than 8 outgoing edges from Segment "
                                    + toSementId(edgeIds[fromEdgeIdx]));
                        break;
                    }
                    if (isTurnRestricted(toEdgeIdx, fromEdgeIdx) != 0) {
                        turnBits |= (1 << bitIdx);
                    }
                    toEdgeIdx = edgeIdxsR[++toEdgeIdxIdx];
                }

                edgeNoTurnBitsR[fromEdgeIdx] = (byte) turnBits;

                if ((fromEdgeIdxIdx & 1048575) == 1048575) {
                    log.progress(fromEdgeIdxIdx + " of " + nEdges
                            + " crossings analyzed.");
                }
            }

            log.info("Reverse Graph built - " + MB());

        } catch (OutOfMemoryError ome) {
            // On memory shortage all three reverse arrays are released and findIncomingEdges falls
            // back to reverse partners.
            supports &= ~SUPPORT_REVERSE;
            edgeEntriesR = null;
            edgeIdxsR = null;
            edgeNoTurnBitsR = null;
            log.warn("Not enough memory for ReverseGraph");
            log.debug(Log.translateError(ome, 10));
        }
    }


    /**
     * In-place quicksort of edgeIdxsR between low and high inclusive by target vertex, with the
     * middle element as pivot; edges with equal targets end in no set order, and both
     * findIncomingEdges and the reverse bits use whatever order results.
     */
    private void qsortReverseGraph(int low, int high) {
        int i = low, j = high, x;
        int pivot = edgeTargetIds[edgeIdxsR[low + (high - low) / 2]];

        while (i <= j) {
            while (edgeTargetIds[edgeIdxsR[i]] < pivot)
                i++;

            while (edgeTargetIds[edgeIdxsR[j]] > pivot)
                j--;

            if (i <= j) {
                x = edgeIdxsR[i];
                edgeIdxsR[i] = edgeIdxsR[j];
                edgeIdxsR[j] = x;
                i++;
                j--;
            }
        }

        // Recurses into each side that still holds more than one element.
        if (low < j)
            qsortReverseGraph(low, j);
        if (i < high)
            qsortReverseGraph(i, high);
    }


}
