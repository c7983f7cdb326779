/*
 * Turns parser callbacks into node, way and relation output. Each element arrives as
 * onNode/onWay/onRelation, then its tags, refs or members, then the matching onXComplete call.
 * Along the way a reused holder and a tag resolver collect the data, and the resolver decides
 * whether the element is kept. Valid ways and relations go to raw files. Nodes are either tiled at
 * once, or, in compressed mode, written raw and later filtered against the refs collected from
 * written ways. close() must run after parsing: it finishes any open section, runs the node
 * postprocess and writes the tile manager's result.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.OsmDataException;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.OsmWay;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.LongArray;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;

public class Tiler implements OsmParserHandler {

    /**
     * In compressed mode kept nodes are stored here, and tileNodesAsPostprocess reads them back
     * after skipping the leading type byte.
     */
    public static final String NODES_FILENAME = "tn_raw.2po";
    public static final String WAYS_FILENAME = "tw_raw.2po";

    public static final String RELATIONS_FILENAME = "tr_raw.2po";

    private File workDir;
    private Log log;

    /**
     * Node ids referenced by written ways, filled only in compressed mode; it may hold duplicates
     * until shrinkToSet is called.
     */
    private LongArray ndRefSet = new LongArray();
    private boolean tileCompressed;
    /**
     * Once true, no further refs are collected and the postprocess tiles every stored node instead
     * of only referenced ones.
     */
    private boolean isCompressOutOfMemory;
    /**
     * Post-incremented against 3, so values 0, 1 and 2 allow at most three shrink attempts over
     * the whole run.
     */
    private int compressRetryCounter;

    /**
     * When set, ways the resolver rejects are still written but flagged with setInvalid.
     */
    private boolean filterDisabled;

    private TileManager tileManager;

    /*
     * NODES
     */

    private OsmNode nodeHolder = new OsmNode();
    /**
     * Zero here doubles as the "first node" signal in onNode, because the counter only rises in
     * onNodeComplete.
     */
    private long nNodesRead;
    private long nNodesWritten;

    private NodeTagResolver nodeTagResolver;

    private File nodeOutFile;
    private OutStreamDisk nodeOutStream;

    /*
     * WAYS
     */

    private OsmWay wayHolder = new OsmWay();
    private WayTagResolver wayTagResolver;
    private long nWaysRead;
    private long nWaysWritten;
    private long nWaysInvalid;

    private long nOneWaysReverse;
    private long nOneWaysUnknown;

    private File wayOutFile;
    private OutStreamDisk wayOutStream;

    /*
     * RELATIONS
     */

    private OsmRelation relationHolder = new OsmRelation();
    private RelationTagResolver relationTagResolver;
    private long nRelationsRead;
    private long nRelationsWritten;

    private File relationOutFile;
    private OutStreamDisk relationOutStream;


    /**
     * Record which sections were started, so close() finishes only those the parser left open.
     */
    private boolean nodesProcessingOpen = false;
    private boolean waysProcessingOpen = false;
    private boolean relationsProcessingOpen = false;


    /**
     * Resolver classes are instantiated reflectively and opened with the config; any failure is
     * rethrown unchecked.
     */
    public Tiler(Config config) {
        try {
            log = config.getLog();
            workDir = config.getWorkDir();
            tileCompressed = config.isTileCompressed();
            filterDisabled = config.isPreFilterDisabled();

            nodeTagResolver = config.getNodeTagResolverClass().newInstance();
            nodeTagResolver.open(config);
            wayTagResolver = config.getWayTagResolverClass().newInstance();
            wayTagResolver.open(config);
            relationTagResolver = config.getRelationTagResolverClass().newInstance();
            relationTagResolver.open(config);

            tileManager = new TileManager(config);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }


    @Override
    public void onNode(long id, double lat, double lon) {
        // The stream is opened on the first node only, which requires each onNode to be followed
        // by onNodeComplete before the next onNode.
        if (nNodesRead == 0) {
            nodesProcessingOpen = true;
            nodeOutFile = new File(workDir, NODES_FILENAME);
            nodeOutStream = new OutStreamDisk(nodeOutFile);
            nodeOutStream.writeByte(VarTypeDesk.typeIdOf(OsmNode.class));
        }
        // The holder is reused for every node, so clear drops the previous node's name and flags.
        nodeHolder.clear();
        nodeHolder.setId(id);
        nodeHolder.setLatLon(lat, lon);
        // Tags for this id follow through onNodeTag, and the resolver evaluates them in
        // onNodeComplete.
        nodeTagResolver.onTags(id);
    }


    @Override
    public void onWay(long id) {
        if (nWaysRead == 0L) {
            waysProcessingOpen = true;
            wayOutFile = new File(workDir, WAYS_FILENAME);
            wayOutStream = new OutStreamDisk(wayOutFile);
            wayOutStream.writeByte(VarTypeDesk.typeIdOf(OsmWay.class));
            // A fresh array replaces anything held before, so ref collection starts empty at the
            // first way.
            if (tileCompressed) {
                ndRefSet = new LongArray();
            }
        }
        wayHolder.clear();
        wayHolder.setId(id);
        wayTagResolver.onTags(id);
    }


    @Override
    public void onRelation(long id) {
        if (nRelationsRead == 0L) {
            relationsProcessingOpen = true;
            relationOutFile = new File(workDir, RELATIONS_FILENAME);
            relationOutStream = new OutStreamDisk(relationOutFile);
            relationOutStream.writeByte(VarTypeDesk.typeIdOf(OsmRelation.class));
        }
        relationHolder.clear();
        relationHolder.setId(id);
        relationTagResolver.onTags(id);
    }


    @Override
    public void onNodeComplete() {
        ++nNodesRead;
        nodeTagResolver.onTagsComplete();
        if (nodeTagResolver.isValid()) {
            // Negative ids are only logged; the node is still written.
            if (nodeHolder.getId() < 0L) {
                log.debug("Negative Node Id " + nodeHolder.getId());
            }
            String nodeName = nodeTagResolver.getName();
            if (nodeName != null) {
                nodeHolder.setName(new VarString(nodeName));
            }
            nodeHolder.setClazz(nodeTagResolver.getClazz());
            nodeHolder.setLevelCrossing(nodeTagResolver.isLevelCrossing());
            nodeHolder.setBarrier(nodeTagResolver.isBarrier());
            // Compressed mode defers tiling until the referenced ids are known; otherwise the node
            // is tiled right away.
            if (tileCompressed) {
                nodeHolder.writeToStream(nodeOutStream);
            } else {
                tileManager.tileNode(nodeHolder);
            }
            ++nNodesWritten;
        }
        // The progress count includes rejected nodes, because nNodesRead rises before the validity
        // check.
        if (nNodesRead % 500000L == 0L) {
            log.progress(Utils.DF(nNodesWritten) + " of " + Utils.DF(nNodesRead) + " nodes extracted");
        }
    }


    @Override
    public void onWayComplete() {
        ++nWaysRead;
        wayTagResolver.onTagsComplete();
        boolean isValid = wayTagResolver.isValid();
        if (isValid || filterDisabled) {
            // Such ways are dropped even with the filter disabled, and the early return also skips
            // the progress log below.
            if (wayHolder.getRefsSize() < 2) {
                ++nWaysInvalid;
                return; // Schrott->OSM-Quelle
            }
            wayHolder.setInvalid(!isValid);
            wayHolder.setName(new VarString(wayTagResolver.getName()));
            wayHolder.setMeta(new VarString(wayTagResolver.getMeta()));
            wayHolder.setClazz(wayTagResolver.getClazz());

            wayHolder.setFlags(wayTagResolver.getFlags());

            wayHolder.setKmh(wayTagResolver.getSpeedInKmh());
            wayHolder.setHeight(wayTagResolver.getHeightInMeters());

            wayHolder.setShuttleTrain(wayTagResolver.isShuttleTrain());
            wayHolder.setPolygon(wayTagResolver.isPolygon());
            wayHolder.setRoundabout(wayTagResolver.isRoundabout());

            int oneWay = wayTagResolver.getOneWayType();
            // Every type except ONEWAY_NO sets the oneway flag; the two checks below then adjust
            // the holder further.
            wayHolder.setOneWay(WayTagResolver.ONEWAY_NO != oneWay);

            if (WayTagResolver.ONEWAY_YES_REVERSED == oneWay) {
                ++nOneWaysReverse;
                wayHolder.reverse();
            }

            // This overrides the resolver speed set above, e.g. a resolver value of 50 becomes 1.
            if (WayTagResolver.ONEWAY_YES_UNKNOWN == oneWay) {
                ++nOneWaysUnknown;
                wayHolder.setKmh(1);
            }
            wayHolder.writeToStream(wayOutStream);
            ++nWaysWritten;
            // Refs are only gathered while memory holds; after a give-up, later ways add nothing.
            if (tileCompressed && !isCompressOutOfMemory) {
                try {
                    int refsSize = wayHolder.getRefsSize();
                    for (int i = 0; i < refsSize; i++) {
                        ndRefSet.push(wayHolder.getRef(i));
                    }
                } catch (OutOfMemoryError ome) {
                    isCompressOutOfMemory = true;
                    if (compressRetryCounter++ < 3) {
                        log.progress("Not enough memory. Trying save some bytes [" + compressRetryCounter + "]");
                        int nBefore = ndRefSet.getSize();
                        ndRefSet.shrinkToSet(); // versuche eine Menge Bytes zu sparen.
                        int nAfter = ndRefSet.getSize();
                        System.gc();
                        log.warn("Number of NodeRefs reduced from  " + Utils.DF(nBefore) + " to " + Utils.DF(nAfter) + " - " + Utils.MB());
                        int refsSize = wayHolder.getRefsSize();
                        if (refsSize < nBefore - nAfter) {
                            // merge duerfte sich gelohnt haben...
                            isCompressOutOfMemory = false;
                            for (int i = 0; i < refsSize; i++) {
                                ndRefSet.push(wayHolder.getRef(i));
                            }
                        }
                    }
                    // Giving up clears the array; the flag stays true, so the postprocess tiles
                    // every stored node.
                    if (isCompressOutOfMemory) {
                        log.warn("Not enough memory for node compressing. - " + Utils.MB()
                                + "\n" + Utils.DF(nWaysWritten) + " ways written, " + Utils.DF(ndRefSet.getSize())
                                + " nodes cached"
                                + "\nswitching back to uncompressed mode");
                        ndRefSet.clear();
                    }
                }

            }
        }
        // Ways dropped for too few refs never reach this line, so their progress step can be
        // skipped.
        if (nWaysRead % 100000L == 0L) {
            log.progress(Utils.DF(nWaysWritten) + " of " + Utils.DF(nWaysRead) + " ways extracted - " + Utils.MB());
        }
    }


    @Override
    public void onRelationComplete() {
        ++nRelationsRead;
        relationTagResolver.onTagsComplete();
        if (relationTagResolver.isValid()) {
            final byte clazz = relationTagResolver.getClazz();
            final int flags = relationTagResolver.getFlags();
            final String relationName = relationTagResolver.getName();
            // restriction relations are dropped unless their members are complete
            if (-128 == (~0x1f & clazz)) {
                // A rejected restriction returns before the write and before the progress log.
                if (!validateRestrictionMembers()) {
                    return;
                }
            }
            relationHolder.setClazz(clazz);
            relationHolder.setFlags(flags);
            if (relationName != null) {
                relationHolder.setName(new VarString(relationName));
            }
            relationHolder.writeToStream(relationOutStream);
            ++nRelationsWritten;
        }
        if (nRelationsRead % 100000L == 0L) {
            log.progress(Utils.DF(nRelationsWritten) + " of " + Utils.DF(nRelationsRead) + " relations extracted");
        }
    }


    @Override
    public void onNodeTag(String key, String value) {
        nodeTagResolver.onTag(key, value);
    }


    @Override
    public void onWayTag(String key, String value) {
        wayTagResolver.onTag(key, value);
    }


    @Override
    public void onRelationTag(String key, String value) {
        relationTagResolver.onTag(key, value);
    }


    @Override
    public void onWayNdRef(long ndRefId) {
        // A ref the holder refuses is logged and skipped, and the way keeps its other refs.
        try {
            wayHolder.addRef(ndRefId);
        } catch (OsmDataException e) {
            log.bugfix(e.getMessage());
        }
    }

    @Override
    public void onRelationMember(String type, long ref, String role) {
        relationHolder.addMember(type, ref, role);
    }


    /**
     * Called either by the parser or from close(); clearing the flag stops close() from running it
     * twice.
     */
    @Override
    public void closeNodeProcessing() {
        nodesProcessingOpen = false;
        nodeTagResolver.close();
        if (nodeOutStream != null) {
            nodeOutStream.close();
        }
        // In compressed mode node tiling is closed later in close(), after the postprocess has
        // tiled the nodes.
        if (!tileCompressed) {
            tileManager.closeNodeTiling();
        }
        if (nNodesRead != 0L) {
            log.info(Utils.DF(nNodesWritten) + " of " + Utils.DF(nNodesRead) + " nodes extracted - " + Utils.MB());
        }
    }


    @Override
    public void closeWayProcessing() {
        waysProcessingOpen = false;
        wayTagResolver.close();
        if (wayOutStream != null) {
            wayOutStream.close();
        }
        // The tile manager receives only the count of written ways, not the count read.
        tileManager.setNumberOfWays(nWaysWritten);
        if (nWaysRead != 0L) {
            log.info(Utils.DF(nWaysWritten) + " of " + Utils.DF(nWaysRead) + " ways extracted - " + Utils.MB());
        }
    }

    @Override
    public void closeRelationProcessing() {
        relationsProcessingOpen = false;
        relationTagResolver.close();
        if (relationOutStream != null) {
            relationOutStream.close();
        }
        tileManager.setNumberOfRelations(nRelationsWritten);
        log.info(Utils.DF(nRelationsWritten) + " of " + Utils.DF(nRelationsRead)
                + " relations extracted - " + Utils.MB());
    }

    /**
     * Builds a 5-bit mask: roles 1, 3 and 2 set bits 0, 1 and 2, and types 1 and 2 set bits 3 and
     * 4. Each must occur on at least one member. Example: roles 1, 2 and 3 with types 1 and 2 give
     * 0x1f; lacking role 3 gives 0x1d and fails; no members give 0.
     */
    private boolean validateRestrictionMembers() {
        final int expectedFlags = 0x1f; // every role bit and every type bit must be set
        int actualFlags = 0;
        for (final OsmRelation.Member member : relationHolder.getMembers()) {
            switch (member.getRole()) {
                case 1:
                    actualFlags |= 1 << 0;
                    break;
                case 2:
                    actualFlags |= 1 << 2;
                    break;
                case 3:
                    actualFlags |= 1 << 1;
                    break;
                default:
                    break;
            }
            switch (member.getType()) {
                case 1:
                    actualFlags |= 1 << 3;
                    break;
                case 2:
                    actualFlags |= 1 << 4;
                    break;
                default:
                    break;
            }
        }
        return actualFlags == expectedFlags;
    }

    /**
     * Reuses nodeHolder, which is free here because parsing has ended.
     */
    private void tileNodesAsPostprocess() {
        log.info("Postprocessing " + Utils.DF(ndRefSet.getSize()) + " referenced nodes");
        InStream inStream = new InStreamDisk(new File(workDir, NODES_FILENAME));
        // Skips the type id byte written by onNode.
        inStream.readByte();
        long n = 0;
        while (!inStream.isEof()) {
            nodeHolder.readFromStream(inStream);
            // After a memory give-up every node is tiled; otherwise only ids found among the
            // collected way refs.
            if (isCompressOutOfMemory || ndRefSet.contains(nodeHolder.getId())) {
                tileManager.tileNode(nodeHolder);
                if (++n % 100000L == 0L) {
                    log.progress(Utils.DF(n) + " nodes tiled.");
                }
            }
        }
        inStream.close();
        log.info(Utils.DF(n) + " nodes tiled.");
    }


    public void close() {
        // onRelation(0) opens the relations file with just its type byte, so that file always
        // exists. nRelationsRead stays zero because onRelationComplete is not called.
        if (nRelationsRead == 0) {
            log.warn("OSM-Source does not contain Relations");
            onRelation(0);
        }

        if (nodesProcessingOpen) {
            closeNodeProcessing();
        }
        if (waysProcessingOpen) {
            closeWayProcessing();
        }
        if (relationsProcessingOpen) {
            closeRelationProcessing();
        }
        // The order matters: refs are compacted, referenced nodes are tiled, the array is freed,
        // and only then is node tiling closed.
        if (tileCompressed) {
            log.progress("Building set of referenced NodeIds");
            ndRefSet.shrinkToSet();
            tileNodesAsPostprocess();
            ndRefSet.clear();
            tileManager.closeNodeTiling();
        }
        // Runs last, after the way and relation counts have been passed to the tile manager.
        tileManager.writeToFile();
    }

}
