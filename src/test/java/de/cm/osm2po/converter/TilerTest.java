/*
 * Runs only the tiling step on a map whose nodes straddle latitude 53 and inspects the tiles it
 * writes: which nodes each tile holds, which ways and relations are kept, and which node
 * attributes survive. The tileSize settings compared are one-degree tiles with a 0.1 degree
 * buffer, a single tile, and compressed mode.
 */
package de.cm.osm2po.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cm.osm2po.Config;
import de.cm.osm2po.Main;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.Node;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TilerTest {

    @TempDir
    Path tmp;

    /**
     * After tiling, each tile's node file is loaded into the tile so the tests can query it;
     * loading must report success.
     */
    private TileManager tile(String tileSize) throws Exception {
        Main.run(new Config(new String[] {"cmd=t", "prefix=tt", "workDir=" + tmp, "tileSize=" + tileSize,
                "src/test/resources/tiling-border.osm"}));
        TileManager tm = TileManager.createFromFile(new File(tmp.toFile(), TileManager.FILENAME));
        for (int i = 0; i < tm.getNumberOfTiles(); i++) {
            Tile tile = tm.getTile(i);
            assertTrue(tile.cacheOsmNodes(new File(tmp.toFile(), TileManager.TILED_NODES_FILENAME(tile.getId())), new Log()));
        }
        return tm;
    }

    /** "142_193:1245 143_193:234": the tiles and the ids of the nodes they hold */
    private static String nodesPerTile(TileManager tm) {
        String s = "";
        for (int i = 0; i < tm.getNumberOfTiles(); i++) {
            Tile tile = tm.getTile(i);
            s += (i > 0 ? " " : "") + Tile.getTileName(tile.getId()) + ":";
            // Ids 1 to 5 are probed in order, so each tile's ids appear sorted and run together.
            for (long id = 1; id <= 5; id++) {
                s += tile.containsNode(id) ? id : "";
            }
        }
        return s;
    }

    @Test
    public void nodesInBufferGoToBothTiles() throws Exception {
        // One-degree tiles with a 0.1 degree buffer, which puts the border between the two tiles
        // at latitude 53.
        TileManager tm = tile("1x1,0.1");
        // nodes 2 (52.95) and 4 (53.02) lie within 0.1 degree of the border at 53
        assertEquals("142_193:1245 143_193:234", nodesPerTile(tm));
        // the building is no way, only the complete restriction is kept
        assertEquals(1, tm.getNumberOfWays());
        assertEquals(1, tm.getNumberOfRelations());

        Tile south = tm.getTile(0);
        Node fuel = south.lookupNode(1);
        assertEquals("Tanke", fuel.getName().toString());
        assertEquals(1, fuel.getClazz()); // ntr.clazz.amenity.fuel
        assertTrue(south.lookupNode(2).isBarrier()); // gate blocks
        assertTrue(!south.lookupNode(4).isBarrier()); // entrance does not
        assertTrue(south.lookupNode(5).isLatLonOnly());
        assertTrue(tm.getTile(1).lookupNode(3).isLevelCrossing());
        // each lookup gives a node of its own
        south.lookupNode(1).setClazz((byte) 0);
        assertEquals(1, south.lookupNode(1).getClazz());
    }

    @Test
    public void singleTileHoldsAllNodes() throws Exception {
        TileManager tm = tile("x");
        // With tile size x, one tile named 000_000 holds all five nodes.
        assertTrue(tm.isSingleTileMode());
        assertEquals("000_000:12345", nodesPerTile(tm));
    }

    @Test
    public void compressedKeepsOnlyReferencedNodes() throws Exception {
        // Compared with the buffered run, only node 5 drops out; node 4, north of 53, is still
        // held by the south tile.
        assertEquals("142_193:124 143_193:234", nodesPerTile(tile("1x1,c")));
    }
}
