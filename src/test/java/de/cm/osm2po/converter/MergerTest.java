/*
 * Converts two neighbouring regions separately with cmd=tj and merges their outputs. The first
 * test checks that a road present in both regions ends up as one segment and that a route crosses
 * from one region to the other through it. The second checks that merging a single input, or
 * inputs made with different tile sizes, writes no file at all.
 */
package de.cm.osm2po.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.cm.osm2po.Config;
import de.cm.osm2po.Main;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.MlgRouter;

import java.io.File;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * merge-a.osm: West Road 9.85-9.98 and Border Road 9.98-10.02 (crossing the tile
 * border lon 10, so shared); merge-b.osm: the same Border Road and East Road 10.02-10.15.
 */
public class MergerTest {

    @TempDir
    Path tmp;

    /**
     * Runs the pipeline with prefix, workDir and fatal-only logging placed before the given args.
     * The returned work directory path is what a later merge run takes as an input argument.
     */
    private String run(String prefix, String... args) throws Exception {
        String[] all = new String[args.length + 3];
        all[0] = "prefix=" + prefix;
        all[1] = "workDir=" + tmp.resolve(prefix);
        all[2] = "log.level=fatal";
        System.arraycopy(args, 0, all, 3, args.length);
        Config config = new Config(all);
        Main.run(config);
        config.close();
        return tmp.resolve(prefix).toString();
    }

    @Test
    public void mergedRegionsRouteAcrossTheSharedRoadOnce() throws Exception {
        String a = run("a", "cmd=tj", "src/test/resources/merge-a.osm");
        String b = run("b", "cmd=tj", "src/test/resources/merge-b.osm");
        run("ab", "cmd=msg", a, b);
        Graph g = new Graph(tmp.resolve("ab/ab_2po.gph").toFile());
        // Counts the edges named Border Road over all edge indices.
        int border = 0;
        for (int i = 0; i < g.getEdgeIds().length; i++) {
            if ("Border Road".equals(g.lookupName(i).toString())) border++;
        }
        assertEquals(2, border); // one segment, both directions
        // West Road's start to East Road's end: three edges, with Border Road in the middle.
        int[] path = new MlgRouter().findPath(g, g.findClosestVertexId(50.5f, 9.85f),
                g.findClosestVertexId(50.5f, 10.15f), Float.MAX_VALUE, new Properties());
        assertEquals(3, path.length);
        assertEquals("Border Road", g.lookupName(path[1]).toString());
        g.close();
    }

    @Test
    public void fewerThanTwoOrUnequalTileSizesWriteNothing() throws Exception {
        String a = run("a", "cmd=tj", "src/test/resources/merge-a.osm");
        String c = run("c", "cmd=tj", "tileSize=2x2", "src/test/resources/merge-b.osm");
        run("one", "cmd=m", a);
        run("ac", "cmd=m", a, c);
        // list() returns null for a missing directory, so these asserts also show that both merge
        // runs created their work directories and left them empty.
        assertEquals(0, new File(tmp.toFile(), "one").list().length);
        assertEquals(0, new File(tmp.toFile(), "ac").list().length);
    }
}
