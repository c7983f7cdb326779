/*
 * Builds graphs from the crossing map through the tjsg pipeline and checks them by routing with
 * MlgRouter: path length and time, one-way handling, turn restrictions, blocking barriers and the
 * post-processor hook. Each build goes into its own subdirectory of a per-test temporary folder,
 * named by the prefix, so several graphs in one test never overwrite each other. Helpers turn
 * coordinates into vertex ids and paths into passed vertices, and each test closes every graph it
 * opens.
 */
package de.cm.osm2po.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cm.osm2po.Config;
import de.cm.osm2po.Main;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.MlgRouter;
import de.cm.osm2po.routing.RoutingResultSegment;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * graph-cross.osm: a crossing C with arms S, N, W, E (C-E one-way towards E),
 * a ring S-W-N-E-S round it (bent through corner nodes) and E-G-X with a gate G.
 * no_left_turn S-C-W, only_straight_on N-C-S.
 */
public class GraphBuilderTest {

    @TempDir
    Path tmp;

    /**
     * The processor is named only by its class in the config, so the test holds no instance of it
     * and reads this static field instead; -1 means it never ran.
     */
    static int postIndex = -1;

    public static class Marker implements PostProcessor {
        public void run(Config config, int index) {
            postIndex = index;
        }
    }

    /**
     * Gates are always blocking here; the config is closed before the graph file is opened, and
     * supports is passed on as the Graph's support flags.
     */
    private Graph build(String name, int supports, String... args) throws Exception {
        String[] all = {"cmd=tjsg", "prefix=" + name, "workDir=" + tmp.resolve(name),
                "ntr.blockingBarriers=gate", "src/test/resources/graph-cross.osm"};
        // Extra args are appended after the input file: with one extra, the array grows from five
        // to six entries and the extra lands at index 5.
        all = Arrays.copyOf(all, all.length + args.length);
        System.arraycopy(args, 0, all, 5, args.length);
        Config config = new Config(all);
        Main.run(config);
        File file = GraphBuilder.GRAPH_FILE(config);
        config.close();
        return new Graph(file, null, supports, false);
    }

    /**
     * Vertex id nearest to a point; the arms end a thousandth of a degree from C at (10, 10), so
     * for example (9.999, 10) gives S.
     */
    private static int v(Graph g, double lat, double lon) {
        return g.findClosestVertexId((float) lat, (float) lon);
    }

    /**
     * Routes with no cost limit; param, when given, is set to "true" as the only property, such as
     * ignoreOneWays. The result holds edge indices in path order, or null when no route exists, as
     * the barrier test shows.
     */
    private static int[] route(Graph g, int s, int t, String param) {
        Properties p = new Properties();
        if (param != null) p.setProperty(param, "true");
        return new MlgRouter().findPath(g, s, t, Float.MAX_VALUE, p);
    }

    /**
     * Checks the target vertex of each edge but the last, so the route's end vertex never counts;
     * true means the path goes through vertexId on the way.
     */
    private static boolean passes(Graph g, int[] path, int vertexId) {
        for (int i = 0; i < path.length - 1; i++) {
            if (g.getEdgeTargetIds()[path[i]] == vertexId) return true;
        }
        return false;
    }

    @Test
    public void routeHasKmOfGeometryAndHOfSpeed() throws Exception {
        Graph g = build("km", Graph.SUPPORT_LATLON);
        // Seven vertices: C, S, N, W, E, G and X. The ring's corner nodes are not vertices, which
        // is why S-SW-W below is a single edge.
        assertEquals(7, g.getEdgeEntries().length - 1);
        // S to N straight through C takes two edges, South Arm then North Arm. The length equals
        // the spherical distance, and the time equals length divided by 30, so each arm is costed
        // at 30 km/h.
        int[] path = route(g, v(g, 9.999, 10), v(g, 10.001, 10), null);
        assertEquals(2, path.length);
        double km = GeoUtils.calcDistanceSphere(9.999, 10, 10.001, 10);
        assertEquals(km, g.calcPathLength(path), 1e-4);
        assertEquals(km / 30, g.calcPathTime(path), 1e-5);
        RoutingResultSegment rrs = g.lookupSegment(path[0]);
        assertEquals("South Arm", rrs.getName().toString());
        assertEquals(9.999, rrs.getCoords().getLatLons()[0].getLat(), 1e-6);
        assertEquals("North Arm", g.lookupSegment(path[1]).getName().toString());
        // going round: S-SW-W is one segment bent at its corner node
        path = route(g, v(g, 9.999, 10), v(g, 10, 9.999), null);
        assertEquals(1, path.length);
        assertEquals(GeoUtils.calcDistanceSphere(9.999, 10, 9.9985, 9.9985)
                + GeoUtils.calcDistanceSphere(9.9985, 9.9985, 10, 9.999), g.getEdgeCostsKm()[path[0]], 1e-4);
        g.close();
    }

    @Test
    public void oneWayIsNotDrivenAgainstAndLeftOutOnDemand() throws Exception {
        Graph g = build("ow", Graph.SUPPORT_LATLON);
        // C to E follows the one-way in a single edge; back from E to C the router goes round the
        // ring without any wrong-way edge, unless ignoreOneWays lets it take reversed C-E
        // directly.
        int c = v(g, 10, 10), e = v(g, 10, 10.001);
        assertTrue(g.containsWrongWays());
        assertEquals(1, route(g, c, e, null).length);
        int[] path = route(g, e, c, null);
        assertTrue(path.length > 1);
        for (int idx : path) assertFalse(Graph.isWrongWay(g.getEdgeIds()[idx]));
        path = route(g, e, c, "ignoreOneWays");
        assertEquals(1, path.length);
        assertTrue(Graph.isWrongWay(g.getEdgeIds()[path[0]]));
        g.close();

        g = build("xw", Graph.SUPPORT_LATLON, "graph.build.excludeWrongWays=true");
        assertFalse(g.containsWrongWays());
        // Ten segments would give twenty edges; leaving out the reverse of the one-way C-E leaves
        // 19.
        assertEquals(19, g.getEdgeIds().length - 2);
        // With that reverse edge gone from the graph, even ignoreOneWays has to go round.
        assertTrue(route(g, v(g, 10, 10.001), v(g, 10, 10), "ignoreOneWays").length > 1);
        g.close();
    }

    @Test
    public void turnRestrictions() throws Exception {
        Graph g = build("tr", Graph.SUPPORT_LATLON);
        // Under no_left_turn, S to W must go round without passing C, ignoring restrictions lets
        // it pass C again, and S to E is unaffected. Under only_straight_on, N may go through C
        // only towards S, so N to W and N to E go round.
        int c = v(g, 10, 10), s = v(g, 9.999, 10), n = v(g, 10.001, 10);
        int w = v(g, 10, 9.999), e = v(g, 10, 10.001);
        // no_left_turn S-C-W
        assertFalse(passes(g, route(g, s, w, null), c));
        assertTrue(passes(g, route(g, s, w, "ignoreRestrictions"), c));
        assertTrue(passes(g, route(g, s, e, null), c));
        // only_straight_on N-C-S
        assertTrue(passes(g, route(g, n, s, null), c));
        assertFalse(passes(g, route(g, n, w, null), c));
        assertFalse(passes(g, route(g, n, e, null), c));
        assertTrue(passes(g, route(g, n, w, "ignoreRestrictions"), c));
        g.close();
    }

    @Test
    public void barrierStopsCarRoutes() throws Exception {
        // With SUPPORT_BARRIERS the gate at G cuts C off from X, while G itself is still
        // reachable.
        Graph g = build("ba", Graph.SUPPORT_LATLON | Graph.SUPPORT_BARRIERS);
        int c = v(g, 10, 10), gate = v(g, 10, 10.0015), x = v(g, 10, 10.002);
        assertNull(route(g, c, x, null));
        assertNotNull(route(g, c, gate, null));
        g.close();
        // Reopened with the one-argument constructor, the same file routes C-E-G-X in three edges,
        // so the gate does not block there.
        g = new Graph(tmp.resolve("ba/ba_2po.gph").toFile());
        assertEquals(3, route(g, c, x, null).length);
        g.close();
    }

    @Test
    public void postProcessorRunsUnderLetterP() throws Exception {
        // With cmd=p only post-processing runs, and the number in the key postp.3.class reaches
        // the processor as its index.
        Config config = new Config(new String[] {"cmd=p", "workDir=" + tmp,
                "postp.3.class=" + Marker.class.getName()});
        Main.run(config);
        config.close();
        assertEquals(3, postIndex);
    }
}
