/*
 * Keeps a snapshot of a graph's per-edge cost array (hours or kilometres) so costs can be
 * overwritten in place and restored later. Costs are overwritten for one segment at a time or in
 * bulk from a PostgreSQL binary COPY file. Edge ids are turned into positions in the cost array
 * through the index built by the graph. Changes go into the array the graph returned, and close
 * resets it to the snapshot before dropping both references.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;

import java.io.File;
import java.util.Arrays;

public class GraphCostsOverrider {

    private Log log;
    private int nEdges;
    private float[] originalCosts;
    private float[] currentCosts;
    private int[] edgeIdxs;

    public GraphCostsOverrider(Graph graph, boolean hOrKm, Log log) {
        this.log = log;
        nEdges = graph.getEdgeIds().length;
        edgeIdxs = graph.createTransformedEdgeIndex();
        currentCosts = hOrKm ? graph.getEdgeCostsH(): graph.getEdgeCostsKm();
        // The snapshot is taken before any override, so resetToOriginalCosts can always restore
        // the state at construction.
        originalCosts = Arrays.copyOf(currentCosts, nEdges);
        log.debug("Original Costs are saved - " + Utils.MB());
    }


    public float[] getOriginalCosts() {
        return originalCosts;
    }

    public float[] getCurrentCosts() {
        return currentCosts;
    }

    public void resetToOriginalCosts() {
        // Copies back into the same array object rather than swapping references, so anyone
        // holding currentCosts sees the restored values.
        System.arraycopy(originalCosts, 0, currentCosts, 0, nEdges);
    }


    public void close() {
        // Resetting first leaves the graph's array at its original costs; after close both getters
        // return null.
        resetToOriginalCosts();
        originalCosts = null;
        currentCosts = null;
    }


    /**
     * @param segmentId segmentId of the edge
     * @param cost new costs
     * @param reverse override the costs of the reverse edge instead of the forward edge
     */
    public void overrideCost(int segmentId, float cost, boolean reverse) {
        // each segment owns two edges: forward at (segmentId-1)*2, reverse right after
        int edgeId = (segmentId-1)<< 1;
        // For example, segmentId 5 gives forward edge 8 and reverse edge 9.
        if ( reverse ) edgeId++;
        // edgeIdxs translates the edge id into its slot in the cost array.
        int edgeIdx = edgeIdxs[edgeId];
        currentCosts[edgeIdx] = cost;
    }


    public void overrideCostsFromPgBinary(File inFile) {
        // reads the PostgreSQL binary COPY format
        InStream inStream = new InStreamDisk(inFile);
        int n = 0;
        try {
            byte[] signature = new byte[11];
            inStream.readBytes(signature);
            int flagsField = inStream.readInt();
            // Bit 16 of the flags field says every row carries an OID.
            boolean hasOIDS = (flagsField & 0x00010000) != 0;
            int remainder = inStream.readInt();
            // The header extension area is skipped byte by byte; its contents are not used.
            for ( int i = 0; i < remainder; i++ ) inStream.readByte();
            log.debug(
                 "Signature  : " + Arrays.toString(signature) + "\n" +
                 "FlagsField : " + Integer.toBinaryString(flagsField) + "\n" +
                 "Has OIDS   : " + hasOIDS + "\n" +
                 "Remainder  : " + remainder
                );
            short cols = inStream.readShort();
            // Only the first row's field count is checked; -1 here means the file holds no rows
            // and the loop is skipped.
            if ( cols != 3 && cols != -1 ) { // expected (segmentId, cost, cost_tx)
                throw new RuntimeException("Expected colums: segmentId[integer32], cost[double64], reverse_cost[double64]");
            }
            // read rows
            while ( cols != -1 ) {
                n++;
                // Skips 8 bytes per row when OIDs are present.
                if ( hasOIDS ) inStream.readLong();
                int segmentId = 0;
                // Each field starts with a 4-byte length, where -1 means NULL; the length is
                // otherwise discarded and the value read as a 4-byte int.
                if ( inStream.readInt() == -1 ) {
                    throw new RuntimeException("SegmentId must not be NULL");
                }
                else {
                    segmentId = inStream.readInt();
                }
                int edgeId = (segmentId-1)<<1;
                // A NULL cost leaves that edge unchanged; a present cost is read as an 8-byte
                // double and narrowed to float.
                if (inStream.readInt() != -1) {
                    double cost = Double.longBitsToDouble(inStream.readLong());
                    int edgeIdx = edgeIdxs[edgeId];
                    currentCosts[edgeIdx] = (float) cost;
                }
                edgeId++;
                if (inStream.readInt() != -1) {
                    double cost = Double.longBitsToDouble(inStream.readLong());
                    int edgeIdx = edgeIdxs[edgeId];
                    currentCosts[edgeIdx] = (float) cost;
                }
                // Field count of the next row; the -1 trailer ends the loop.
                cols = inStream.readShort();

                if ( log.isEnabled(4) && (n&131071) == 131071 ) {
                    log.progress(Utils.DF(n) + " Rows processed - " + Utils.MB());  // 131071 == 2^17-1
                }
            }
        } finally {
            inStream.close();
        }
        System.gc();
        log.debug(Utils.DF(n) + " Rows processed - " + Utils.MB());
    }




}
