/*
 * Splits the raw ways into per-tile way files, a shared-ways file and an orphans file, using the
 * tile layout and node data that the TileManager loaded from disk. run first loads all relations
 * into a cache, then makes one full pass over the raw ways file for each cached list of tiles. In
 * each pass, a way's first node picks its candidate tiles, and resolveWay looks up every node and
 * flags whether the nodes lie inside that tile or outside it. Fully resolved ways that the join
 * filter accepts go either to the tile's file or, if they span tiles, to the shared file. Ways
 * whose nodes cannot all be found are kept as orphans, and run may then try again to resolve them.
 * The shared totals are stored in the TileManager at the end.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.OsmWay;
import de.cm.osm2po.model.Relation;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.LongArray;
import de.cm.osm2po.primitives.LongSet;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Reads raw filtered ways and assigns those who match the join filter to
 * tiles. Ways spanning multiple tiles are written to a
 * shared ways file.<br/>
 * Ways which could not be resolved are written to an orphans file.
 */
public class Joiner implements Processor {

    /** The filename of the shared ways files. */
    public final static String WAY_FILENAME_SHARED = "jw_shared.2po";

    /** The filename of unresolved ways. */
    public final static String WAY_FILENAME_ORPHANS = "jw_orphans.2po";

    /**
     * Bit flags that resolveWay combines with OR: RESOLVED is 1, IN_TILE is 2 and IN_BUFFER is 4,
     * so a fully found way with nodes both inside and outside its tile yields 1|2|4 = 7, while
     * UNRESOLVED (0) means no flag is set.
     */
    private static final int
        WAY_UNRESOLVED = 0,
        WAY_RESOLVED   = 1,
        WAY_IN_TILE    = 1 << 1,
        WAY_IN_BUFFER  = 1 << 2;

    /**
     * Loaded from its file in init, it supplies the tile sizes, the cached tile lists and the
     * temporary rescue tile, and it receives the shared-way counts before run writes it back.
     */
    private TileManager tileManager;
    /**
     * Created at the start of run and filled by cacheOsmRelations, so it must exist before
     * resolveWay attaches node and way relations.
     */
    private RelationCache osmRelationCache;
    private JoinFilter joinFilter;
    private Config config;
    private Log log;

    private File workDir;
    private int tileSizeY;
    private int tileSizeX;
    /**
     * When set, resolveWay treats every found node as inside the tile, so no way is ever flagged
     * IN_BUFFER or written as shared.
     */
    private boolean singleTileMode;
    
    /**
     * Both the main pass and rescueOrphanedWays add to these totals, which is why they are fields
     * rather than locals of run.
     */
    private int nWaysSharedTotal;
    private int nWaysSharedNodesTotal;


    @Override
    public void init(Config config) {
        try {
            this.config = config;
            log = config.getLog();
            workDir = config.getWorkDir();
            tileManager =
                new TileManager(config)
                .readFromFile();
            tileSizeY = tileManager.getTileSizeY();
            tileSizeX = tileManager.getTileSizeX();
            singleTileMode = tileManager.isSingleTileMode();
            // The join filter class is created through its no-argument constructor, and any
            // failure during init surfaces as a RuntimeException.
            joinFilter = config.getJoinFilterClass().newInstance();
        }
        catch(Exception e) {
            throw new RuntimeException(e);
        }
    }



    public TileManager getTileManager() {
        return tileManager;
    }



    private void cacheOsmRelations()
    {
        File relationsFile = new File(workDir, "tr_raw.2po");
        
        System.gc();
        log.info("Caching relations from " + relationsFile.getName() + " - " + Utils.MB());

        InStream inStream = new InStreamDisk(relationsFile);
        
        // The file must start with the type id of OsmRelation; any other first byte means the
        // wrong record type and aborts the load.
        byte varType = inStream.readByte();
        if(VarTypeDesk.typeIdOf(OsmRelation.class) != varType) {
            throw new RuntimeException(
                "Unexpected VarType " + varType + " in " + relationsFile.getAbsolutePath());
        }
        long n = 0;
        long nRels = tileManager.getNumberOfRelations();
        
        while(!inStream.isEof()) {
            OsmRelation osmRelation = new OsmRelation(); 
            osmRelation.readFromStream(inStream);
            // Only relations the cache accepts are counted, so n can stay below nRels.
            if(osmRelationCache.add(osmRelation)) {
                if((++n % 100000) == 0 ) {
                    log.progress("" + Utils.DF(n) + " of " + Utils.DF(nRels) + " relations cached - " + Utils.MB());
                }
            }
        }
        
        log.info("" + Utils.DF(n) + " of " + Utils.DF(nRels) + " relations cached - " + Utils.MB());
        inStream.close();
        
        // The cache is sorted once after loading, before resolveWay does any lookups on it.
        osmRelationCache.sort();
    }


    @Override
    public void run() {
        joinFilter.open(config);
        
        // reused way holder
        Way wayHolder = new Way();

        // raw ways filename
        File osmWayFile = new File(workDir, "tw_raw.2po");

        // total number of ways ...
        long nWaysTotal = tileManager.getNumberOfWays();

        // number of ways which were tiled and
        // number of ways which were resolved and put into the shared ways.
        long nWaysTiledTotal  = 0;
        
        // The totals are reset here because rescueOrphanedWays keeps adding to them later in the
        // same run.
        nWaysSharedNodesTotal = 0;
        nWaysSharedTotal      = 0;

        // Scratch list of candidate tiles for the current way; it is reused for every way and
        // refilled after nRelevantTiles is reset to zero.
        Tile[] relevantTiles = new Tile[100];
        int nRelevantTiles = 0;

        // output stream for writing shared ways to
        File sharedWayFile = new File(workDir, WAY_FILENAME_SHARED);
        OutStream sharedWaysOutStream = new OutStreamDisk(sharedWayFile);
        // Each output file starts with a single type-id byte, which readers check before they read
        // the records.
        sharedWaysOutStream.writeByte(VarTypeDesk.typeIdOf(Way.class));

        // The shared-id set is sized at about one percent of the way count as a hash-size hint.
        LongSet sharedWaysIdSet = new LongSet((int) (nWaysTotal/100));
        log.debug( "HashSize for shared wayIds is " +
            Utils.DF(sharedWaysIdSet.getHashSize()));
        
        osmRelationCache = new RelationCache();
        // Relations must be cached before any way is resolved, because resolveWay attaches them to
        // nodes and ways.
        cacheOsmRelations();

        // init orphan set
        LongSet orphanedWaysIdSet = new LongSet(1024);
        // output stream for orphaned ways
        File orphanedWaysFile = new File(workDir, WAY_FILENAME_ORPHANS);
        OutStream orphanedWaysOutStream = new OutStreamDisk(orphanedWaysFile);
        // Orphans are stored as raw OsmWay records, so rescueOrphanedWays can read them again with
        // readFromOsmWayStream.
        orphanedWaysOutStream.writeByte(VarTypeDesk.typeIdOf(OsmWay.class));

        // each cached tile list
        for(List<Tile> cachedTileList : tileManager) {
            Object[] tiles = cachedTileList.toArray();
            Tile tempTile;
            int nTiles = tiles.length;
            
            // setup all output files for all tiles.
            openTiledWaysFiles(cachedTileList);

            // read the raw osm ways
            InStream osmWaysInStream =
                new InStreamDisk(osmWayFile);
            // skip the VarType id
            osmWaysInStream.readByte();

            long nWaysRead    = 0;
            long nWaysTiled   = 0;
            long nWaysShared  = 0;

            // iterate all osm ways
            while(!osmWaysInStream.isEof()) {
                wayHolder.readFromOsmWayStream(osmWaysInStream);

                // A way already written as shared in an earlier pass is skipped completely, and it
                // is also left out of nWaysRead.
                if(sharedWaysIdSet.contains(wayHolder.getId())) {
                    continue;
                }
                nRelevantTiles = 0;
                // Only the first node chooses the candidate tiles: a tile qualifies when its node
                // set contains that node.
                long firstRef = wayHolder.getRef(0);

                // iterate the cached tiles
                for(int i = 0; i < nTiles; i++) {
                    tempTile = (Tile) tiles[i];
                    if(tempTile.containsNode(firstRef)) {
                        relevantTiles[nRelevantTiles++] = tempTile;
                    }
                }

                // found at least 1 possible relevant tile
                // where way could be written.
                if(nRelevantTiles > 0) {

                    for(int tileIdx = 0; tileIdx < nRelevantTiles; tileIdx++) {
                        tempTile = relevantTiles[tileIdx];

                        // Each candidate tile is tried in turn until one of them takes the way.
                        int WAY_RESOLVE_STATE = resolveWay(wayHolder, tempTile);
                        
                        boolean isWayInBuffer  = (WAY_RESOLVE_STATE & WAY_IN_BUFFER) != 0;
                        boolean isWayInTile    = (WAY_RESOLVE_STATE & WAY_IN_TILE) != 0;
                        boolean isWayResolved  = (WAY_RESOLVE_STATE & WAY_RESOLVED) != 0;
                        
                        if(isWayResolved)  {
                            if(isWayInTile) {
                                // The join filter only decides whether the way is written; in both
                                // cases the loop stops after this tile.
                                boolean mayWrite = joinFilter.validate(wayHolder);				
                                
                                if(mayWrite) {
                                    int nNodes = wayHolder.getRefsSize();
                                    // IN_BUFFER means at least one node lies outside this tile, so
                                    // the way is written once to the shared file instead of to any
                                    // tile, and its id is added to the shared set so that later
                                    // passes skip it.
                                    if(isWayInBuffer) {
                                        // A way orphaned in an earlier pass is no longer an orphan
                                        // once it is shared.
                                        orphanedWaysIdSet.remove(wayHolder.getId());
                                        sharedWaysIdSet.add(wayHolder.getId());
                                        // write into shared ways
                                        wayHolder.writeToStream(sharedWaysOutStream);
                                        nWaysShared += 1;

                                        nWaysSharedTotal++;
                                        nWaysSharedNodesTotal += nNodes;
                                        
                                        break;
                                    }
                                    else {
                                        nWaysTiled += 1;
                                        nWaysTiledTotal++;
                                        // write into tile
                                        wayHolder.writeToStream(tempTile.getOutStreamDisk());
                                        tempTile.incTiledWaysCounter();
                                        tempTile.incTiledWaysNodesCounter(nNodes);
                                    }
                                }
                                // A way that resolves but has no node inside this tile's area does
                                // not reach this break and is tried against the next candidate
                                // tile.
                                break;
                                
                            } // end way in tile
                        } // end resolved
                        
                        else 
                        if(isWayInTile)
                        {
                            // The way has a missing node but at least one node inside this tile.
                            // Across passes its record can be written to the file more than once,
                            // while the set holds its id only once.
                            orphanedWaysIdSet.add(wayHolder.getId());
                            wayHolder.writeToOsmWayStream(orphanedWaysOutStream);
                        }
                    } // end relevant tiles
                } // end has relevant tiles
                
                // The counter is advanced only for ways that reach this point, which means ways
                // skipped as already shared are not counted.
                if(((++nWaysRead % 100000) == 0 )) {
				    log.progress("" + Utils.DF(nWaysRead) +
				        " of " + Utils.DF(nWaysTotal)
				        + " ways read, " + Utils.DF(nWaysTiled + nWaysShared) + " written");
				}
                
            } // end for osm ways
            
            log.info("" + Utils.DF(nWaysRead) + " of " + Utils.DF(nWaysTotal) +
                " ways read, " + Utils.DF(nWaysTiled + nWaysShared) + " written\n" +
                "Total " + Utils.DF(nWaysTiledTotal) + " tiled, " + 
                Utils.DF(nWaysSharedTotal) + " shared");
            
            osmWaysInStream.close();
            closeTiledWaysFiles(cachedTileList);
            
        } // end for each tile list
        
        long nWaysResolved = nWaysTiledTotal + nWaysSharedTotal; 

        log.info("" + Utils.DF(nWaysResolved) + " of " + Utils.DF(nWaysTotal) + " ways resolved.");
        // The orphans file has to be closed here, before rescueOrphanedWays opens it again for
        // reading.
        orphanedWaysOutStream.close();
        
        ///////////////////////////////////////////////////////////////////////
        // RESCUE ORPHANED WAYS
        //

        int nOrphans = orphanedWaysIdSet.getSize();

        if(nOrphans != 0) {
            log.warn("" + Utils.DF(nOrphans) + " orphaned ways registered.");
            log.debug("WayIds: " + Arrays.toString(orphanedWaysIdSet.getKeys()));
            
            // Rescue runs only when the property is exactly "true"; its default is "false".
            if("true".equals(config.getProperty("rescueOrphanedWays", "false"))) {
                // try to resolve the orphaned ways with a temporary tile
                log.info("Starting RescueMode at "+ new Date().toString());
                rescueOrphanedWays(orphanedWaysIdSet, orphanedWaysFile, sharedWaysOutStream);
                // Rescued ways are removed from the set, so the drop in the set's size equals the
                // number of rescued ways.
                int nRescued = nOrphans - orphanedWaysIdSet.getSize();
                log.info("" + Utils.DF(nRescued) + " of " + Utils.DF(nOrphans) + " ways could be rescued");
                for(long wayId : orphanedWaysIdSet.getKeys()) {
                    log.debug("Still missing: http://openstreetmap.org/way/"+wayId);
                }
            } else {
                log.info("Increase [tileSize] and/or set [rescueOrphanedWays=true]");
            }
        }
        joinFilter.close();
        // The shared stream stays open until now because rescued ways are appended to it.
        sharedWaysOutStream.close();
        tileManager.setNumberOfSharedWays(nWaysSharedTotal);
        tileManager.setNumberOfSharedWaysNodes(nWaysSharedNodesTotal);
        tileManager.writeToFile();
	}

    /**
     * 
     * @param way  the way to resolve
     * @param tile the tile to resolve in
     * @return the resolve state flags (<code>WAY_RESOLVED</code>, <code>WAY_IN_TILE</code>,
     *         <code>WAY_IN_BUFFER</code>), <code>WAY_RESOLVED</code> is only set if
     *         all nodes could be found
     */
    private int resolveWay(Way way, Tile tile) {
        
        // The state only grows as nodes are checked. An early return hands back the flags gathered
        // so far, without RESOLVED.
        int WAY_RESOLVE_STATE = WAY_UNRESOLVED;
        
        int refsSize = way.getRefsSize();
        Node[] nodes = new Node[refsSize];
        Node nd;

        // iterate all nodeIds
        for(int refIdx = 0; refIdx < refsSize; refIdx++) {

            // lookup the references node
            long ref = way.getRef(refIdx);
            // For example, if the first two nodes are found inside the tile and the third is
            // missing, the method returns IN_TILE (2) alone, and run treats the way as an orphan.
            nd = tile.lookupNode(ref);
            
            // if the node could not be found, way can not be tiled
            if(null == nd) {
                // no resolve target found
                return WAY_RESOLVE_STATE;
            }
            
            // raise level of level crossing for shuttle trains
            if(nd.isLevelCrossing() && way.isShuttleTrain()) {
                // These node changes are made as each node is found, so they take effect even when
                // a later node is missing.
                nd.raiseLevel(1L);
            }
            
            // set barrier flag
            if(nd.isBarrier()) {
                // Barrier nodes are marked by setting the high bit 0x80 of their class byte.
                nd.setClazz((byte) (nd.getClazz() | 0x80));
            }

            nodes[refIdx] = nd;
            
            if(singleTileMode) {
                WAY_RESOLVE_STATE = WAY_IN_TILE;
            }
            else {
                // The tile id is computed from the node's coordinates and compared with this
                // tile's id. A node that is found but lies outside the tile sets IN_BUFFER.
                int tileId = Tile.getTileId(nd.getLat(), nd.getLon(), tileSizeY, tileSizeX);
                if(tileId == tile.getId()) {
                    WAY_RESOLVE_STATE |= WAY_IN_TILE;
                }
                else {
                    WAY_RESOLVE_STATE |= WAY_IN_BUFFER;
                }
            }
        }
        
        // This point is reached only when every reference has been found.
        WAY_RESOLVE_STATE |= WAY_RESOLVED;

        // Relations are attached only to fully resolved ways and their nodes.
        for(int i = 0; i < nodes.length; i++) {
            nd = nodes[i];
            Relation[] relations = osmRelationCache.lookupNodeRelations(nd.getId());
            nd.setRelations(relations);
        }
        way.setNodes(nodes);
        
        Relation[] relations =
            osmRelationCache.lookupWayRelations(way.getId());
        way.setRelations(relations);

        return WAY_RESOLVE_STATE;
    }


    /**
     * Reloads the orphaned ways, builds a temporary tile from all their
     * referenced nodeIds and tries to resolve them again.
     * <p/>
     * Rescued ways are written to the given stream and removed from the orphan set.
     * 
     * @param orphanedWaysIdSet
     * @param orphanedWaysFile
     * @param waysOutStream
     */
    private void rescueOrphanedWays(LongSet orphanedWaysIdSet,
                                    File orphanedWaysFile,
                                    OutStream waysOutStream) {

        // First pass over the orphans file: it collects the node references of every way that is
        // still an orphan.
        InStream inStream = new InStreamDisk(orphanedWaysFile);

        byte varType = inStream.readByte();
        if(VarTypeDesk.typeIdOf(OsmWay.class) != varType) {
            throw new RuntimeException(
                "Unexpected VarType " + varType + " in " + orphanedWaysFile.getAbsolutePath());
        }

        LongArray ndRefIds = new LongArray();

        log.info("Collecting missing NodeRefs");

        OsmWay osmWay = new OsmWay();

        while(!inStream.isEof()) {
            osmWay.readFromStream(inStream);

            // Records whose ids are no longer in the set are ignored; a duplicate record of an
            // orphan pushes its references again.
            if(orphanedWaysIdSet.contains(osmWay.getId())) {
                int nRefs = osmWay.getRefsSize();
                for(int i = 0; i < nRefs; i++) {
                    ndRefIds.push(osmWay.getRef(i));
                }
            }
        }
        
        inStream.close();

        // All the collected node ids are loaded into a single temporary tile, so nodes from
        // different tiles can be found together.
        Tile tile = tileManager.createTileFromNodeIds(ndRefIds);
        Way  way  = new Way();

        // read orphaned ways again
        InStream waysInStream = new InStreamDisk(orphanedWaysFile);
        // Skips the type byte, which was already checked in the first pass.
        waysInStream.readByte();

        log.info("Resolving missing NodeRefs");
        while(!waysInStream.isEof()) {
            way.readFromOsmWayStream(waysInStream);

            // A successful rescue removes the id at once, so any later duplicate record of the
            // same way is skipped.
            if(orphanedWaysIdSet.contains(way.getId())) {
                int WAY_RESOLVE_STATE = resolveWay(way, tile);
                
                boolean isWayInBuffer  = (WAY_RESOLVE_STATE & WAY_IN_BUFFER) != 0;
                boolean isWayResolved  = (WAY_RESOLVE_STATE & WAY_RESOLVED) != 0;

                if (isWayResolved && joinFilter.validate(way)) {
                    // Only ways flagged IN_BUFFER are counted as rescued. Any other resolved way
                    // is logged as an error and keeps its orphan status.
                    if(isWayInBuffer) {
                        
                        way.writeToStream(waysOutStream);
                        
                        orphanedWaysIdSet.remove(way.getId());
                        nWaysSharedTotal++;
                        nWaysSharedNodesTotal += way.getRefsSize();
                    }
                    else {
                        log.error("Rescued Way " + way.getId() + " is not shared."); 
                    }
                }
            }
        }
        waysInStream.close();
    }


    /**
     * Each tile in the list gets a fresh way file with a type-id header and a reset way counter,
     * ready for the pass that follows.
     */
    private void openTiledWaysFiles(List<Tile> tileList) {
        for(Tile tile : tileList) {
            File tiledWayFile = new File(workDir,
                TileManager.TILED_WAYS_FILENAME(tile.getId()));
            tile.setOutStreamDisk(new OutStreamDisk(tiledWayFile));
            tile.getOutStreamDisk().writeByte(VarTypeDesk.typeIdOf(Way.class));
            tile.resetTiledWaysCounter();
        }
    }


    /**
     * Tiles that never received a stream are skipped.
     */
    private void closeTiledWaysFiles(List<Tile> tileList) {
        for(Tile tile : tileList) {
            if(tile.getOutStreamDisk() != null) {
                tile.getOutStreamDisk().close();
            }
        }
    }

    @Override
    public void close() {
        // The relation cache is created only in run, so close expects run to have been called
        // first.
        osmRelationCache.clear();
    }

}
