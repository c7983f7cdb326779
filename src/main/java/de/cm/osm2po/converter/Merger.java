/*
 * Combines the tiled and shared way files of several source directories into a single target
 * directory with a new TileManager. run reads each source's tm_info.2po, requires at least two
 * sources with the same tile settings, creates one target tile and way file for every tile id
 * found, and then copies the ways. For each source, its shared ways are copied first and then its
 * tiles, and a way is dropped when its id was already written from an earlier file. The per-tile
 * output streams remain open after run and are closed only by close.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.LongArray;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Merger is used to merge multiple sources of tiled and shared ways into one target.<br/>
 * Not valid ways are <b>NOT<b/> filtered.
 * <p/>
 * <b>Merge is only possible with same <code>tileSize</code> settings.<b/>
 * 
 */
public class Merger implements Processor {

    private Config config;
    private File workDir;
    private Log log;
    
    /**
     * Holds one TileManager for each source directory that has a tm_info.2po; the order of this
     * list sets both the merge order and which duplicate copy wins.
     */
    private List<TileManager> tmSourceList = new ArrayList<TileManager>();

    /**
     * Target tiles keyed by tile id, so a tile id that appears in several sources maps to a single
     * output tile and file.
     */
    private Map<Integer,Tile> tmTargetTileMap = new HashMap<Integer,Tile>();
    private TileManager tmTarget;
    
    private int nSourceWays;

    @Override
    public void init(Config config) {
        this.config = config;
        workDir = config.getWorkDir();
        log = config.getLog();
    }


    @Override
    public void run() {
        // The merge stops without writing anything if there are fewer than two usable sources or
        // their tile settings differ.
        if(!setupSources(config.getDirs())) {
            return;
        }
        setupTarget();
        merge();
        
        // The target info is written while the tile streams are still open; they are flushed and
        // closed only in close.
        tmTarget.setTiles(tmTargetTileMap.values());
        tmTarget.writeToFile();

    }


    @Override
    public void close() {
        // Every target tile was given a stream in setupTarget, so each one is closed here.
        for(Map.Entry<Integer, Tile> tileEntry : tmTargetTileMap.entrySet()) {
            tileEntry.getValue().getOutStreamDisk().close();
        }
    }


    private boolean pathsEqual(File path1, File path2) {
        try {
            return path1.getCanonicalPath().equals(path2.getCanonicalPath());
        }
        catch(Exception e) {
            // If canonical paths cannot be resolved, the two directories are treated as different.
            return false;
        }
    }

    private boolean setupSources(List<File> dirList) {
        for(File dir : dirList) {
            /** check if path is different from workDir */
            if(!pathsEqual(workDir, dir)) {
                File tmFile = new File(dir, "tm_info.2po");
                /** add existing TileManager to list */
                if(tmFile.exists()) {
                    log.info("Reading infos from " + tmFile.getPath());
                    TileManager tm = TileManager.createFromFile(tmFile);
                    tm.setWorkDir(dir);
                    tmSourceList.add(tm);
                }
            }
        }

        /** check if merging make sense */
        if(tmSourceList.size() < 2) {
            log.warn("Nothing to merge here");
            return false;
        }
        
        TileManager tm0 = tmSourceList.get(0);

        /** check if [tileSize] values are the same and sum ways */
        for(int i = 1; i < tmSourceList.size(); i++) {
            TileManager tm = tmSourceList.get(i);
            // Every source is compared with the first one: tile sizes and single-tile mode must
            // all match, because tile ids are only comparable under the same grid.
            if(tm0.getTileSizeX() != tm.getTileSizeX() ||
               tm0.getTileSizeY() != tm.getTileSizeY() ||
               tm0.isSingleTileMode() != tm.isSingleTileMode())
            {
                log.error("TileSizes must be equal"); 
                return false;
            }
            nSourceWays += tm.getNumberOfWays();
        }
        return true;
    }

    private void setupTarget() {
        TileManager tmSource0 = tmSourceList.get(0);
        tmTarget = new TileManager(config);
        tmTarget.setSingleTileMode(tmSource0.isSingleTileMode());
        tmTarget.setTileSizeX(tmSource0.getTileSizeX());
        tmTarget.setTileSizeY(tmSource0.getTileSizeY());
        // The target directory is created before any tile file is opened in it.
        workDir.mkdirs();
        
        for(TileManager tmSource : tmSourceList) {
            for(int i = 0; i < tmSource.getNumberOfTiles(); i++) {
                Tile tileSource = tmSource.getTile(i);
                int tileId = tileSource.getId();
                // The first source that has a given tile id creates its target tile and file;
                // later sources with that id reuse it.
                if(!tmTargetTileMap.containsKey(tileId)) {
                    Tile tileTarget = new Tile(tileId);
                    tmTargetTileMap.put(tileId, tileTarget);
                    
                    // setup output file
                    File fileTarget = new File(workDir, TileManager.TILED_WAYS_FILENAME(tileId));
                    
                    OutStreamDisk outStreamTarget = new OutStreamDisk(fileTarget);
                    outStreamTarget.writeByte(VarTypeDesk.typeIdOf(Way.class));
                    tileTarget.setOutStreamDisk(outStreamTarget);
                }
            }
        }
    }


    private void merge() {
        Way way = new Way();
        // Sorted list of the way ids already written from earlier files; it is used as a set for
        // spotting duplicates.
        LongArray targetWayIdSet = new LongArray();
        
        File     sharedFileTarget   = new File(workDir, Joiner.WAY_FILENAME_SHARED);
        OutStreamDisk sharedOutStream = new OutStreamDisk(sharedFileTarget);
        sharedOutStream.writeByte(VarTypeDesk.typeIdOf(Way.class));
        
        for(TileManager tmSource : tmSourceList)
        {
            log.info("Merging " + tmSource.getPrefix() + " into " + tmTarget.getPrefix());
            
            int nSharedWays = 0;
            int nIgnoredSharedWays = 0;
            int nSharedWaysNodes = 0;
            
            // first of all process shared ways:  
            
            log.debug("SHARED");
            
            File     sharedFileSource   = new File(tmSource.getWorkDir(), Joiner.WAY_FILENAME_SHARED);
            InStreamDisk  sharedInStream = new InStreamDisk(sharedFileSource);
            
            // read VarType of stream
            if(sharedInStream.readByte() != VarTypeDesk.typeIdOf(Way.class)) {
                throw new RuntimeException("No WayFile : " + sharedFileSource);
            }
            
            LongArray sharedSourceWayIdSet = new LongArray();
            
            while(!sharedInStream.isEof()) {
                way.readFromStream(sharedInStream);
                long wayId = way.getId();
                
                // A way is written only when the search returns Integer.MIN_VALUE, meaning its id
                // was not written from any earlier file.
                if(Integer.MIN_VALUE == targetWayIdSet.searchAny(wayId)) {
                    
                    nSharedWays++;
                    nSharedWaysNodes += way.getNodes().length;
                    way.writeToStream(sharedOutStream);

                    // Ids from the file being read are gathered separately and added only after
                    // the file is finished, so duplicates within one file are all written.
                    sharedSourceWayIdSet.push(wayId);
                }
                else {
                    nIgnoredSharedWays++;
                }
            }
            tmTarget.setNumberOfSharedWays(tmTarget.getNumberOfSharedWays() + nSharedWays);
            tmTarget.setNumberOfSharedWaysNodes(tmTarget.getNumberOfSharedWaysNodes() + nSharedWaysNodes);
            
            sharedInStream.close();
            // The list is re-sorted after each batch is added, before the next file's lookups.
            // Because shared ways are processed first, a way that is shared in a source is dropped
            // from that source's tiles.
            targetWayIdSet.push(sharedSourceWayIdSet);
            targetWayIdSet.sort();
            
            log.debug(Utils.DF(nIgnoredSharedWays) + " of " + Utils.DF(nSharedWays) + " duplicate ways removed");
            
            // iterate tmSource's tiles
            for(int i = 0; i < tmSource.getNumberOfTiles(); i++) {
                int nWays = 0;
                int nIgnoredWays = 0;

                Tile tileSource  = tmSource.getTile(i);
                int tileId = tileSource.getId();
                
                log.debug("Tile " + Tile.getTileName(tileId));

                // This lookup always succeeds, because setupTarget created a target tile for every
                // source tile id.
                Tile tileTarget  = tmTargetTileMap.get(tileId);
                
                File     fileSource   = new File(tmSource.getWorkDir(), TileManager.TILED_WAYS_FILENAME(tileId));
                InStreamDisk  inStream = new InStreamDisk(fileSource);
                
                // read VarType of stream
                if(inStream.readByte() != VarTypeDesk.typeIdOf(Way.class)) {
                    throw new RuntimeException("No WayFile : " + fileSource);
                }
                
                OutStreamDisk outStream = tileTarget.getOutStreamDisk();
                LongArray sourceWayIdSet = new LongArray();
                
                while(!inStream.isEof()) {
                    way.readFromStream(inStream);
                    long wayId = way.getId();
                    
                    if(Integer.MIN_VALUE == targetWayIdSet.searchAny(wayId)) {
                        nWays++;
                        way.writeToStream(outStream);
                        sourceWayIdSet.push(wayId);
                        
                        int nWayNodes = way.getNodes().length;
                        // The target tile's counters are rebuilt only from the ways actually
                        // written, so dropped duplicates are not counted.
                        tileTarget.incComplexNodeCounter(nWayNodes);
                        tileTarget.incTiledWaysNodesCounter(nWayNodes);
                        tileTarget.incTiledWaysCounter();
                    }
                    else {
                        nIgnoredWays++;
                    }
                }
                targetWayIdSet.push(sourceWayIdSet);
                sourceWayIdSet.clear();
                
                targetWayIdSet.sort();

                inStream.close();
                
                log.debug(Utils.DF(nIgnoredWays) + " of " + Utils.DF(nWays) + " duplicate ways removed");
            }
        }
        // The shared target file is closed here, once every source has been merged.
        sharedOutStream.close();
    }
    
}
