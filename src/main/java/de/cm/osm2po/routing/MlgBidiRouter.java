/*
 * Finds a path between two vertices with two MlgRevRouter searches, one going forward from the
 * source and one going in reverse from the target. They are expanded alternately, and the side
 * with the lower expansion cost goes next. The search stops at the first vertex both sides have
 * settled where the turn from the forward incoming edge into the reverse edge is allowed, unless
 * restrictions are ignored. The two half-paths are then joined. The graph must support reverse
 * routing. Both routers are kept between calls, and reset clears them.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;

import java.util.Properties;

public class MlgBidiRouter implements SingleTargetRouter {

    private MlgRevRouter forwardRouter;
    private MlgRevRouter reverseRouter;

    private Log log = new Log();

    public MlgBidiRouter() {
        forwardRouter = new MlgRevRouter().setReverse(false);
        reverseRouter = new MlgRevRouter().setReverse(true);
    }

    public int[] findPath(Graph graph, int sourceId, int targetId, float maxCost, Properties params) {
        if (!graph.isSupported(Graph.SUPPORT_REVERSE)) {
            throw new IllegalStateException("Graph does not support reverse routing");
        }
        MlgRevRouter fr = forwardRouter;
        fr.init(graph, sourceId, targetId, maxCost, params);
        // A negative entry marks a settled vertex, and the lower 31 bits give the edge index used
        // for the turn check.
        int[] frWgb = fr.getWgb();
        MlgRevRouter rr = reverseRouter;
        // Source and target are swapped so the reverse search grows from the target.
        rr.init(graph, targetId, sourceId, maxCost, params);
        int[] rrWgb = rr.getWgb();
        // With null params, turn restrictions are honoured.
        boolean ignoreRestrictions = null != params && Boolean.valueOf(params.getProperty("ignoreRestrictions", "false"));
        int vertexId = 0;
        double frCost = 0;
        double rrCost = 0;
        loop:
        while (true) {
            // Example: frCost 3 and rrCost 5 expand only the forward side; on equal costs both
            // sides expand in the same pass.
            if (frCost <= rrCost) {
                // 0 means this side has no vertex left to expand, which ends the search without a
                // junction.
                vertexId = fr.expandNext();
                if (vertexId == 0 || isJunction(graph, frWgb, rrWgb, vertexId, ignoreRestrictions)) {
                    break loop;
                }
                frCost = fr.getExpansion();
            }
            if (rrCost <= frCost) {
                vertexId = rr.expandNext();
                if (vertexId == 0 || isJunction(graph, frWgb, rrWgb, vertexId, ignoreRestrictions)) {
                    break loop;
                }
                rrCost = rr.getExpansion();
            }
        }

        if (vertexId != 0) {
            int fromEdgeIdx = frWgb[vertexId] & Integer.MAX_VALUE;
            int toEdgeIdx = rrWgb[vertexId] & Integer.MAX_VALUE;
            // When restrictions are honoured, isJunction already rejected restricted turns, so
            // this only logs when they were ignored.
            int noTurnAt = graph.isTurnRestricted(fromEdgeIdx, toEdgeIdx);
            if (noTurnAt != 0) {
                log.debug("Junction at VertexId " + vertexId + " is turn restricted.");
            }
        }

        log.debug("Junction VertexId is " + vertexId);
        if (0 == vertexId) {
            // No junction was reached, so there is no path.
            return null;
        }
        return makePath(vertexId);
    }

    /**
     * Both halves have settled the vertex and may turn there from one into the other.
     */
    private boolean isJunction(Graph graph, int[] frWgb, int[] rrWgb, int vertexId, boolean ignoreRestrictions) {
        return frWgb[vertexId] < 0 && rrWgb[vertexId] < 0 && (ignoreRestrictions
                || 0 == graph.isTurnRestricted(frWgb[vertexId] & Integer.MAX_VALUE, rrWgb[vertexId] & Integer.MAX_VALUE));
    }

    public void setLog(Log log) {
        this.log = log;
        forwardRouter.setLog(log);
        reverseRouter.setLog(log);
    }

    public int[] getVisited() {
        // Forward visited vertices come first, followed by the reverse ones.
        int[] fwdVisited = forwardRouter.getVisited();
        int[] revVisited = reverseRouter.getVisited();
        int[] visited = new int[fwdVisited.length + revVisited.length];
        System.arraycopy(fwdVisited, 0, visited, 0, fwdVisited.length);
        System.arraycopy(revVisited, 0, visited, fwdVisited.length, revVisited.length);
        return visited;
    }



    private int[] makePath(int junctionId) {
        // Forward half first, then the reverse half from the junction on to the target.
        int[] fwdPath = forwardRouter.makePath(junctionId);
        int[] revPath = reverseRouter.makePath(junctionId);
        int[] path = new int[fwdPath.length + revPath.length];
        System.arraycopy(fwdPath, 0, path, 0, fwdPath.length);
        System.arraycopy(revPath, 0, path, fwdPath.length, revPath.length);
        return path;
    }


    public void reset() {
        forwardRouter.reset();
        reverseRouter.reset();
    }
}
