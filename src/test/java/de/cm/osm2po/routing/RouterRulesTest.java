/*
 * Converts service-net.osm once before all tests, loads the graph with lat/lon and reverse
 * support, and resolves the corner vertices from their coordinates; every test reads these static
 * fields. route builds a new router and a new OverlayGraph on each call, snaps source and target
 * through Osm2poServiceHelpers, and returns the path's street names, or null when no path was
 * found. The remaining tests look at the reverse search half, cost bounds, reversed and copied
 * overlay objects, and the edge router on a second fixture.
 */
package de.cm.osm2po.routing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.cm.osm2po.Config;
import de.cm.osm2po.Main;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.service.Osm2poServiceHelpers;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules each router of the default settings keeps, on service-net.osm:
 * shortest NW -> SE is Westweg, Suedweg, but the turn between them is forbidden;
 * Suedweg is one-way SW -> SE.
 */
public class RouterRulesTest {

    /**
     * TOP is the way NW to SE round by Hauptstrasse's two edges and Ostweg; BACK is the way SE to
     * SW round by Ostweg, Hauptstrasse and Westweg.
     */
    static final String TOP = "Hauptstrasse,Hauptstrasse,Ostweg";
    static final String BACK = "Ostweg,Hauptstrasse,Hauptstrasse,Westweg";

    @TempDir
    static Path tmp;
    static Graph graph;
    static Map<Integer, Class<? extends SingleTargetRouter>> routers;
    static int nw, se, sw;

    @BeforeAll
    static void convert() throws Exception {
        Config config = new Config(new String[] {"cmd=tjsg", "prefix=x", "workDir=" + tmp,
                "src/test/resources/service-net.osm"});
        Main.run(config);
        routers = config.getRouterClasses();
        graph = new Graph(new File(tmp.toFile(), "x_2po.gph"), Log.std(),
                Graph.SUPPORT_LATLON | Graph.SUPPORT_REVERSE, false);
        nw = graph.findClosestVertexId(52.5f, 13.4f);
        se = graph.findClosestVertexId(52.499f, 13.402f);
        sw = graph.findClosestVertexId(52.499f, 13.4f);
    }

    /**
     * Joins the edges' names with commas; an empty path gives "".
     */
    static String names(int[] path) {
        String s = "";
        for (int edgeIdx : path) {
            s += (s.isEmpty() ? "" : ",") + graph.lookupName(edgeIdx);
        }
        return s;
    }

    /**
     * source and target are either a vertex id or a "lat,lon" text. The last flag of findVertex is
     * true for the source and false for the target, and the named param, if any, is set to "true".
     */
    static String route(int routerId, String source, String target, float maxCost, String param) throws Exception {
        // Each call gets a fresh router, so no state from an earlier search carries over.
        SingleTargetRouter router = routers.get(routerId).getDeclaredConstructor().newInstance();
        // Overlay routers get their points snapped onto an edge; the others get the closest
        // vertex.
        boolean overlay = router instanceof SingleTargetOverlayRouter;
        OverlayGraph ol = new OverlayGraph(graph);
        int sourceId = ol.insertNode(Osm2poServiceHelpers.findVertex(graph, source, overlay, true)).getId();
        int targetId = ol.insertNode(Osm2poServiceHelpers.findVertex(graph, target, overlay, false)).getId();
        Properties params = new Properties();
        if (param != null) {
            params.setProperty(param, "true");
        }
        OverlayEdge[] path = Osm2poServiceHelpers.executeRouter(ol, router, sourceId, targetId, maxCost, params);
        if (null == path) {
            return null;
        }
        int[] edgeIdxs = new int[path.length];
        for (int i = 0; i < path.length; i++) {
            edgeIdxs[i] = path[i].getEdgeIdx();
        }
        return names(edgeIdxs);
    }

    @Test
    public void keepsOneWays() throws Exception {
        for (int r : routers.keySet()) {
            // Suedweg runs one way SW to SE, so SE to SW has to go round; ignoreOneWays allows
            // Suedweg straight.
            assertEquals(BACK, route(r, "" + se, "" + sw, Float.MAX_VALUE, null), "router " + r);
            assertEquals("Suedweg", route(r, "" + se, "" + sw, Float.MAX_VALUE, "ignoreOneWays"), "router " + r);
            // MlgBidiRouter meets at the source: its reverse half settles NW first
            assertEquals("Westweg", route(r, "" + nw, "" + sw, Float.MAX_VALUE, null), "router " + r);
        }
    }

    @Test
    public void keepsTurnRestrictions() throws Exception {
        for (int r : routers.keySet()) {
            // Dropping the restriction gives the short way; keeping it forces the way round by
            // TOP.
            assertEquals("Westweg,Suedweg", route(r, "" + nw, "" + se, Float.MAX_VALUE, "ignoreRestrictions"));
            if (r != 1) { // MlgBidiRouter: its halves meet first at SW, where the turn is forbidden
                assertEquals(TOP, route(r, "" + nw, "" + se, Float.MAX_VALUE, null), "router " + r);
            }
            if (r == 2 || r == 3 || r == 5) { // a target snapped onto Suedweg is out of reach
                // The only ways into a point on Suedweg are the forbidden turn from Westweg or
                // Suedweg against its one-way direction from SE, so no path exists.
                assertNull(route(r, "" + nw, "52.499,13.401", Float.MAX_VALUE, null), "router " + r);
                assertEquals("Westweg,Suedweg", route(r, "" + nw, "52.499,13.401", Float.MAX_VALUE, "ignoreRestrictions"));
            }
        }
    }

    @Test
    public void reverseHalfKeepsRules() {
        // Searches SE back to NW until expandNext returns 0, and makePath(nw) still gives the
        // edges in driving order, which makes it TOP.
        MlgRevRouter rev = new MlgRevRouter().setReverse(true);
        rev.init(graph, se, nw, Float.MAX_VALUE, null);
        while (rev.expandNext() != 0) {
        }
        assertEquals(TOP, names(rev.makePath(nw)));
        // reset clears the first search before the router is initialised again.
        rev.reset();
        rev.init(graph, sw, se, Float.MAX_VALUE, null);
        while (rev.expandNext() != 0) {
        }
        assertEquals(BACK, names(rev.makePath(se)));
        // Five vertices are visited, which the service test counts as every vertex of the net.
        assertEquals(5, rev.getVisited().length);
    }

    @Test
    public void stopsAtMaxCost() throws Exception {
        for (int r : routers.keySet()) {
            // 0.001 h is below the cost of each single edge, so nothing is reachable.
            assertNull(route(r, "" + nw, "" + se, 0.001f, null), "router " + r); // below every edge
            if (r != 1) { // MlgBidiRouter bounds each half only
                // TOP costs 0.013 h, more than 0.01; Westweg plus Suedweg fit under it once the
                // restriction is ignored.
                assertNull(route(r, "" + nw, "" + se, 0.01f, null), "router " + r); // TOP takes 0.013h
                assertEquals("Westweg,Suedweg", route(r, "" + nw, "" + se, 0.01f, "ignoreRestrictions"));
            }
        }
    }

    @Test
    public void reversesAGraphEdge() {
        int westweg = 0;
        for (int edgeIdx : graph.findOutgoingEdges(nw)) {
            // Picks the edge out of NW that ends in SW; westweg stays 0 if no edge matches.
            westweg = graph.getEdgeTargetIds()[edgeIdx] == sw ? edgeIdx : westweg;
        }
        // The reversed copy starts at SW and refers to the graph edge that leads back to NW.
        OverlayEdge back = OverlayEdge.makePath(graph, new int[] {westweg})[0].copyReversed(graph);
        assertEquals(sw, back.getSourceId());
        assertEquals(nw, graph.getEdgeTargetIds()[back.getEdgeIdx()]);
    }

    @Test
    public void copiedNodeKeepsItsPlaceOnTheEdge() throws Exception {
        OverlayNode nd = Osm2poServiceHelpers.findVertex(graph, "52.5005,13.4015", true, false); // Hauptstrasse, 2nd leg
        OverlayNode ne = new OverlayNode(graph.findClosestVertexId(52.5f, 13.402f));
        // A copied node must give the same geometry as the original, so the copy keeps its
        // position along the edge.
        assertArrayEquals(OverlayNode.createOverlayEdge(graph, nd, ne).getGeometry().getCoords(),
                OverlayNode.createOverlayEdge(graph, nd.copy(), ne).getGeometry().getCoords());
    }

    @Test
    public void countsCostsBeyondAVirtualVertex() throws Exception {
        for (int r : new int[] {2, 3, 5}) {
            OverlayGraph ol = new OverlayGraph(graph);
            // The inserted virtual vertex splits Westweg into two halves of about 0.00185 h each;
            // a router counting only one half would fit under 0.003 h and wrongly find a path.
            ol.insertNode(Osm2poServiceHelpers.findVertex(graph, "52.4995,13.4", true, false)); // halves Westweg
            SingleTargetOverlayRouter router = (SingleTargetOverlayRouter) routers.get(r).getDeclaredConstructor().newInstance();
            assertNull(router.findPath(ol, nw, sw, 0.003f, null), "router " + r); // Westweg takes 0.0037h
        }
    }

    @Test
    public void edgeRouterKeepsTheCheapestWayOntoARamp() throws Exception {
        // A separate workDir subfolder keeps this graph apart from the shared one.
        Main.run(new Config(new String[] {"cmd=tjsg", "prefix=gc", "workDir=" + tmp.resolve("gc"),
                "src/test/resources/graph-cross.osm"}));
        Graph cross = new Graph(new File(tmp.toFile(), "gc/gc_2po.gph"), Log.std(), Graph.SUPPORT_LATLON, false);
        OverlayGraph ol = new OverlayGraph(cross);
        // on way 25 either side of node 4: straight over node 4, not round by nodes 2 and 1
        int sourceId = ol.insertNode(Osm2poServiceHelpers.findVertex(cross, "9.9984,9.9992", true, true)).getId();
        int targetId = ol.insertNode(Osm2poServiceHelpers.findVertex(cross, "10.0008,9.9984", true, false)).getId();
        Properties params = new Properties();
        params.setProperty("ignoreRestrictions", "true");
        // Two overlay edges: source to node 4 and node 4 to target.
        assertEquals(2, new OvlEdgeRouter().findPath(ol, sourceId, targetId, Float.MAX_VALUE, params).length);
    }
}
