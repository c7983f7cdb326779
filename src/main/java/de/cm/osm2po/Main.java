/*
 * Command-line entry point. It builds a Config from the arguments, then runs each letter of the
 * command string as one step, from left to right. For example, cmd=tjsg tiles the OSM source, then
 * runs the Joiner, the Segmenter and the GraphBuilder. Any Throwable is logged as fatal, then the
 * config is closed and the process exits with code 1. On success the config is closed and main
 * returns normally.
 */
package de.cm.osm2po;

import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.converter.Joiner;
import de.cm.osm2po.converter.Merger;
import de.cm.osm2po.converter.OsmParser;
import de.cm.osm2po.converter.Processor;
import de.cm.osm2po.converter.Segmenter;
import de.cm.osm2po.converter.Tiler;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.routing.BatchRouter;
import de.cm.osm2po.service.Osm2poService;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.TreeMap;

public class Main {

	public static void main(String[] args) {
		Config config = new Config(args);
		Log log = config.getLog();
		try {
			run(config);
		} catch (Throwable t) {
			log.fatal(t);
			config.close();
			System.exit(1);
		}
		config.close();
	}

	public static void run(Config config) throws Exception {
		String cmd = config.getCommand();
		if (cmd == null || cmd.isEmpty()) {
			throw new IllegalArgumentException("No command given (cmd=...)");
		}
		// The work directory must exist before any step runs. mkdirs is tried only when the path
		// is not already a directory.
		if (!config.getWorkDir().isDirectory() && !config.getWorkDir().mkdirs()) {
			throw new IllegalStateException("Cannot create " + config.getWorkDir());
		}
		// Letters are not deduplicated, so a repeated letter runs its step again. An unknown
		// letter throws only when it is reached, after the earlier steps have already run.
		for (char c : cmd.toCharArray()) {
			switch (c) {
			case 't': tile(config); break;
			case 'j': process(new Joiner(), config); break;
			case 'm': process(new Merger(), config); break;
			case 's': process(new Segmenter(), config); break;
			case 'g': process(new GraphBuilder(), config); break;
			case 'b': process(new BatchRouter(), config); break;
			case 'p':
				// Copying into a TreeMap runs the post processors in ascending key order. Each one
				// is a fresh instance from its no-arg constructor and receives its key as the
				// index.
				for (var e : new TreeMap<>(config.getPostProcessorClassMap()).entrySet()) {
					e.getValue().getDeclaredConstructor().newInstance().run(config, e.getKey());
				}
				break;
			case 'r': new Osm2poService().startService(config); break;
			default: throw new IllegalArgumentException("Unknown command '" + c + "'");
			}
		}
	}

	private static void tile(Config config) throws Exception {
		String name;
		InputStream in;
		// A remote file takes precedence over local files, and of the local files only the first
		// is read. The chosen name is what getOsmParserClass uses to pick the parser.
		if (config.getRemoteFile() != null) {
			name = config.getRemoteFile();
			in = new URL(name).openStream();
		} else if (!config.getFiles().isEmpty()) {
			name = config.getFiles().get(0).getName();
			in = new FileInputStream(config.getFiles().get(0));
		} else {
			throw new IllegalArgumentException("No osm file given");
		}
		OsmParser parser = config.getOsmParserClass(name).getDeclaredConstructor().newInstance();
		Tiler tiler = new Tiler(config);
		// The input stream is closed even when parsing throws, but the tiler is closed only after
		// a successful parse.
		try {
			parser.parse(in, tiler);
		} finally {
			in.close();
		}
		tiler.close();
	}

	/**
	 * Runs one Processor through init, run and close in that order. close is skipped if init or
	 * run throws.
	 */
	private static void process(Processor processor, Config config) {
		processor.init(config);
		processor.run();
		processor.close();
	}
}
