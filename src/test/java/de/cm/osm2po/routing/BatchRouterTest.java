/*
 * Converts main-square.osm with cmd=tjsg and then runs batch routing, cmd=b, on a CSV of id,
 * source, target and an optional diffId. A diffId names a binary cost override file in the
 * prefix's _2po_diff folder. A missing batch file or override file must give a RuntimeException
 * whose message holds the absolute path expected, and the printed GeoJSON routes must follow the
 * overrides. Main.run is used where an exception is expected, and Main.main where stdout is
 * captured.
 */
package de.cm.osm2po.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cm.osm2po.Config;
import de.cm.osm2po.Main;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class BatchRouterTest {

	// square: vertices 1 and 2 end Top Street (segment 1), the way round is 3, 2, 4
	@Test
	public void routesBatchWithCostOverrides(@TempDir Path tmp) throws Exception {
		File dir = tmp.toFile();
		String wd = "workDir=" + dir;
		Main.main(new String[] {"cmd=tjsg", "prefix=sq", wd, "src/test/resources/main-square.osm"});

		// no batch file: the default path is named
		Exception e = assertThrows(RuntimeException.class,
				() -> Main.run(new Config(new String[] {"cmd=b", "prefix=sq", wd})));
		assertTrue(e.getMessage().contains(new File(dir, "sq_2po_bat.csv").getAbsolutePath()), e.getMessage());

		// override file of diffId 7: segment 1 forward dear, reverse NULL
		File diffDir = new File(dir, "sq_2po_diff");
		diffDir.mkdirs();
		// PostgreSQL binary COPY layout, 47 bytes: 11 signature bytes plus two ints for flags and
		// header extension (19), one tuple with a 3-field count (2), segment id 1 with its length
		// (8), cost 1.0 with its length (12) and a NULL as length -1 (4), then the -1 trailer (2).
		ByteBuffer bb = ByteBuffer.allocate(47);
		bb.put("PGCOPY\n\377\r\n\0".getBytes("ISO-8859-1")).putInt(0).putInt(0);
		bb.putShort((short) 3).putInt(4).putInt(1).putInt(8).putDouble(1.0).putInt(-1);
		bb.putShort((short) -1);
		Files.write(new File(diffDir, "sq_0007.gpd").toPath(), bb.array());
		Files.writeString(new File(dir, "sq_2po_bat.csv").toPath(),
				"# id, source, target, diffId\n1, 1, 2\n2, 1, 2, 7\n3, 1, 2, 0\n");

		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			Main.main(new String[] {"cmd=b", "prefix=sq", wd});
		} finally {
			System.setOut(out);
		}
		List<List<Integer>> routes = new ArrayList<>();
		// The output is cut at each "# [" marker; only parts holding a FeatureCollection count,
		// and their "id" numbers are collected in order.
		for (String part : buf.toString("UTF-8").split("# \\[")) {
			if (!part.contains("FeatureCollection")) continue;
			List<Integer> ids = new ArrayList<>();
			Matcher m = Pattern.compile("\"id\":(\\d+)").matcher(part);
			while (m.find()) ids.add(Integer.valueOf(m.group(1)));
			routes.add(ids);
		}
		// Only route 2 leaves segment 1 and goes round by 3, 2, 4.
		assertEquals(List.of(List.of(1), List.of(3, 2, 4), List.of(1)), routes);

		// a batch file given as argument whose override file is missing: its path is named
		File csv = new File(dir, "missing.csv");
		Files.writeString(csv.toPath(), "1, 1, 2, 8\n");
		e = assertThrows(RuntimeException.class,
				() -> Main.run(new Config(new String[] {"cmd=b", "prefix=sq", wd, csv.getPath()})));
		// diffId 8 is padded to four digits by the default pattern, so sq_0008.gpd is the path the
		// message must name.
		assertTrue(e.getMessage().contains(new File(diffDir, "sq_0008.gpd").getAbsolutePath()), e.getMessage());

		// the override pattern (default <prefix>_#0000.gpd) keeps a prefix with a hyphen whole
		e = assertThrows(RuntimeException.class, () -> Main.run(new Config(new String[] {"cmd=b", "prefix=sq", wd,
				"batch.override.pattern=s-q_#0000.gpd", csv.getPath()})));
		assertTrue(e.getMessage().contains(new File(diffDir, "s-q_0008.gpd").getAbsolutePath()), e.getMessage());
	}
}
