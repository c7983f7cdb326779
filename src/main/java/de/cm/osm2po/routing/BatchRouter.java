/*
 * Runs a batch of shortest-path queries read from a CSV file against a loaded graph, printing each
 * found path to standard output as a feature collection. init resolves the graph, batch and
 * override locations from the configuration, builds the override file-name template, picks a
 * router class by index, then opens the graph and a cost overrider over it; init must precede run
 * and close. Iterating reads CSV lines one at a time, loading edge costs from a numbered override
 * file whenever a line's diff id changes and restoring original costs before switching away.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.converter.Processor;
import de.cm.osm2po.logging.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BatchRouter implements Processor, Iterable<int[]> {

	public static final String FILE_SUFFIX = "_2po_bat.csv";

	private File graphFile;
	private File batchFile;
	private Graph graph;
	private GraphCostsOverrider graphCostsOverrider;
	private Log log;
	private File overrideDir;
	private SingleTargetRouter router;
	private Properties routerParams;
	private String overrideFileName;
	private NumberFormat overrideFormat;

	@Override
	public void init(Config conf) {
		this.log = conf.getLog();
		this.routerParams = conf.getProps();
		initFilesAndDirs(conf);
		initOverrideFileNameTemplate(conf);
		initRouter(conf);
		this.graph = new Graph(graphFile, log, Graph.SUPPORT_LATLON | Graph.SUPPORT_EDGEFLAGS | Graph.SUPPORT_SEGMENTS, false);
		this.graphCostsOverrider = new GraphCostsOverrider(graph, true, log);
	}

	@Override
	public Iterator<int[]> iterator() {
		return new BatchRouterIterator();
	}

	@Override
	public void run() {
		int i = 0;
		// Null paths are skipped and not counted, so the printed numbers run only over found
		// routes.
		for (int[] path : this) {
			if (null != path) {
				// The counter reuses the override number format, so with zeros "0000" the seventh
				// path prints as "# [0007]".
				System.out.print("# [" + overrideFormat.format(++i) + "]");
				try {
					System.out.println();
					RoutingResultWriter.writePathAsFeatureCollection(System.out, graph, path);
				} catch (Exception e) {
					System.out.println(" ERROR : " + e.getMessage());
				}
			}
		}
	}

	private void initRouter(Config conf) {
		int clazzNo = 0;
		try {
			// A non-numeric id, an index outside the configured router classes or a failed
			// instantiation all end up as this same error; if parsing fails the message shows 0.
			clazzNo = Integer.valueOf(conf.getProperty("batch.router.id", "0"));
			router = conf.getRouterClasses().get(clazzNo).newInstance();
			router.setLog(conf.getLog());
			log.debug("Using " + router.getClass().getName());
		} catch (Exception e) {
			throw new RuntimeException("Unknown Router Id " + clazzNo);
		}
	}

	private void initOverrideFileNameTemplate(Config conf) {
		overrideFileName = conf.getProperty("batch.override.pattern", conf.getPrefix() + "_#0000.gpd");
		log.debug("OverrideFileNamePattern is " + overrideFileName);

		// For "abc_#0000.gpd" the groups are "abc_", "0000" and ".gpd". The template becomes
		// "abc_#.gpd" and the format becomes "#0000", so diff id 12 yields "abc_0012.gpd".
		Pattern p = Pattern.compile("([^#]*)\\#*(0*)(.*)");
		Matcher m = p.matcher(overrideFileName);
		if (!m.matches())
			throw new RuntimeException("Wrong template format : " + overrideFileName);

		String pre = m.group(1);
		String zeros = m.group(2);
		String suffix = m.group(3);

		overrideFileName = pre + "#" + suffix;
		overrideFormat = new DecimalFormat("#" + zeros);
	}

	private void initFilesAndDirs(Config conf) {
		for (File candidate : conf.getFiles()) {
			// The first .gph file that passes the graph check wins, while the first .csv file is
			// taken without any content check.
			if (null == graphFile && candidate.getName().toLowerCase().endsWith(".gph"))
				if (Graph.isGraphFile(candidate))
					graphFile = candidate;
			if (null == batchFile && candidate.getName().toLowerCase().endsWith(".csv"))
				batchFile = candidate;
		}

		if (null == graphFile) {
			File f = GraphBuilder.GRAPH_FILE(conf);
			if (!f.exists())
				throw new RuntimeException("No Graph File set. Expected default is\n" + f.getAbsolutePath());
			graphFile = f;
		}

		if (null == batchFile) {
			File f = new File(conf.getWorkDir(), conf.getPrefix() + FILE_SUFFIX);
			if (!f.exists())
				throw new RuntimeException("No Batch File set. Expected default is\n" + f.getAbsolutePath());
			batchFile = f;
		}

		// By default the override directory sits beside the batch file. It is created if missing,
		// and the check after mkdirs catches a failed creation.
		this.overrideDir = new File(conf.getProperty("batch.override.dir", batchFile.getAbsoluteFile().getParent() + "/" + conf.getPrefix() + "_2po_diff"));
		this.overrideDir.mkdirs();
		if (!overrideDir.exists())
			throw new RuntimeException("Override-Directory does not exist!\n" + overrideDir.getAbsolutePath());

		log.debug("GraphFile is " + graphFile.getAbsolutePath() + "\n" + "BatchFile is " + batchFile.getAbsolutePath() + "\n" + "OverrideDir is " + overrideDir.getAbsolutePath());
	}

	@Override
	public void close() {
		// The overrider is closed before the graph it was built on.
		graphCostsOverrider.close();
		graph.close();
	}

	/**
	 * The Poor_Mans-Batch-Router
	 */
	private class BatchRouterIterator implements Iterator<int[]> {

		/**
		 * Holds the next unread data line, or null once the file is exhausted or the batch has
		 * been aborted.
		 */
		private String csvLine;
		private int lastDiffId;
		private BufferedReader reader;

		/**
		 * Skips lines starting with '#'. Once csvLine is null it does nothing, so end of file
		 * stays final.
		 */
		private void nextLine() {
			try {
				if (null != csvLine) {
					this.csvLine = reader.readLine();
					while (csvLine != null && csvLine.startsWith("#"))
						csvLine = reader.readLine();
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		public BatchRouterIterator() {
			try {
				this.lastDiffId = 0;
				this.reader = new BufferedReader(new FileReader(batchFile));
				// The non-null "#" seed lets nextLine read past the header comments to the first
				// real line.
				this.csvLine = "#";
				nextLine();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public boolean hasNext() {
			// Closes the reader as soon as no line is left, and may be called again afterwards.
			boolean hasNext = csvLine != null;
			try {
				if (!hasNext)
					reader.close();
			} catch (Exception e) {
				log.error(e);
			}
			return hasNext;
		}

		@Override
		public int[] next() {
			try {
				log.info("Processing " + csvLine);

				// Column 0 is ignored; columns 1 and 2 are the source and target vertex, and the
				// optional column 3 is a diff id where 0 means original costs.
				String[] args = csvLine.split(",");
				// Advancing before parsing keeps hasNext accurate for the following call.
				nextLine();

				int source = Integer.parseInt(args[1].trim());
				int target = Integer.parseInt(args[2].trim());
				int diffId = args.length > 3 ? Integer.parseInt(args[3].trim()) : 0;

				// For diff ids 0,3,3,5,0, file 3 is loaded once for both 3s, then costs are reset
				// before file 5 is loaded, and reset again for the final 0.
				if (diffId != this.lastDiffId) {
					if (this.lastDiffId != 0) {
						log.debug("Restoring original costs");
						graphCostsOverrider.resetToOriginalCosts();
					}
					if (diffId != 0) {
						String formattedDiffId = overrideFormat.format(diffId);
						String fileName = overrideFileName.replace("#", formattedDiffId);
						File diffFile = new File(overrideDir, fileName);
						if (!diffFile.exists())
							throw new RuntimeException("\nFile not found!\n" + diffFile.getAbsolutePath());
						log.debug("Overriding costs from\n" + diffFile.getAbsolutePath());
						graphCostsOverrider.overrideCostsFromPgBinary(diffFile);
					}
					this.lastDiffId = diffId;
				}

				// Clears the router's state from the previous query before searching again.
				router.reset();
				// The largest float is passed as the cost limit.
				return router.findPath(graph, source, target, Float.MAX_VALUE, routerParams);
			} catch (RuntimeException e) {
				csvLine = null; // ends the batch, hasNext closes the reader
				hasNext();
				throw e;
			}
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("remove() is not supported");
		}
	}
}
