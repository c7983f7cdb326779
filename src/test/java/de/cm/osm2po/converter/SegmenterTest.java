/*
 * Runs tiling, joining and segmenting (cmd=tjs) on a small network and reads back the vertex and
 * segment files the segmenter writes. The plain conversion is made once for the whole class, and
 * conversions with extra settings each get their own directory. The helpers also fail a test when
 * a vertex or a way is written twice. The tests cover a node shared by two ways, a restriction's
 * via node, a way across a tile border, an orphaned way and quad-tile ordering.
 */
package de.cm.osm2po.converter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cm.osm2po.Config;
import de.cm.osm2po.Main;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.Restriction;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.model.Vertex;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.model.WaySegment;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.Var;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SegmenterTest {

	@TempDir
	static Path tmp;

	private static File plain;

	@BeforeAll
	static void convertPlain() throws Exception {
		plain = convert("plain");
	}

	/**
	 * Settings are appended after the input file, and each name gets its own directory, so the
	 * plain output stays untouched by later conversions.
	 */
	private static File convert(String name, String... settings) throws Exception {
		File dir = tmp.resolve(name).toFile();
		List<String> args = new ArrayList<>(List.of("cmd=tjs", "prefix=" + name, "workDir=" + dir,
				"src/test/resources/segment-net.osm"));
		args.addAll(List.of(settings));
		Config config = new Config(args.toArray(new String[0]));
		Main.run(config);
		config.close();
		return dir;
	}

	/**
	 * Reads a whole file of one record type: the leading type byte is skipped, then records are
	 * read back to back until end of file. A file holding only the type byte gives an empty list.
	 */
	private static <T extends Var> List<T> read(File file, Supplier<T> factory) {
		List<T> list = new ArrayList<>();
		InStream in = new InStreamDisk(file);
		in.readByte(); // VarType
		while (!in.isEof()) {
			T t = factory.get();
			t.readFromStream(in);
			list.add(t);
		}
		in.close();
		return list;
	}

	/** osmId to Vertex, each node at most once */
	private static Map<Long, Vertex> vertices(File dir) {
		Map<Long, Vertex> map = new HashMap<>();
		for (Vertex v : read(new File(dir, Segmenter.VERTICES_FILENAME), Vertex::new)) {
			assertNull(map.put(v.getOsmId(), v), "vertex twice: " + v);
		}
		return map;
	}

	/** wayId to SegmentedWay, each way at most once */
	private static Map<Long, SegmentedWay> ways(File dir) {
		Map<Long, SegmentedWay> map = new HashMap<>();
		for (SegmentedWay w : read(new File(dir, Segmenter.SEGMENTS_FILENAME), SegmentedWay::new)) {
			assertNull(map.put(w.getId(), w), "way segmented twice: " + w.getId());
		}
		return map;
	}

	/**
	 * Segment ids in order, so segment lists can be compared by value with assertArrayEquals.
	 */
	private static int[] ids(WaySegment[] segments) {
		int[] ids = new int[segments.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = segments[i].getId();
		}
		return ids;
	}

	@Test
	public void sharedNodeBecomesOneVertexAndSplitsBothWays() {
		Map<Long, Vertex> vertices = vertices(plain);
		Map<Long, SegmentedWay> ways = ways(plain);
		Vertex v2 = vertices.get(2L);
		// positions at 1e-7 degree, west of Greenwich
		assertEquals(52.5000001, LatLon.getLat(v2.getCoord()));
		assertEquals(-0.4100001, LatLon.getLon(v2.getCoord()));
		// Ways 100 and 101 are each split in two at node 2: the first segment ends and the second
		// starts at its vertex, and the first segment's second coordinate is that vertex's
		// position.
		for (long wayId : new long[] {100, 101}) {
			WaySegment[] segments = ways.get(wayId).getSegments();
			assertEquals(2, segments.length);
			assertEquals(v2.getId(), segments[0].getTargetId());
			assertEquals(v2.getId(), segments[1].getSourceId());
			assertEquals(v2.getCoord(), segments[0].getCoords().getCoord(1));
		}
	}

	@Test
	public void viaNodeCarriesRestrictionWithFromAndToSegments() {
		Vertex v2 = vertices(plain).get(2L);
		Map<Long, SegmentedWay> ways = ways(plain);
		assertEquals(1, v2.getRestrictions().length);
		Restriction r = v2.getRestrictions()[0];
		assertEquals(900, r.getId());
		assertEquals(-127, r.getClazz()); // no_left_turn
		int from = r.getFrom();
		int to = r.getTo();
		// from is one of way 100's two segments and to is one of way 101's; which of the two is
		// left open.
		assertTrue(from == ids(ways.get(100L).getSegments())[0] || from == ids(ways.get(100L).getSegments())[1]);
		assertTrue(to == ids(ways.get(101L).getSegments())[0] || to == ids(ways.get(101L).getSegments())[1]);
	}

	@Test
	public void wayAcrossTileBorderIsSharedAndSegmentedOnce() {
		// Way 102 crosses the tile border, so it goes to the shared way file; ways() would fail
		// had it been segmented once in each tile.
		List<Way> shared = read(new File(plain, Joiner.WAY_FILENAME_SHARED), Way::new);
		assertEquals(1, shared.size());
		assertEquals(102L, shared.get(0).getId());
		assertEquals(2, shared.get(0).getNodes().length);
		WaySegment[] segments = ways(plain).get(102L).getSegments(); // once, see ways()
		assertEquals(1, segments.length);
		assertEquals(53.02, segments[0].getCoords().getLatLons()[1].getLat());
	}

	@Test
	public void orphanedWayIsRescuedOnlyWhenAsked() throws Exception {
		// Way 103 is left out by default and only written when rescueOrphanedWays is set, then as
		// one segment from node 8's vertex to node 9's.
		assertFalse(ways(plain).containsKey(103L));
		File dir = convert("rescue", "rescueOrphanedWays=true");
		Map<Long, Vertex> vertices = vertices(dir);
		WaySegment[] segments = ways(dir).get(103L).getSegments();
		assertEquals(1, segments.length);
		assertEquals(vertices.get(8L).getId(), segments[0].getSourceId());
		assertEquals(vertices.get(9L).getId(), segments[0].getTargetId());
		assertEquals(54.5, LatLon.getLat(vertices.get(9L).getCoord()));
	}

	@Test
	public void quadTileOrderKeepsIdsAndSegmentEnds() throws Exception {
		// With useQuadTileOrder, vertex ids are renumbered but still run from 1 to n, each once.
		// Segment ids stay as in the plain run, and each segment end, compared by position rather
		// than by id, stays at the same place.
		File dir = convert("quad", "useQuadTileOrder=true");
		Map<Long, Vertex> before = vertices(plain);
		Map<Long, Vertex> after = vertices(dir);
		assertEquals(before.keySet(), after.keySet());
		int n = after.size();
		// Index 0 stays unused since ids start at 1; an id above n would throw out of the array.
		boolean[] seen = new boolean[n + 1];
		Map<Integer, Long> coordsBefore = new HashMap<>();
		Map<Integer, Long> coordsAfter = new HashMap<>();
		for (Vertex v : after.values()) {
			assertFalse(seen[v.getId()]); // ids 1..n, each once
			seen[v.getId()] = true;
			coordsAfter.put(v.getId(), v.getCoord());
		}
		for (Vertex v : before.values()) {
			coordsBefore.put(v.getId(), v.getCoord());
		}
		Map<Long, SegmentedWay> waysBefore = ways(plain);
		for (SegmentedWay way : ways(dir).values()) {
			WaySegment[] segs = way.getSegments();
			WaySegment[] segsBefore = waysBefore.get(way.getId()).getSegments();
			assertArrayEquals(ids(segsBefore), ids(segs));
			for (int i = 0; i < segs.length; i++) {
				assertEquals(coordsBefore.get(segsBefore[i].getSourceId()), coordsAfter.get(segs[i].getSourceId()));
				assertEquals(coordsBefore.get(segsBefore[i].getTargetId()), coordsAfter.get(segs[i].getTargetId()));
			}
		}
	}
}
