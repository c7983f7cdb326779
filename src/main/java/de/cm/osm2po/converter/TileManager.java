/*
 * Splits OSM nodes into per-tile node files in the work directory by latitude and longitude, then
 * keeps only the tiles with enough nodes as a sorted array. Callers feed every node to tileNode,
 * then call closeNodeTiling once, and only after that use getNumberOfTiles, getTile, iterator or
 * writeToFile. The settings, way and relation counters and the tile list are saved to and loaded
 * from one info file through writeToStream and readFromStream, which must keep the same field
 * order. The iterator hands out batches of tiles whose nodes are loaded into memory, sized by the
 * free heap.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.IntTHashMap;
import de.cm.osm2po.primitives.LongArray;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.SortableTArray;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class TileManager implements Var, Iterable<List<Tile>> {

  /**
   * Initial capacity for tileMap.
   */
  public static final int MAX_EXPECTED_TILES = 1024;

  /**
   * Stored in workDir; writeToFile writes it and readFromFile reads it back.
   */
  public static final String FILENAME = "tm_info.2po";
  
  /**
   * Node file of one tile; tileNode writes it, and createTileFromNodeIds and the iterator read it
   * back.
   */
  public static String TILED_NODES_FILENAME(int tileId) {
    return "tn_" + Tile.getTileName(tileId) + ".2po";
  }

  public static String TILED_WAYS_FILENAME(int tileId) {
    return "jw_" + Tile.getTileName(tileId) + ".2po";
  }

  private String prefix;

  /**
   * When true, every node goes to tile 0 whatever its position.
   */
  private boolean singleTileMode;

  private Tile singleTile;

  private int tileSizeY;

  private int tileSizeX;

  /**
   * closeNodeTiling marks tiles with fewer nodes than this as not relevant.
   */
  private int tileThreshold;

  /**
   * Passed to Tile.getTileIds, which can return several ids for one node; the node is written to
   * each of them.
   */
  private double tileBuffer;

  private long nWays;

  private long nRelations;

  private long nSharedWays;

  private long nSharedWaysNodes;

  private long nSharedSegments;

  //-----------------------------------------------------------------------------

  private transient long reservedXmx;

  /**
   * The transient fields are not written by writeToStream, so after createFromFile only log and
   * workDir are set, and maxTilesPerLoop and reservedXmx stay 0.
   */
  private transient Log log;

  private transient File workDir;

  private transient int maxTilesPerLoop;

  /**
   * Used only while nodes are being tiled; closeNodeTiling empties it.
   */
  private transient IntTHashMap<Tile> tileMap;

  /**
   * Relevant tiles in sorted order; null until closeNodeTiling, setTiles or readFromStream fills
   * it.
   */
  private transient SortableTArray<Tile> tileArray;
  
  //-----------------------------------------------------------------------------

  public TileManager() {
    // Used by createFromFile; readFromStream later fills in the settings.
    tileMap = new IntTHashMap<Tile>(MAX_EXPECTED_TILES);
  }

  public TileManager(Config config) {
    log = config.getLog();
    workDir = config.getWorkDir();
    prefix = config.getPrefix();
    singleTileMode = config.isSingleTileMode();
    tileSizeY = config.getTileSizeY();
    tileSizeX = config.getTileSizeX();
    tileBuffer = config.getTileBuffer();
    tileThreshold = config.getTileThreshold();
    maxTilesPerLoop = config.getMaxTilesPerLoop();
    reservedXmx = config.getReservedXmx();
    tileMap = new IntTHashMap<Tile>(MAX_EXPECTED_TILES);
  }

  // ---------------------------------------------------------------------------

  public String getPrefix() {
    return prefix;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  public int getTileSizeY() {
    return tileSizeY;
  }

  public void setTileSizeY(int tileSizeY) {
    this.tileSizeY = tileSizeY;
  }

  public int getTileSizeX() {
    return tileSizeX;
  }

  public void setTileSizeX(int tileSizeX) {
    this.tileSizeX = tileSizeX;
  }

  public double getTileBuffer() {
    return tileBuffer;
  }

  public void setTileBuffer(double tileBuffer) {
    this.tileBuffer = tileBuffer;
  }

  public boolean isSingleTileMode() {
    return singleTileMode;
  }

  public void setSingleTileMode(boolean singleTileMode) {
    this.singleTileMode = singleTileMode;
  }

  public File getWorkDir() {
    return workDir;
  }

  public void setWorkDir(File workDir) {
    this.workDir = workDir;
  }

  public long getNumberOfWays() {
    return nWays;
  }

  public void setNumberOfWays(long wayCounter) {
    this.nWays = wayCounter;
  }

  public long getNumberOfRelations() {
    return nRelations;
  }

  public void setNumberOfRelations(long relationCounter) {
    this.nRelations = relationCounter;
  }

  public long getNumberOfSharedWays() {
    return nSharedWays;
  }

  public void setNumberOfSharedWays(long nSharedWays) {
    this.nSharedWays = nSharedWays;
  }

  public long getNumberOfSharedWaysNodes() {
    return nSharedWaysNodes;
  }

  public void setNumberOfSharedWaysNodes(long nSharedWaysNodes) {
    this.nSharedWaysNodes = nSharedWaysNodes;
  }

  public long getNumberOfSharedSegments() {
    return nSharedSegments;
  }

  public void setNumberOfSharedSegments(long nSharedSegments) {
    this.nSharedSegments = nSharedSegments;
  }

  /**
   * In single-tile mode, tile 0 and its file are created on the first node and marked relevant,
   * and every later node is appended to that one file.
   */
  public void tileNode(OsmNode osmNode) {

    if (singleTileMode) {

      if (null == singleTile) {
        singleTile = new Tile(0);
        singleTile.setRelevantTile(true);

        File tileFile = new File(workDir, TILED_NODES_FILENAME(0));
        singleTile.setOutStreamDisk(new OutStreamDisk(tileFile));
        // Type header byte; readers skip it before reading the node records.
        singleTile.getOutStreamDisk().writeByte(VarTypeDesk.typeIdOf(OsmNode.class));
        tileMap.put(0, singleTile);
      }

      singleTile.incNodeCounter(osmNode.isLatLonOnly());
      osmNode.writeToStream(singleTile.getOutStreamDisk());
      return;
    }

    tileNode_Internally(osmNode);
  }

  /**
   * For each id within the buffer, the tile and its file are created the first time that id
   * appears, and the node is counted and written there. Only the node's own tile is marked
   * relevant, so a tile that only ever gets buffered nodes stays not relevant and is deleted in
   * closeNodeTiling.
   */
  private void tileNode_Internally(OsmNode osmNode) {

    double lat = osmNode.getLat();
    double lon = osmNode.getLon();

    int tileId = Tile.getTileId(lat, lon, tileSizeY, tileSizeX);
    int tileIds[] = Tile.getTileIds(lat, lon, tileSizeY, tileSizeX, tileBuffer, true);

    for (int i = 0; i < tileIds.length; i++) {

      Tile tile = tileMap.get(tileIds[i]);

      if (null == tile) {
        tile = new Tile(tileIds[i]);

        File tileFile = new File(workDir, TILED_NODES_FILENAME(tile.getId()));
        OutStreamDisk sod = new OutStreamDisk(tileFile);
        sod.writeByte(VarTypeDesk.typeIdOf(OsmNode.class));

        tile.setOutStreamDisk(sod);
        tileMap.put(tileIds[i], tile);
      }

      tile.incNodeCounter(osmNode.isLatLonOnly());

      if (tileId == tileIds[i]) {
        tile.setRelevantTile(true);
      }

      osmNode.writeToStream(tile.getOutStreamDisk());
    }

  }

  /**
   * With a threshold of 100, a tile holding 40 nodes is marked not relevant and its file is
   * deleted, even if it is some node's own tile. Relevant tiles are packed from index 0 and then
   * sorted.
   */
  public void closeNodeTiling() {

    int idx = 0;
    int nDeletedTiles = 0;

    tileArray = new SortableTArray<Tile>();

    for (Tile tileInfo : tileMap) {

      if (tileInfo.getNumberOfNodes() < tileThreshold) {
        log.debug("Setting Tile " + Tile.getTileName(tileInfo.getId()) + " to not relevant. Number of nodes "
            + tileInfo.getNumberOfNodes() + " < " + tileThreshold);
        tileInfo.setRelevantTile(false);
      }

      // Every stream is closed, kept or not, so the file is complete or can be deleted.
      tileInfo.getOutStreamDisk().close();

      if (tileInfo.isRelevantTile()) {
        tileArray.set(idx++, tileInfo);
      } else {
        File file = new File(workDir, TILED_NODES_FILENAME(tileInfo.getId()));
        log.debug("Deleting file " + file.getName());
        file.delete();
        nDeletedTiles++;
      }

    } // for

    if (nDeletedTiles > 0) {
      log.debug(nDeletedTiles + " empty Tiles removed.");
    }

    // After this the tiles are reachable only through tileArray.
    tileMap.clear();
    tileArray.sort();
  }

  public int getNumberOfTiles() {
    // -1 means no tile list exists yet, which differs from a list with zero tiles.
    if (null == tileArray) {
      return -1;
    }
    return tileArray.getSize();
  }

  public Tile getTile(int idx) {
    return tileArray.get(idx);
  }

  @Override
  public String toString() {

    int countTiles = 0;

    if (tileArray != null) {
      countTiles = tileArray.getSize();
    }

    String s = "Prefix:" + prefix + " Ways:" + Utils.DF(nWays) + " Relations:" + Utils.DF(nRelations);
    if (nSharedWays >0) {
      s += "\nSharedWays:" + Utils.DF(nSharedWays) + " SharedWaysNodes:" + Utils.DF(nSharedWaysNodes);
    }

    if (nSharedSegments > 0) {
      s += "\nSharedSegments:" + Utils.DF(nSharedSegments);
    }

    if (singleTileMode) {
      s += "\nTiles[1] SingleTileMode";
    } else {
      s += "\nTileSizeYX:" + tileSizeY + "x" + tileSizeX + " TileBuffer:" + tileBuffer + " Tiles[" + countTiles + "]:";
    }

    for (int i = 0; i < countTiles; i++) {
      Tile tile = tileArray.get(i);
      s += "\n[" + i + "] " + tile.toString();
    }

    return s;
  }

  /**
   * Only the parent directory of file is used; the info file is always read as FILENAME from
   * there.
   */
  public static TileManager createFromFile(File file) {
    TileManager tm = new TileManager();
    tm.log = new Log();
    tm.workDir = file.getParentFile();
    tm.readFromFile();
    return tm;
  }

  public TileManager readFromFile() {
    File tmFile = new File(workDir, FILENAME);
    log.debug("Reading TileFile " + tmFile.getName());

    InStream inStream = new InStreamDisk(tmFile);
    byte varType = inStream.readByte();
    // The first byte must be the TileManager type id written by writeToFile; otherwise the stream
    // is closed and reading fails.
    if (varType != VarTypeDesk.typeIdOf(TileManager.class)) {
      inStream.close();
      throw new RuntimeException("Unexpected VarType " + varType + " in " + tmFile.getAbsolutePath());
    }

    readFromStream(inStream);
    inStream.close();

    log.debug(toString());

    return this;
  }

  public TileManager writeToFile() {
    File tmFile = new File(workDir, FILENAME);

    log.debug("Writing TileFile:" + tmFile.getName());
    log.debug(toString());

    OutStream outStream = new OutStreamDisk(tmFile);
    outStream.writeByte(VarTypeDesk.typeIdOf(TileManager.class));
    writeToStream(outStream);
    outStream.close();

    return this;
  }

  /**
   * Replaces the tile list with the given tiles in sorted order.
   */
  public void setTiles(Collection<Tile> tiles) {

    tileArray = new SortableTArray<Tile>();

    for (Tile tile : tiles) {
      tileArray.push(tile);
    }

    tileArray.sort();
  }

  /**
   * readFromStream reads these in the same order, so both must change together. tileBuffer is
   * stored as raw long bits. tileArray must already be set.
   */
  @Override
  public void writeToStream(OutStream outStream) {
    new VarString(prefix).writeToStream(outStream);
    outStream.writeInt(singleTileMode ? 1 : 0);
    outStream.writeInt(tileSizeY);
    outStream.writeInt(tileSizeX);
    outStream.writeLong(Double.doubleToRawLongBits(tileBuffer));
    outStream.writeLong(nWays);
    outStream.writeLong(nRelations);
    outStream.writeLong(nSharedWays);
    outStream.writeLong(nSharedWaysNodes);
    outStream.writeLong(nSharedSegments);

    int countTiles = tileArray.getSize();
    outStream.writeInt(countTiles);
    for (int i = 0; i < countTiles; i++) {
      tileArray.get(i).writeToStream(outStream);
    }
  }

  @Override
  public Var readFromStream(InStream inStream) {

    prefix = new VarString().readFromStream(inStream).toString();
    singleTileMode = (inStream.readInt() == 1);
    tileSizeY = inStream.readInt();
    tileSizeX = inStream.readInt();
    tileBuffer = Double.longBitsToDouble(inStream.readLong());
    nWays = inStream.readLong();
    nRelations = inStream.readLong();
    nSharedWays = inStream.readLong();
    nSharedWaysNodes = inStream.readLong();
    nSharedSegments = inStream.readLong();

    tileArray = new SortableTArray<Tile>();
    
    int countTiles = inStream.readInt();
    for (int i = 0; i < countTiles; i++) {
      // Tiles keep the index order they were written in, which was sorted at write time.
      tileArray.set(i, (Tile)new Tile().readFromStream(inStream));
    }

    return this;
  }

  /**
   * Free heap minus the reserve, floored at 0. With 500 MB available and 600 MB reserved the
   * result is 0, so the iterator adds no extra tile.
   */
  private long estimateRemainingRam() {
    long ram = Utils.getMemoryAvailable();
    ram -= reservedXmx;
    if (ram < 0) {
      ram = 0;
    }
    return ram;
  }

  /**
   * Reduces the node refs to a set, then reads the node file of every relevant tile in turn and
   * caches each node whose id is in that set into one new tile.
   */
  public Tile createTileFromNodeIds(LongArray ndRefs) {
    
    Tile rescueTile = new Tile();
    
    log.info("Building set of " + Utils.DF(ndRefs.getSize()) + " NodeRefs");
    ndRefs.shrinkToSet();
    
    int nTiles = getNumberOfTiles();
    
    log.info("Creating pseudo tile for " + Utils.DF(ndRefs.getSize()) + " NodeRefs");
    
    for (int i = 0; i < nTiles; i++) {
      
      Tile tile = getTile(i);
      File nodeFile = new File(workDir, TILED_NODES_FILENAME(tile.getId()));
      
      log.progress("Filtering " + nodeFile.getName() + " (" +(i +1) +" of "+ nTiles+ ")");
      
      InStream nodesInStream = new InStreamDisk(nodeFile);
      // skip the var type header
      nodesInStream.readByte();

      OsmNode osmNode = new OsmNode();
      while (!nodesInStream.isEof()) {
        osmNode.readFromStream(nodesInStream);
        // Integer.MIN_VALUE is the searchAny result when the id is not found.
        int idx = ndRefs.searchAny(osmNode.getId());
        if (idx != Integer.MIN_VALUE) {
          rescueTile.cacheOsmNode(osmNode);
        }
      }
      nodesInStream.close();
    }
    
    return rescueTile;
  }
  
  // ---------------------------------------------------------------------------
  
  @Override
  public Iterator<List<Tile>> iterator() {
    // hasNext first clears the caches of the previous batch and empties nextList, so the returned
    // list is reused. Callers must call hasNext before each next and must not keep a batch after
    // that call.
    return new Iterator<List<Tile>>() {

      private List<Tile> remainingList = tileArray.asList();
      private List<Tile> nextList = new ArrayList<Tile>();

      @Override
      public boolean hasNext() {
        
        for (Tile tile : nextList) {
          tile.clearCache();
        }
        nextList.clear();

        return !remainingList.isEmpty();
      }

      @Override
      public List<Tile> next() {
        
        log.debug("Caching nodes. "+remainingList.size()+" Tiles remaining");
        
        Tile tile = remainingList.get(0);
        nextList.add(tile);
        // The first tile must always be loaded, or the batch would be empty; if it does not fit,
        // the iterator throws.
        if (!tile.cacheOsmNodes(new File(workDir, TILED_NODES_FILENAME(tile.getId())), log)) {
          throw new OutOfMemoryError("Increase Java Heap Space: -Xmx");
        }
        
        System.gc();

        int maxTilesPerLoop = TileManager.this.maxTilesPerLoop;

        for (int i = 1; i < remainingList.size(); i++) {
          
          tile = remainingList.get(i);
          long ramNeeded = tile.estimateRamUsage();
          
          // A tile that does not fit is skipped rather than ending the loop, so smaller tiles
          // further on can still join the batch.
          if (ramNeeded < estimateRemainingRam()) {
            boolean isCached = tile.cacheOsmNodes(new File(workDir, TILED_NODES_FILENAME(tile.getId())), log);
            if (!isCached) {
              // raise the reserve to 110% of the currently available memory
              long ram = Utils.getMemoryAvailable();
              // With 200 MB available the reserve becomes 220 MB, so estimateRemainingRam returns
              // 0 until free memory rises above it.
              ram = (long) (ram*1.1);
              log.warn("Increasing Reserved Xmx to " + Utils.DF(ram));
              reservedXmx = ram;
            } else {
              nextList.add(tile);
            }
            
            System.gc();
            
            if (maxTilesPerLoop <= nextList.size()) {
              log.debug("Maximum number of tiles "+ maxTilesPerLoop + " reached. Breaking loop. - "+ Utils.MB());
              break;
            }
            
          }
        }
        
        // Tiles that were skipped or failed to load stay in remainingList for a later batch.
        remainingList.removeAll(nextList);
        return nextList;
      }

      @Override
      public void remove() {
        throw new RuntimeException(getClass().getName() + ".remove() not supported");
      }
    };
  }
  
  // ---------------------------------------------------------------------------
  
}
