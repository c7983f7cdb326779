/*
 * Runs the whole conversion end to end on a small square map: Main.main with cmd=tjsg and prefix
 * sq writes sq_2po.gph into a temporary work directory, and the test opens that file as a Graph to
 * count its vertices and edges.
 */
package de.cm.osm2po;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cm.osm2po.routing.Graph;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MainTest {

	@Test
	public void convertsOsmFileIntoGraph(@TempDir Path tmp) {
		File dir = tmp.resolve("sq").toFile();
		Main.main(new String[] {"cmd=tjsg", "prefix=sq", "workDir=" + dir,
				"src/test/resources/main-square.osm"});
		// The graph file is named after the prefix followed by _2po.gph, inside workDir.
		File gph = new File(dir, "sq_2po.gph");
		assertTrue(gph.isFile());
		Graph graph = new Graph(gph);
		// the four corners are vertices, each street a segment of two edges
		assertEquals(4, graph.getEdgeEntries().length - 1);
		assertEquals(8, graph.getEdgeIds().length - 2);
		graph.close();
	}
}
