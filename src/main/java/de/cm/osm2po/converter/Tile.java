/*
 * A grid cell used while tiling and joining. Static helpers map coordinates to cell ids of the
 * form row * 1000 + col, and ids to names. Each instance counts its nodes, complex nodes, ways,
 * way nodes and segments. Those counters are written and read as a Var in a fixed order, while the
 * transient relevance flag, output stream and node cache are not serialized. During joining,
 * cacheOsmNodes or cacheOsmNode fill an in-memory node store keyed by node id. lookupNode reads
 * nodes back from that store and clearCache drops it. estimateRamUsage gives a byte guess from the
 * counters.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.LongLongHashMap;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.RandomAccessMemory;
import de.cm.osm2po.primitives.Var;

import java.io.File;
import java.util.Arrays;

/**
 * A cell of a grid of tileSizeY x tileSizeX degrees. Its id is
 * <code>row * 1000 + col</code>, rows counted from 90S, cols from 180W.
 * Keeps the counters of its nodes and ways and, while joining,
 * a cache of its nodes.
 */
public class Tile implements Var, Comparable<Tile> {

  /**
   * Row times 1000 plus col. With sizeX of at least one degree, col stays below 1000, which the /
   * 1000 and % 1000 splits rely on.
   */
  private int id;

  private long nNodes;

  /**
   * Nodes that carry more than a position; they raise the cache estimate.
   */
  private long nComplexNodes;

  private long nWays;

  /**
   * Sum of the node references of the ways counted on this tile.
   */
  private long nWaysNodes;

  private long nSegments;

  //-----------------------------------------------------------------------------

  private transient boolean relevantTile;

  private transient OutStreamDisk outStreamDisk;

  private transient RandomAccessMemory nodeCache;

  /**
   * Both this map and nodeCache stay null until the first node is cached.
   */
  private transient LongLongHashMap nodeMap; // key = nodeId, value = index in nodeCache

  //-----------------------------------------------------------------------------

  public Tile() {
  }

  public Tile(int id) {
    this.id = id;
  }

  // ---------------------------------------------------------------------------

  public static int getTileId(double lat, double lon, int sizeY, int sizeX) {
    // Worked example with 2-degree tiles: lat 48.1 and lon 11.5 give row floor(138.1 / 2) = 69 and
    // col floor(191.5 / 2) = 95, so the id is 69095.
    int row = (int) Math.floor((lat + 90d) / sizeY);
    int col = (int) Math.floor((lon + 180d) / sizeX);
    return row * 1000 + col;
  }

  /**
   * @return ids of all tiles whose area, widened by buffer degrees, holds the point.
   */
  public static int[] getTileIds(double lat, double lon, int sizeY, int sizeX, double buffer, boolean includeOwnTile) {
    int ownId = getTileId(lat, lon, sizeY, sizeX);
    // The two corners of the buffered box give the smallest and largest row and col, because row
    // grows with lat and col grows with lon.
    int idMin = getTileId(lat - buffer, lon - buffer, sizeY, sizeX);
    int idMax = getTileId(lat + buffer, lon + buffer, sizeY, sizeX);
    // The array is sized for the full rectangle of rows by cols. Skipping the own tile leaves one
    // slot unused, which copyOf trims.
    int[] ids = new int[(idMax / 1000 - idMin / 1000 + 1) * (idMax % 1000 - idMin % 1000 + 1)];
    int n = 0;
    for (int row = idMin / 1000; row <= idMax / 1000; row++) {
      for (int col = idMin % 1000; col <= idMax % 1000; col++) {
        int tileId = row * 1000 + col;
        if (includeOwnTile || tileId != ownId) {
          ids[n++] = tileId;
        }
      }
    }
    return Arrays.copyOf(ids, n);
  }

  public static String getTileName(int id) {
    // For example, id 69095 becomes 069_095.
    return String.format("%03d_%03d", id / 1000, id % 1000);
  }

  // ---------------------------------------------------------------------------

  public int getId() {
    return id;
  }

  public boolean isRelevantTile() {
    return relevantTile;
  }

  public void setRelevantTile(boolean relevantTile) {
    this.relevantTile = relevantTile;
  }

  public OutStreamDisk getOutStreamDisk() {
    return outStreamDisk;
  }

  public void setOutStreamDisk(OutStreamDisk outStreamDisk) {
    this.outStreamDisk = outStreamDisk;
  }

  public long getNumberOfNodes() {
    return nNodes;
  }

  /**
   * Every node adds to the node count, and nodes that are not plain positions also add to the
   * complex count.
   */
  public void incNodeCounter(boolean isLatLonOnly) {
    nNodes++;
    if (!isLatLonOnly) {
      nComplexNodes++;
    }
  }

  /**
   * Adds complex nodes without changing the node count.
   */
  public void incComplexNodeCounter(int n) {
    nComplexNodes += n;
  }

  public long getNumberOfWays() {
    return nWays;
  }

  public long getNumberOfWaysNodes() {
    return nWaysNodes;
  }

  public void incTiledWaysCounter() {
    nWays++;
  }

  public void incTiledWaysNodesCounter(int n) {
    nWaysNodes += n;
  }

  /**
   * Clears only the way counters; the node counters stay.
   */
  public void resetTiledWaysCounter() {
    nWays = 0;
    nWaysNodes = 0;
  }

  public void setNumberOfSegments(long nSegments) {
    this.nSegments = nSegments;
  }

  // ---------------------------------------------------------------------------

  /**
   * Rough guess of the bytes needed to cache this tile's nodes.
   */
  public long estimateRamUsage() {
    // For example, 1,000,000 nodes of which 200,000 are complex give 48,000,000 + 6,400,000 =
    // 54,400,000 bytes.
    return nNodes * 48L + nComplexNodes * 32L;
  }

  /**
   * Caches all nodes of the given tile file.
   * @return false if memory runs out, the cache is cleared then.
   */
  public boolean cacheOsmNodes(File file, Log log) {
    InStream inStream = new InStreamDisk(file);
    try {
      // The first byte is a type id; it is read but not checked.
      inStream.readByte(); // skip the var type header
      OsmNode osmNode = new OsmNode();
      long n = 0;
      while (!inStream.isEof()) {
        osmNode.readFromStream(inStream);
        cacheOsmNode(osmNode);
        n++;
      }
      log.debug(Utils.DF(n) + " nodes cached (" + getTileName(id) + ") - " + Utils.MB());
      return true;
    } catch (OutOfMemoryError e) {
      clearCache();
      log.warn("Not enough memory to cache " + file.getName() + " - " + Utils.MB());
      return false;
    } finally {
      inStream.close();
    }
  }

  public void cacheOsmNode(OsmNode osmNode) {
    if (null == nodeMap) {
      nodeCache = new RandomAccessMemory();
      // The store is created lazily on the first cached node. The map is presized from the node
      // counter when that counter is positive.
      nodeMap = nNodes > 0 ? new LongLongHashMap((int) nNodes) : new LongLongHashMap();
    }
    // The offset is taken before writing, so it points at the record's first byte.
    nodeMap.put(osmNode.getId(), nodeCache.getWriteIndex());
    osmNode.writeToStream(nodeCache);
  }

  public boolean containsNode(long id) {
    // Returns false when no cache exists yet.
    return nodeMap != null && nodeMap.get(id) != LongLongHashMap.NULLVALUE;
  }

  /**
   * @return a new Node on every call or null if not cached.
   */
  public Node lookupNode(long id) {
    if (null == nodeMap) {
      return null;
    }
    long idx = nodeMap.get(id);
    if (LongLongHashMap.NULLVALUE == idx) {
      return null;
    }
    // Each lookup sets the cache's shared read index before reading the record.
    nodeCache.setReadIndex(idx);
    return new Node().readFromOsmNodeStream(nodeCache);
  }

  public void clearCache() {
    nodeCache = null;
    nodeMap = null;
  }

  // ---------------------------------------------------------------------------

  @Override
  public int compareTo(Tile tile) {
    // Ordering by id sorts tiles by row and then by col.
    return Integer.compare(id, tile.id);
  }

  @Override
  public String toString() {
    return "Tile:" + getTileName(id) + " Nodes:" + Utils.DF(nNodes) + " ComplexNodes:" + Utils.DF(nComplexNodes)
        + " Ways:" + Utils.DF(nWays) + " WaysNodes:" + Utils.DF(nWaysNodes) + " Segments:" + Utils.DF(nSegments);
  }

  @Override
  public void writeToStream(OutStream outStream) {
    // The field order must match readFromStream; the transient fields are not written.
    outStream.writeInt(id);
    outStream.writeLong(nNodes);
    outStream.writeLong(nComplexNodes);
    outStream.writeLong(nWays);
    outStream.writeLong(nWaysNodes);
    outStream.writeLong(nSegments);
  }

  @Override
  public Var readFromStream(InStream inStream) {
    // Reads the fields in the same order writeToStream wrote them and returns this instance.
    id = inStream.readInt();
    nNodes = inStream.readLong();
    nComplexNodes = inStream.readLong();
    nWays = inStream.readLong();
    nWaysNodes = inStream.readLong();
    nSegments = inStream.readLong();
    return this;
  }

}
