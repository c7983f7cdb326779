/*
 * Builds the routing graph's vertices and way segments from the way files, working tile by tile.
 * For each way file, a first pass caches one Vertex per OSM node and gives ids to the nodes that
 * must become graph vertices. A second pass over the same file cuts every way at those vertices
 * into WaySegments and writes them. Shared ways are cached before any tile, so border nodes stay
 * in the shared map, and they are segmented after every tile. Vertex and segment ids come from
 * counters shared by all passes. Via restrictions get their from/to segment ids while segmenting,
 * and a QuadTile renumbering can follow.
 */
package de.cm.osm2po.converter;

import static de.cm.osm2po.misc.Utils.DF;
import static de.cm.osm2po.misc.Utils.MB;
import static de.cm.osm2po.misc.Utils.createTmpFile;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.Relation;
import de.cm.osm2po.model.Restriction;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.model.Vertex;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.model.WaySegment;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.IntArray;
import de.cm.osm2po.primitives.LongArray;
import de.cm.osm2po.primitives.LongIntBag;
import de.cm.osm2po.primitives.LongVarHashMap;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

/**
 * Splits the tiled and shared ways into segments
 * and creates the vertices.
 */
public class Segmenter implements Processor {

  /**
   * A warning is logged if a node is referenced by
   * at least this many via restrictions.
   */
  private static final int VIAS_CRITICAL_LEN = 16;

  public static final String SEGMENTS_FILENAME = "sw_all.2po";
  public static final String VERTICES_FILENAME = "sv_all.2po";

  private Log log;
  private File workDir;
  private TileManager tileManager;
  /**
   * Indexed directly by clazz byte; only keys above zero are filled in.
   */
  private String[] nodeClazzes = new String[Byte.MAX_VALUE + 1];
  /**
   * Indexed by the way clazz byte, and checked in both passes so both see the same set of ways.
   */
  private boolean[] excludedWayClazzes = new boolean[Byte.MAX_VALUE + 1];
  private boolean useQuadTileOrder;

  private LongVarHashMap sharedVertexMap; // key = OsmNodeId, value = Vertex
  private LongVarHashMap tiledVertexMap; // key = OsmNodeId, value = Vertex
  /**
   * Scratch buffer that segmentize reuses for every way; it is doubled when fewer than ten free
   * slots remain.
   */
  private WaySegment[] segmentsBuffer = new WaySegment[1000];

  /**
   * Pre-incremented, so ids run densely from 1 across all tiles and shared ways; orderByQuadTile
   * relies on this when it indexes with id - 1.
   */
  private int nextVertexId;
  private int nextSegmentId;


  @Override
  public void init(Config config) {
    log = config.getLog();
    workDir = config.getWorkDir();
    // The tile layout comes from the file written by an earlier step and is written back at the
    // end of run with segment counts added.
    tileManager = new TileManager(config).readFromFile();

    for (Map.Entry<Byte, String> entry : config.getNodeClazzes().entrySet()) {
      // Keys of zero or below are ignored, so index 0 stays null.
      if (entry.getKey() > 0) {
        nodeClazzes[entry.getKey()] = entry.getValue();
      }
    }

    for (Byte b : config.getExcludedWayClazzes()) {
      excludedWayClazzes[b] = true;
    }

    // Only the exact value "true" turns the renumbering on.
    useQuadTileOrder = "true".equals(config.getProperty("useQuadTileOrder", "false"));
  }

  @Override
  public void close() {
    sharedVertexMap.clear();
  }

  /**
   * Assigns vertex ids and segmentizes the ways tile by tile,
   * the shared ways are segmentized last.
   */
  @Override
  public void run() {

    File segmentsOutFile = new File(workDir, SEGMENTS_FILENAME);
    OutStream segmentsOutStream = new OutStreamDisk(segmentsOutFile);
    // Each output starts with one type byte; readers such as orderByQuadTile skip or copy it
    // before reading records.
    segmentsOutStream.writeByte(VarTypeDesk.typeIdOf(SegmentedWay.class));

    File verticesOutFile = new File(workDir, VERTICES_FILENAME);
    OutStream verticesOutStream = new OutStreamDisk(verticesOutFile);
    verticesOutStream.writeByte(VarTypeDesk.typeIdOf(Vertex.class));

    // Shared ways are cached before any tile, so nodes on tile borders land in the shared map and
    // the tile pass finds them there.
    assignVertexIds(null);
    for (int i = 0; i < tileManager.getNumberOfTiles(); i++) {
      Tile tile = tileManager.getTile(i);
      // Each tile is cached, segmented and flushed before the next one, so only one tile map is in
      // memory at a time.
      assignVertexIds(tile);
      long nSegments = segmentizeAndWrite(tile, segmentsOutStream);
      tile.setNumberOfSegments(nSegments);
      writeVerticesToStream(tiledVertexMap, verticesOutStream);
      // The map is cleared after each tile, so when the shared ways are segmented below,
      // lookupVertex falls through to the shared map.
      tiledVertexMap.clear(); // free
    }

    // shared is always the last tile
    long nSegments = segmentizeAndWrite(null, segmentsOutStream);
    // Segment counts are set on the tiles and the manager before writeToFile persists them.
    tileManager.setNumberOfSharedSegments(nSegments);
    writeVerticesToStream(sharedVertexMap, verticesOutStream);
    sharedVertexMap.clear(); // free
    segmentsOutStream.close();
    verticesOutStream.close();
    tileManager.writeToFile();

    if (useQuadTileOrder) {
      // Runs only after both streams are closed, because it reads and replaces both files.
      orderByQuadTile(verticesOutFile, segmentsOutFile);
    }
  }

  // tile = null processes the shared ways
  // polygons and excluded way clazzes are skipped
  private void assignVertexIds(Tile tile) {

    System.gc();

    String tileIdName;
    long nNodes;
    File waysInFile;

    if (null == tile) {
      tileIdName = "SHARED";
      // shared precedes all tiles
      nNodes = tileManager.getNumberOfSharedWaysNodes();
      waysInFile = new File(workDir, "jw_shared.2po");

      // The shared map is sized at 1.5 times its node count, while a tile map is sized at exactly
      // its count.
      sharedVertexMap = new LongVarHashMap(VarTypeDesk.typeIdOf(Vertex.class), (int) (nNodes * 1.5));
    } else {
      tileIdName = Tile.getTileName(tile.getId());
      nNodes = tile.getNumberOfWaysNodes();
      waysInFile = new File(workDir, TileManager.TILED_WAYS_FILENAME(tile.getId()));

      tiledVertexMap = new LongVarHashMap(VarTypeDesk.typeIdOf(Vertex.class), (int) nNodes);
    }

    InStream waysInStream = new InStreamDisk(waysInFile);
    // The first byte must be the Way type id, or the file is rejected.
    byte varType = waysInStream.readByte();
    if (varType != VarTypeDesk.typeIdOf(Way.class)) {
      throw new RuntimeException("Unexpected VarType " + varType);
    }

    long n = 0;
    Way wayHolder = new Way();
    while (!waysInStream.isEof()) {
      wayHolder.readFromStream(waysInStream);
      // These two filters must match those in segmentizeAndWrite, or segmentize would look up
      // nodes that were never cached.
      if (wayHolder.isPolygon()) {
        continue;
      }
      int wayClazz = wayHolder.getClazz();
      if (excludedWayClazzes[wayClazz]) {
        continue;
      }
      Node[] nodes = wayHolder.getNodes();
      int nl = nodes.length;
      for (int i = 0; i < nl; i++) {
        Node node = nodes[i];
        long osmNodeId = node.getId();

        LongVarHashMap targetMap = sharedVertexMap;
        Vertex vertex = (Vertex) targetMap.get(osmNodeId);

        // its important to lookup shared first
        // to exclude bordering vertices from regular tiles
        if (tile != null && null == vertex) {
          targetMap = tiledVertexMap;
          vertex = (Vertex) targetMap.get(osmNodeId);
        }

        if (null == vertex) {
          // first occurrence...
          // Vertex?
          Relation[] relations = node.getRelations();
          boolean isVertex = false;
          // A node becomes a vertex if it is the first or last node of the way, carries more than
          // a coordinate, or has any relation.
          isVertex |= (i == 0) || (i == nl - 1);
          isVertex |= !node.isLatLonOnly();
          isVertex |= relations != null;

          try {
            if (isVertex) {
              vertex = new Vertex();
              vertex.setClazz(node.getClazz());
              vertex.setCoord(node.getCoord());
              vertex.setOsmName(node.getName());
              // The id is set only for new vertices; nodes that are not vertices are stored below
              // as null entries, which writeVerticesToStream skips with isNull.
              vertex.setId(++nextVertexId);

              // Only relations that pass filterVias are attached; their from/to segment ids are
              // filled in later by updateRestrictions.
              Restriction[] vias = filterVias(relations);
              if (vias != null) {
                vertex.setRestrictions(vias);
                if (vias.length >= VIAS_CRITICAL_LEN) {
                  log.warn(
                      "Node #"
                          + osmNodeId
                          + " (Vertex #"
                          + nextVertexId
                          + ") referenced by "
                          + vias.length
                          + " Restrictions");
                }
              }
            }

            targetMap.put(osmNodeId, vertex);

            // log progress
            if (((++n) % 1000000) == 0) {
              log.progress(
                  DF(n) + " of " + DF(nNodes) + " nodes cached (" + tileIdName + ") - " + MB());
            }
          } catch (OutOfMemoryError ome) {
            log.fatal("Failed to cache Node " + DF(n) + " of " + DF(nNodes) + " - " + MB());
            throw ome;
          }

        } else {
          // vertex exists due to recurrence or split
          vertex.incRefCounter();
          // A cached vertex whose id is still 0 gets a fresh id and its node data here; otherwise
          // only the raised ref counter is written back.
          if (0 == vertex.getId()) {
            // was split only
            vertex.setId(++nextVertexId);
            vertex.setClazz(node.getClazz());
            vertex.setCoord(node.getCoord());
            vertex.setOsmName(node.getName());
            targetMap.put(osmNodeId, vertex);
          } else {
            targetMap.override(vertex);
          }
        }
      }
    }
    waysInStream.close();
    log.info(DF(n) + " of " + DF(nNodes) + " nodes cached (" + tileIdName + ") - " + MB());

    LongVarHashMap map = null == tile ? sharedVertexMap : tiledVertexMap;
    log.debug(
        "Hash Collisions Max : " + DF(map.getCollisionsMax()) + " Avg : " + DF(map.getCollisionsAvg()));
  }

  /**
   * Returns the number of segments written for this tile, or for the shared ways when tile is
   * null.
   */
  private long segmentizeAndWrite(Tile tile, OutStream outStream) {
    long nWays = 0;
    long nSegments = 0;

    File waysInFile;
    String tileName;
    if (null == tile) {
      waysInFile = new File(workDir, "jw_shared.2po");
      nWays = tileManager.getNumberOfSharedWays();
      tileName = "SHARED";
    } else {
      waysInFile = new File(workDir, TileManager.TILED_WAYS_FILENAME(tile.getId()));
      nWays = tile.getNumberOfWays();
      tileName = Tile.getTileName(tile.getId());
    }
    SegmentedWay wayHolder = new SegmentedWay();

    InStream inStream = new InStreamDisk(waysInFile);
    byte varType = inStream.readByte();
    if (varType != VarTypeDesk.typeIdOf(Way.class)) {
      throw new RuntimeException("Unexpected VarType " + varType);
    }

    long n = 0;

    while (!inStream.isEof()) {
      // Reads a record in Way format into the SegmentedWay holder; the segments are attached
      // before it is written out.
      wayHolder.readFromWayStream(inStream);
      if (wayHolder.isPolygon()) {
        continue;
      }
      int wayClazz = wayHolder.getClazz();
      if (excludedWayClazzes[wayClazz]) {
        continue;
      }

      WaySegment[] segments = segmentize(wayHolder);
      wayHolder.setSegments(segments);
      wayHolder.writeToStream(outStream);
      nSegments += segments.length;

      if (((++n) % 100000) == 0) {
        log.progress(
            DF(n) + " of " + DF(nWays) + " ways segmented (" + tileName + ") - " + MB());
      }
    }
    inStream.close();
    log.info(
        DF(nWays) + " ways analyzed, " + DF(nSegments) + " segments created (" + tileName + ") - " + MB());
    return nSegments;
  }

  /**
   * Tiled vertices win; a hit in the shared map is flagged shared so that overrideVertex writes
   * changes back to the map it came from.
   */
  private Vertex lookupVertex(long key) {
    // check tiled first!
    Vertex vertex = (Vertex) tiledVertexMap.get(key);
    if (null == vertex) {
      vertex = (Vertex) sharedVertexMap.get(key);
      if (null == vertex) {
        return null;
      } else {
        vertex.setShared(true);
      }
    }
    return vertex;
  }

  private void overrideVertex(Vertex vertex) {
    if (vertex.isShared()) {
      sharedVertexMap.override(vertex);
    } else {
      tiledVertexMap.override(vertex);
    }
  }

  /**
   * The way is cut at every inner node whose vertex has a nonzero id. For example, with nodes A B
   * C D E where only C is numbered, the result is [A,B,C] and [C,D,E], which share the cut node. A
   * way with two nodes skips the loop and gives one segment. Every inner node must have a cached
   * entry, because its id is read without a null check.
   */
  private WaySegment[] segmentize(Way way) {
    int nSegments = 0;
    int idxFrom = 0;
    Node[] nodes = way.getNodes();
    int idxMax = nodes.length - 1;

    Vertex sourceVertex = lookupVertex(nodes[0].getId());
    Vertex targetVertex = null;

    Node[] segNodes = null;
    WaySegment waySegment = null;
    // The last node is left out of the loop and always closes the final segment below.
    for (int idx = 1; idx < idxMax; idx++) {
      targetVertex = lookupVertex(nodes[idx].getId());
      if (targetVertex.getId() != 0) {
        segNodes =
            Arrays.copyOfRange(nodes, idxFrom, idx + 1); // from is inclusive, to is exclusive

        int segmentId = ++nextSegmentId;
        waySegment = new WaySegment(segmentId, sourceVertex.getId(), targetVertex.getId(), segNodes);

        updateRestrictions(sourceVertex, way, segmentId);
        updateRestrictions(targetVertex, way, segmentId);
        segmentsBuffer[nSegments++] = waySegment;

        idxFrom = idx;
        sourceVertex = targetVertex;

        // For example, the 1000 slots grow to 2000 once 991 are filled.
        if (nSegments > segmentsBuffer.length - 10) {
          segmentsBuffer = Arrays.copyOf(segmentsBuffer, segmentsBuffer.length * 2);
          log.warn("Increasing SegmentsBuffer to " + DF(segmentsBuffer.length));
        }
      }
    }

    segNodes = Arrays.copyOfRange(nodes, idxFrom, idxMax + 1);
    int segmentId = ++nextSegmentId;
    targetVertex = lookupVertex(nodes[idxMax].getId());
    waySegment = new WaySegment(segmentId, sourceVertex.getId(), targetVertex.getId(), segNodes);
    updateRestrictions(sourceVertex, way, segmentId);
    updateRestrictions(targetVertex, way, segmentId);
    segmentsBuffer[nSegments++] = waySegment;

    // clone correct amount of elements
    return Arrays.copyOf(segmentsBuffer, nSegments);
  }

  private Restriction[] filterVias(Relation[] relations) {

    if (null == relations) {
      return null;
    }

    // Sized for the worst case where every relation qualifies, then trimmed on return.
    Restriction[] vrs = new Restriction[relations.length];
    int n = 0;

    for (int i = 0; i < relations.length; i++) {
      byte role = relations[i].getRole();
      // Only role 3 is kept; updateRestrictions uses role 1 for from and role 2 for to.
      if (role == 3) {
        byte clazz = relations[i].getClazz();
        // upper three clazz bits must be 100
        if (-128 == (~0x1f & clazz)) {
          long id = relations[i].getId();
          // Restriction ids are ints, so larger relation ids are logged and dropped.
          if (id > Integer.MAX_VALUE) {
            log.error("OSM-Relation-Id exceeds 32 Bits!");
          } else {
            // From and to start at 0 until segments are known.
            vrs[n++] = new Restriction((int) id, clazz, 0, 0);
          }
        }
      }
    }

    // Returns null rather than an empty array, so callers test only for null.
    return (0 == n) ? null : Arrays.copyOf(vrs, n);
  }

  /**
   * For each vertex restriction, it looks for way relations with the same id. Role 1 stores this
   * segment as from and role 2 stores it as to; each match is written back into the map with
   * override.
   */
  private void updateRestrictions(Vertex vertex, Way way, int segmentId) {
    Restriction[] vertexRestrictions = vertex.getRestrictions();
    if (null == vertexRestrictions) {
      return;
    }

    Relation[] wayRelations = way.getRelations();
    if (null == wayRelations) {
      return;
    }

    for (int i = 0; i < vertexRestrictions.length; i++) {
      Restriction restriction = vertexRestrictions[i];
      for (int j = 0; j < wayRelations.length; j++) {
        int relId = restriction.getId();
        Relation wayRel = wayRelations[j];
        if (relId == wayRel.getId()) {
          byte role = wayRel.getRole();
          if (1 == role) {
            vertexRestrictions[i].setFrom(segmentId);
            overrideVertex(vertex);
          } else if (2 == role) {
            vertexRestrictions[i].setTo(segmentId);
            overrideVertex(vertex);
          }
        }
      }
    }
  }

  private void writeVerticesToStream(LongVarHashMap map, OutStream outStream) {
    LongArray keys = map.getKeys();
    int nKeys = keys.getSize();
    long n = 0;

    for (int i = 0; i < nKeys; i++) {
      long osmId = keys.get(i);
      // Entries for nodes that are not vertices were stored as null and are skipped.
      if (!map.isNull(osmId)) {
        Vertex vertex = (Vertex) map.get(osmId);
        if (vertex.getId() != 0) {
          // Only the low 60 bits of the map key are kept as the OSM id.
          vertex.setOsmId(osmId & 0x0FFFFFFFFFFFFFFFL);
          vertex.writeToStream(outStream);
          if (((++n) % 500000) == 0) {
            log.progress(
                DF(n) + " vertices of " + DF(nKeys) + " nodes written - " + MB());
          }
        } else {
          log.error("Sth. went terribly wrong here");
        }
      }
    }
    log.info(DF(n) + " vertices of " + DF(nKeys) + " nodes written - " + MB());
  }

  /**
   * Renumbers the vertices in QuadTile order and
   * rewrites the vertex ids of the way segments accordingly.
   */
  private void orderByQuadTile(File vFile, File wFile) {

    Vertex vertex = new Vertex();
    SegmentedWay way = new SegmentedWay();
    LongIntBag vertexBag = new LongIntBag();

    // pass 1 - calc QuadTiles
    log.info("Calculating QuadTiles for Vertex-Coordinates");
    // read vertices and associated QuadTile and id in bag
    InStream inStream = new InStreamDisk(vFile);
    inStream.readByte(); // skip VarType
    while (!inStream.isEof()) {
      vertex.readFromStream(inStream);
      long q = GeoUtils.calcQuadTile(vertex.getCoord());
      vertexBag.add(q, vertex.getId());
    }
    inStream.close();

    // pass 2, collect ids in new order
    log.info("Renumbering Vertices by QuadTileOrder");
    vertexBag.sort();
    IntArray oldIds = vertexBag.getValues();
    int n = vertexBag.getSize();
    int[] newIds = new int[n];
    for (int i = 0; i < n; i++) {
      // Maps old id to sorted rank plus one. For example, old ids 1, 2, 3 with QuadTiles 9, 4, 7
      // sort to 2, 3, 1, so 2 becomes 1, 3 becomes 2 and 1 becomes 3.
      newIds[oldIds.get(i) - 1] = i + 1;
    }
    vertexBag.clear(); // free

    // pass 3 - rewrite vertices with new Ids
    File tmpFile = createTmpFile(vFile.getParentFile());
    OutStream outStream = new OutStreamDisk(tmpFile);
    inStream = new InStreamDisk(vFile);
    // The type byte is copied unchanged as the new file's header.
    outStream.writeByte(inStream.readByte());

    while (!inStream.isEof()) {
      vertex.readFromStream(inStream);
      int idx = vertex.getId() - 1;
      int newId = newIds[idx];
      vertex.setId(newId);
      vertex.writeToStream(outStream);
    }
    inStream.close();
    outStream.close();
    // The original is deleted and the temp file takes its name, so later readers see only the
    // renumbered data.
    vFile.delete();
    tmpFile.renameTo(vFile);

    // pass 4 - traverse waySegments and rewrite Ids
    log.info("Modifying Vertices in WaySegments");
    tmpFile = createTmpFile(vFile.getParentFile());
    outStream = new OutStreamDisk(tmpFile);
    inStream = new InStreamDisk(wFile);
    outStream.writeByte(inStream.readByte());

    while (!inStream.isEof()) {
      way.readFromStream(inStream);
      WaySegment[] segs = way.getSegments();
      for (int i = 0; i < segs.length; i++) {
        // Source and target ids map through the same table, so segments still join the renumbered
        // vertices.
        int idx = segs[i].getSourceId() - 1;
        int newId = newIds[idx];
        segs[i].setSourceId(newId);

        idx = segs[i].getTargetId() - 1;
        newId = newIds[idx];
        segs[i].setTargetId(newId);
      }
      way.writeToStream(outStream);
    }
    inStream.close();
    outStream.close();
    wFile.delete();
    tmpFile.renameTo(wFile);
    log.info("QuadTiling finished");
  }
}
