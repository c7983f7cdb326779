/*
 * Reads the vertex and segmented-way files the Segmenter wrote into the work directory and writes
 * the graph file <prefix>_2po.gph. Vertices land in arrays indexed by vertex id. Each way segment
 * becomes a forward edge and, unless it is one-way and wrong ways are excluded, a reverse edge.
 * Names and geometries are spooled to temp files along the way. Edges are then grouped by source
 * vertex and turn restrictions become per-edge bit masks. All sections are streamed behind a
 * header that is written twice: first as a placeholder, then again with the real offsets and
 * counts. init must run before run.
 */
package de.cm.osm2po.converter;

import static de.cm.osm2po.misc.Utils.DF;
import static de.cm.osm2po.misc.Utils.MB;
import static de.cm.osm2po.misc.Utils.createTmpFile;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.Edge;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.model.Restriction;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.model.Vertex;
import de.cm.osm2po.model.WaySegment;
import de.cm.osm2po.primitives.AscIndexFile;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.RandomAccessDisk;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.GraphHeader;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the routing graph file out of the vertices and
 * segmented ways the Segmenter wrote.
 */
public class GraphBuilder implements Processor {

    private Config config;
    private Log log;
    private File workDir;
    /**
     * When true, one-way segments get no reverse edge, and the header records that wrong ways are
     * absent.
     */
    private boolean excludeWrongWays;
    private GraphBuildInterceptor interceptor;

    // index is the vertex id
    private int nVertices;
    /**
     * Grown on demand to fit the largest vertex id. The write loops read only slots 1..nVertices.
     */
    private byte[] vertexClazzes = new byte[1024];
    private long[] vertexCoords = new long[1024];
    /**
     * Only vertices that carry restrictions get an entry.
     */
    private Map<Integer, Restriction[]> vertexRestrictions = new HashMap<Integer, Restriction[]>();

    // index 0 and nEdges + 1 are the empty sentinels
    private int nEdges;
    /**
     * Holds the edge id with the one-way bit 0x80000000 or-ed in. createNoTurnBits masks that bit
     * off to look edges up by id.
     */
    private int[] edgeIds = new int[1024];
    private int[] edgeSourceIds = new int[1024];
    private int[] edgeTargetIds = new int[1024];
    private float[] edgeKms = new float[1024];
    /**
     * Travel time of the edge in hours, computed as km divided by kmh.
     */
    private float[] edgeHs = new float[1024];
    private int[] edgeFlags = new int[1024];
    /**
     * For vertex v, the index of its first outgoing edge after sorting, or 0 when v has no
     * outgoing edge.
     */
    private int[] edgeEntries;
    /**
     * One byte per edge, so a restriction mask covers at most eight outgoing edges of a vertex.
     */
    private byte[] edgeNoTurnBits;

    private int nWays;
    /**
     * Incremented once per way, including ways without a name, so it ends equal to nWays.
     */
    private int nNames;
    private int nSegments;


    public static File GRAPH_FILE(Config config) {
        return new File(config.getWorkDir(), config.getPrefix() + "_2po.gph");
    }


    @Override
    public void init(Config config) {
        try {
            this.config = config;
            log = config.getLog();
            workDir = config.getWorkDir();
            excludeWrongWays = config.isExcludeWrongWays();
            // Any failure reading the config or instantiating the interceptor surfaces as a
            // RuntimeException.
            interceptor = config.getGraphBuildInterceptorClass().newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public void close() {
        // Only the restriction map is released; the vertex and edge arrays stay referenced by this
        // instance.
        vertexRestrictions.clear();
    }


    @Override
    public void run() {
        File namesFile = createTmpFile(workDir);
        File geomsFile = createTmpFile(workDir);
        AscIndexFile nameIndex = new AscIndexFile();
        AscIndexFile geomIndex = new AscIndexFile();

        // Order matters here. Vertices and their restrictions must be loaded before edges are
        // sorted and restrictions applied. The interceptor is open only while the ways are read.
        readVertices();
        interceptor.open(config);
        readSegmentedWays(nameIndex, namesFile, geomIndex, geomsFile);
        interceptor.close();
        sortEdgesBySource();
        createNoTurnBits();

        File graphFile = GRAPH_FILE(config);
        log.info("Writing " + graphFile.getName());
        GraphHeader gh = new GraphHeader();
        OutStream outStream = new OutStreamDisk(graphFile);
        // Writing the header first reserves its space, so every offset taken below counts from the
        // real file start. This requires the header to have the same size both times it is
        // written.
        gh.writeToStream(outStream); // placeholder, rewritten below

        gh.setFptrEdgeEntries(outStream.getWriteIndex());
        // Writes one int per vertex id from 1 to nVertices, so a vertex's entry is found by its
        // position.
        for (int v = 1; v <= nVertices; v++) {
            outStream.writeInt(edgeEntries[v]);
        }

        gh.setFptrEdges(outStream.getWriteIndex());
        Edge edge = new Edge();
        // Includes both sentinel slots, 0 and nEdges + 1.
        for (int i = 0; i < nEdges + 2; i++) {
            edge.setId(edgeIds[i]);
            edge.setSourceId(edgeSourceIds[i]);
            edge.setTargetId(edgeTargetIds[i]);
            edge.setKm(edgeKms[i]);
            edge.setH(edgeHs[i]);
            edge.setNoTurnBits(edgeNoTurnBits[i]);
            edge.setFlags(edgeFlags[i]);
            edge.writeToStream(outStream);
        }

        gh.setFptrVertexClazzes(outStream.getWriteIndex());
        for (int v = 1; v <= nVertices; v++) {
            outStream.writeByte(vertexClazzes[v]);
        }

        gh.setFptrVertexCoords(outStream.getWriteIndex());
        LatLon latLon = new LatLon();
        for (int v = 1; v <= nVertices; v++) {
            latLon.setCoord(vertexCoords[v]);
            latLon.writeToStream(outStream);
        }

        gh.setFptrNamesIndex(outStream.getWriteIndex());
        nameIndex.writeToStream(outStream);
        gh.setFptrNames(outStream.getWriteIndex());
        // The spooled bytes are copied whole. The offsets stored in the indexes are therefore
        // relative to the start of their section.
        copyFile(namesFile, outStream);
        gh.setFptrGeomsIndex(outStream.getWriteIndex());
        geomIndex.writeToStream(outStream);
        gh.setFptrGeoms(outStream.getWriteIndex());
        copyFile(geomsFile, outStream);
        gh.setFptrBaseEof(outStream.getWriteIndex());
        outStream.close();
        namesFile.delete();
        geomsFile.delete();

        // The header id is the build time in epoch seconds.
        gh.setId((int) (System.currentTimeMillis() / 1000L));
        gh.setContainsWrongWays(!excludeWrongWays);
        gh.setNumberOfWays(nWays);
        gh.setNumberOfNames(nNames);
        gh.setNumberOfSegments(nSegments);
        // The edge count includes the two sentinel edges.
        gh.setNumberOfEdges(nEdges + 2);
        gh.setNumberOfVertices(nVertices);
        // Overwrites the placeholder at the start of the file with the final header.
        RandomAccessDisk rad = new RandomAccessDisk(graphFile, false);
        gh.writeToStream(rad);
        rad.close();

        log.info(DF(nVertices) + " vertices, " + DF(nEdges) + " edges, " + DF(nSegments)
                + " segments written to " + graphFile.getAbsolutePath() + " - " + MB());
    }


    private void readVertices() {
        // The file starts with a one-byte type id; a mismatch means it does not hold vertices.
        InStream inStream = new InStreamDisk(new File(workDir, Segmenter.VERTICES_FILENAME));
        byte varType = inStream.readByte();
        if (varType != VarTypeDesk.typeIdOf(Vertex.class)) {
            throw new RuntimeException("Unexpected VarType " + varType);
        }
        Vertex vertex = new Vertex();
        while (!inStream.isEof()) {
            vertex.readFromStream(inStream);
            int id = vertex.getId();
            if (id >= vertexClazzes.length) {
                // Grows to id + 1 or double the current length, whichever is larger. For example,
                // with length 1024, id 5000 gives 5001 and id 1500 gives 2048.
                int len = Math.max(id + 1, vertexClazzes.length * 2);
                vertexClazzes = Arrays.copyOf(vertexClazzes, len);
                vertexCoords = Arrays.copyOf(vertexCoords, len);
            }
            vertexClazzes[id] = vertex.getClazz();
            vertexCoords[id] = vertex.getCoord();
            if (vertex.getRestrictions() != null) {
                vertexRestrictions.put(id, vertex.getRestrictions());
            }
            // nVertices ends as the largest id seen, not as a count. An id that has no record
            // keeps clazz 0 and coord 0.
            if (id > nVertices) {
                nVertices = id;
            }
        }
        inStream.close();
        log.info(DF(nVertices) + " vertices read - " + MB());
    }


    private void readSegmentedWays(AscIndexFile nameIndex, File namesFile,
            AscIndexFile geomIndex, File geomsFile) {
        InStream inStream = new InStreamDisk(new File(workDir, Segmenter.SEGMENTS_FILENAME));
        byte varType = inStream.readByte();
        if (varType != VarTypeDesk.typeIdOf(SegmentedWay.class)) {
            throw new RuntimeException("Unexpected VarType " + varType);
        }
        OutStream namesOutStream = new OutStreamDisk(namesFile);
        OutStream geomsOutStream = new OutStreamDisk(geomsFile);
        SegmentedWay way = new SegmentedWay();

        while (!inStream.isEof()) {
            way.readFromStream(inStream);
            nWays++;
            // The name is written once per way, and every segment of that way indexes the same
            // offset.
            long fptrName = namesOutStream.getWriteIndex();
            VarString name = way.getName();
            (null == name ? VarString.EMPTY : name).writeToStream(namesOutStream);
            nNames++;
            boolean oneWay = way.isOneWay();

            WaySegment[] segments = way.getSegments();
            for (int pos = 0; pos < segments.length; pos++) {
                WaySegment segment = segments[pos];
                int segmentId = segment.getId();
                nSegments++;
                nameIndex.add(fptrName);
                // Each segment adds one name index entry and one geometry index entry, in read
                // order. Both indexes therefore end with nSegments entries.
                geomIndex.add(geomsOutStream.getWriteIndex());
                LatLons geom = segment.getCoords();
                geom.writeToStream(geomsOutStream);
                // The length comes from the segment's own coordinates.
                float km = (float) geom.calcLengthKm();

                int sourceId = segment.getSourceId();
                int targetId = segment.getTargetId();
                // The sign bit marks both edges of a one-way segment, including its reverse edge
                // when that edge is kept.
                int oneWayBit = oneWay ? 0x80000000 : 0;
                addEdge(Graph.toEdgeId(segmentId, false) | oneWayBit, sourceId, targetId, km,
                        interceptor.getKmh(way, pos, false), interceptor.getFlags(way, pos, false));
                // Adds the reverse edge for two-way segments, and for one-way segments too when
                // wrong ways are kept.
                if (!oneWay || !excludeWrongWays) {
                    addEdge(Graph.toEdgeId(segmentId, true) | oneWayBit, targetId, sourceId, km,
                            interceptor.getKmh(way, pos, true), interceptor.getFlags(way, pos, true));
                }
            }
            // Progress is logged every 100,000 ways.
            if ((nWays % 100000) == 0) {
                log.progress(DF(nWays) + " ways, " + DF(nSegments) + " segments read - " + MB());
            }
        }
        inStream.close();
        namesOutStream.close();
        geomsOutStream.close();
        log.info(DF(nWays) + " ways, " + DF(nSegments) + " segments read - " + MB());
    }


    private void addEdge(int id, int sourceId, int targetId, float km, int kmh, int flags) {
        // Edges start at index 1, leaving slot 0 as a sentinel. Growth keeps the array longer than
        // i + 1, so slot nEdges + 1 also fits.
        int i = ++nEdges;
        if (i + 1 >= edgeIds.length) {
            int len = edgeIds.length * 2;
            edgeIds = Arrays.copyOf(edgeIds, len);
            edgeSourceIds = Arrays.copyOf(edgeSourceIds, len);
            edgeTargetIds = Arrays.copyOf(edgeTargetIds, len);
            edgeKms = Arrays.copyOf(edgeKms, len);
            edgeHs = Arrays.copyOf(edgeHs, len);
            edgeFlags = Arrays.copyOf(edgeFlags, len);
        }
        edgeIds[i] = id;
        edgeSourceIds[i] = sourceId;
        edgeTargetIds[i] = targetId;
        edgeKms[i] = km;
        // For example, 0.5 km at 50 kmh gives 0.01 h. Under float division a kmh of 0 gives
        // Infinity, or NaN when km is 0 as well.
        edgeHs[i] = km / kmh;
        edgeFlags[i] = flags;
    }


    /**
     * Orders the edges by source id (keeping their order per source)
     * and sets the edge entries.
     */
    private void sortEdgesBySource() {
        log.progress("Sorting edges");
        edgeEntries = new int[nVertices + 1];
        // The first pass counts outgoing edges per source vertex.
        for (int i = 1; i <= nEdges; i++) {
            edgeEntries[edgeSourceIds[i]]++;
        }
        int next = 1;
        // Turns the counts into start indexes. For example, counts of 2, 0 and 1 for vertices 1, 2
        // and 3 give entries 1, 0 and 3. A vertex without edges gets 0, which createNoTurnBits
        // treats as none.
        for (int v = 1; v <= nVertices; v++) {
            int n = edgeEntries[v];
            edgeEntries[v] = n > 0 ? next : 0;
            next += n;
        }
        // fill holds the next free slot per vertex, and order maps each new slot to an old index.
        // Scanning edges in index order keeps their input order within each source, as a stable
        // counting sort.
        int[] fill = Arrays.copyOf(edgeEntries, nVertices + 1);
        int[] order = new int[nEdges + 2];
        for (int i = 1; i <= nEdges; i++) {
            order[fill[edgeSourceIds[i]]++] = i;
        }
        order[nEdges + 1] = nEdges + 1; // sentinel
        // Each array is replaced by a new copy of length nEdges + 2. Its sentinel slots are zero
        // because only slots 1..nEdges are filled.
        edgeIds = reorder(edgeIds, order);
        edgeSourceIds = reorder(edgeSourceIds, order);
        edgeTargetIds = reorder(edgeTargetIds, order);
        edgeFlags = reorder(edgeFlags, order);
        // The float arrays are reordered inline because reorder handles only int arrays.
        float[] kms = new float[nEdges + 2];
        float[] hs = new float[nEdges + 2];
        for (int i = 1; i <= nEdges; i++) {
            kms[i] = edgeKms[order[i]];
            hs[i] = edgeHs[order[i]];
        }
        edgeKms = kms;
        edgeHs = hs;
    }


    private int[] reorder(int[] values, int[] order) {
        // New slot i takes old slot order[i]; slots 0 and nEdges + 1 stay zero.
        int[] sorted = new int[nEdges + 2];
        for (int i = 1; i <= nEdges; i++) {
            sorted[i] = values[order[i]];
        }
        return sorted;
    }


    /**
     * Bit i of an edge into vertex v forbids the turn into
     * the i-th outgoing edge of v.
     */
    private void createNoTurnBits() {
        edgeNoTurnBits = new byte[nEdges + 2];
        // Built after sorting, so each entry holds an edge's final slot. The index is the edge id
        // with the one-way bit masked off.
        int[] edgeIdxs = new int[nSegments * 2 + 1]; // edgeId -> edgeIdx
        for (int i = 1; i <= nEdges; i++) {
            edgeIdxs[edgeIds[i] & 0x7FFFFFFF] = i;
        }
        int n = 0;
        for (Map.Entry<Integer, Restriction[]> entry : vertexRestrictions.entrySet()) {
            int vertexId = entry.getKey();
            int first = edgeEntries[vertexId];
            // A vertex without outgoing edges cannot forbid a turn, so it is skipped.
            if (0 == first) {
                continue;
            }
            for (Restriction restriction : entry.getValue()) {
                // Restrictions with a from or to member of 0 are ignored.
                if (0 == restriction.getFrom() || 0 == restriction.getTo()) {
                    continue;
                }
                byte clazz = restriction.getClazz();
                // -126, -124 and -122 are DefaultRelationTagResolver's codes for only_left_turn,
                // only_right_turn and only_straight_on. For these kinds every outgoing edge except
                // the one onto the to segment is forbidden. For the other kinds only edges onto
                // the to segment are forbidden.
                boolean only = -126 == clazz || -124 == clazz || -122 == clazz;
                int bits = 0;
                // Walks the vertex's outgoing edges from its first entry while the source still
                // matches, up to eight, so bit b stands for the b-th outgoing edge. For example,
                // outgoing segments 7, 9 and 12 give bits 2 for no_left_turn to 9 and bits 5 for
                // only_left_turn to 9.
                for (int i = first, b = 0; b < 8 && edgeSourceIds[i] == vertexId; i++, b++) {
                    boolean isTo = Graph.toSementId(edgeIds[i]) == restriction.getTo();
                    if (isTo != only) {
                        bits |= 1 << b;
                    }
                }
                // Both directions of the from segment are tried, and the mask goes only to the
                // edge that ends at this vertex. Masks from several restrictions are or-ed
                // together.
                for (int r = 0; r < 2; r++) {
                    int idx = edgeIdxs[Graph.toEdgeId(restriction.getFrom(), 1 == r)];
                    if (idx > 0 && edgeTargetIds[idx] == vertexId) {
                        edgeNoTurnBits[idx] |= bits;
                    }
                }
                // Counts each restriction processed, even when no from edge matched.
                n++;
            }
        }
        log.info(DF(n) + " turn restrictions applied");
    }


    /**
     * Copies in 64 KiB chunks. The buffer is shrunk for the final partial chunk so that no more
     * than file.length() bytes are requested.
     */
    private void copyFile(File file, OutStream outStream) {
        InStream inStream = new InStreamDisk(file);
        byte[] buf = new byte[65536];
        long nLeft = file.length();
        while (nLeft > 0) {
            if (nLeft < buf.length) {
                buf = new byte[(int) nLeft];
            }
            int nRead = inStream.readBytes(buf);
            outStream.writeBytes(buf, nRead);
            nLeft -= nRead;
        }
        inStream.close();
    }
}
