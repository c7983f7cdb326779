/*
 * Builds the program's runtime configuration from command-line arguments, Java system properties
 * prefixed "osm2po.", and a config file, then turns the merged properties into typed members and
 * plugin classes. Plugin classes are loaded through a class loader over jars found in an
 * "osm2po-plugins" directory. The constructor fixes the order: defaults first, then args and
 * system properties (so a "config" key can pick the file), then the file, then args and system
 * properties again so they win over file values, then core properties, member parsing and logger
 * setup. A Throwable escaping any of these steps is logged as fatal and the JVM exits.
 */
package de.cm.osm2po;

import de.cm.osm2po.converter.DefaultGraphBuildInterceptor;
import de.cm.osm2po.converter.DefaultJoinFilter;
import de.cm.osm2po.converter.DefaultNodeTagResolver;
import de.cm.osm2po.converter.DefaultRelationTagResolver;
import de.cm.osm2po.converter.DefaultWayTagResolver;
import de.cm.osm2po.converter.GraphBuildInterceptor;
import de.cm.osm2po.converter.JoinFilter;
import de.cm.osm2po.converter.NodeTagResolver;
import de.cm.osm2po.converter.OsmParser;
import de.cm.osm2po.converter.OsmXmlParser;
import de.cm.osm2po.converter.PostProcessor;
import de.cm.osm2po.converter.RelationTagResolver;
import de.cm.osm2po.converter.Tile;
import de.cm.osm2po.converter.TileManager;
import de.cm.osm2po.converter.WayTagResolver;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.logging.Log2poConsoleWriter;
import de.cm.osm2po.logging.LogWriter;
import de.cm.osm2po.misc.Props;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Edge;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.OsmWay;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.model.Vertex;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.VarTypeDesk;
import de.cm.osm2po.routing.MlgRouter;
import de.cm.osm2po.routing.RoutingResultSegment;
import de.cm.osm2po.routing.SingleTargetRouter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Vector;

public class Config implements Iterable<String> {

	/**
	 * Guard that makes registerTypes idempotent, so the static initializer and any later explicit
	 * call register the type codes only once.
	 */
	private static boolean typesRegistered = false;

	static {
		registerTypes();
	}

	/**
	 * Maps each model class to a fixed negative byte code in VarTypeDesk and returns early once
	 * this has been done.
	 */
	public static void registerTypes() {
		if (typesRegistered) {
			return;
		}
		VarTypeDesk.registerType((byte) -1, LatLon.class);
		VarTypeDesk.registerType((byte) -11, OsmNode.class);
		VarTypeDesk.registerType((byte) -12, OsmWay.class);
		VarTypeDesk.registerType((byte) -13, OsmRelation.class);
		VarTypeDesk.registerType((byte) -21, Node.class);
		VarTypeDesk.registerType((byte) -22, Way.class);
		VarTypeDesk.registerType((byte) -31, Vertex.class);
		VarTypeDesk.registerType((byte) -32, SegmentedWay.class);
		VarTypeDesk.registerType((byte) -41, LatLons.class);
		VarTypeDesk.registerType((byte) -42, Edge.class);
		VarTypeDesk.registerType((byte) -50, RoutingResultSegment.class);
		VarTypeDesk.registerType((byte) -61, Tile.class);
		VarTypeDesk.registerType((byte) -62, TileManager.class);
		typesRegistered = true;
	}

	/**
	 * Merged property store; every override step writes here, and the member parsing and property
	 * getters read from it.
	 */
	private Props props;
	/**
	 * Created in initClassLoader and used by loadClass for every plugin class named in the
	 * properties; built without an explicit parent, so it falls back to the system class loader
	 * for classes on the normal classpath.
	 */
	private ClassLoader clazzLoader;
	private Log log;
	/**
	 * The writer attached to log; overrideLoggerFromProperties may replace it with a configured
	 * class and then sets its level.
	 */
	private LogWriter logConsoleWriter;

	/**
	 * Each of these five classes starts as its Default implementation and is replaced when the
	 * matching ".class" property names another class.
	 */
	private Class<? extends WayTagResolver> wayTagResolverClass;
	private Class<? extends NodeTagResolver> nodeTagResolverClass;
	private Class<? extends RelationTagResolver> relationTagResolverClass;
	private Class<? extends GraphBuildInterceptor> graphBuildInterceptorClass;
	private Class<? extends JoinFilter> joinFilterClass;
	/**
	 * Keyed by N from "router.N.class"; index 0 is preset to MlgRouter, so a "router.0.class"
	 * property replaces the default.
	 */
	private Map<Integer, Class<? extends SingleTargetRouter>> routerClassMap =
			new HashMap<Integer, Class<? extends SingleTargetRouter>>();

	/**
	 * Keyed by N from "postp.N.class", where N runs from 0 to 999.
	 */
	private Map<Integer, Class<? extends PostProcessor>> postProcessorClassMap =
			new HashMap<Integer, Class<? extends PostProcessor>>();

	/**
	 * Filled from arguments that name an existing file or directory; both lists are cleared on
	 * each args pass so the second pass does not add duplicates.
	 */
	private List<File> files = new ArrayList<File>();
	private List<File> dirs = new ArrayList<File>();

	/**
	 * Maps a file ending to a parser class; "osm" is preset to OsmXmlParser and
	 * "osmParser.<ending>" properties add or replace entries.
	 */
	private Map<String, Class<? extends OsmParser>> osmParserClassMap =
			new HashMap<String, Class<? extends OsmParser>>();

	private Map<Byte, String> nodeClazzMap = new HashMap<Byte, String>();

	private List<Byte> excludedWayClazzes = new ArrayList<Byte>();

	private String command; // osm2po.cmd

	private String prefix; // osm2po.prefix
	private File workDir; // osm2po.workDir
	/**
	 * Read from a "YxX" token of tileSize, so the first number is the Y size.
	 */
	private int tileSizeX, tileSizeY; // .tileSize:
	private boolean tileCompressed; // ... followed by 'c'
	private boolean preFilterDisabled; // osm2po.disablePreFilter=true
	private double tileBuffer; // .tileSize: <float value>

	private int tileThreshold; // osm2po.tileThreshold
	private String remoteFile; // osm2po.remoteFile
	/**
	 * Held in bytes, while the reservedXmx property is given in megabytes.
	 */
	private long reservedXmx; // osm2po.reservedXmx

	private int maxTilesPerLoop; // osm2po.maxTilesPerLoop

	private boolean pipeOut;
	private boolean excludeWrongWays;
	private boolean singleTileMode;

	/**
	 * Arguments are applied before the file is read so "config=path" can choose it, and again
	 * afterwards so they override the file's values; system properties follow args on both passes,
	 * so they win over args.
	 */
	public Config(String[] args) {
		try {

			// A null argument array is treated as no arguments.
			if (args == null) {
				args = new String[0];
			}

			initConsoleLogger();
			initMemberDefaults();

			initClassLoader();
			overridePropertiesFromArgs(args);
			overridePropertiesFromSystemProperties();
			readConfigFileIntoProperties();
			overridePropertiesFromArgs(args);
			overridePropertiesFromSystemProperties();
			addCoreProps();
			overrideMembersFromProperties();
			overrideLoggerFromProperties();

			checkDeprecatedProps();
		} catch (Throwable t) {
			log.fatal(t);
			log.close();
			System.exit(-1);
		}
	}

	public void close() {
		log.close();
	}

	/**
	 * Reads deprecated.properties from this class's package and logs a warning for each of its
	 * keys that is set in props. A value of three or more characters is reported as the
	 * replacement name; a shorter or empty value means the parameter is no longer used. Any
	 * exception, including a missing resource, is logged as an error and does not stop
	 * construction.
	 */
	private void checkDeprecatedProps() {
		try {
			InputStream is = getClass().getResourceAsStream("deprecated.properties");
			Properties dps = new Properties();
			dps.load(is);
			is.close();
			for (Map.Entry<Object, Object> p : dps.entrySet()) {
				String key = (String) p.getKey();
				String val = (String) p.getValue();
				if (props.getProperty(key) != null) {
					String msg;
					if (null != val && val.length() >= 3) {
						msg = "Parameter '" + key + "' replaced by '" + val + "'";
					} else {
						msg = "Parameter '" + key + "' not used anymore";
					}
					log.record(msg, 6);
				}
			}
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Closes a previous log if one exists, then starts both the log and its console writer at
	 * level 6 ("warn" in translateLogLevel) until properties set other levels.
	 */
	private void initConsoleLogger() {
		if (this.log != null) {
			this.log.close();
		}
		this.log = new Log();
		logConsoleWriter = new Log2poConsoleWriter();
		this.log.addLogWriter(logConsoleWriter);
		this.log.setLogLevel(6);
		logConsoleWriter.setLogLevel(6);
	}

	/**
	 * Defaults give a work directory equal to the prefix "osm", 1x1 tiles with a 0.1 buffer, and
	 * 32 * 1024 * 1024 = 33554432 reserved bytes.
	 */
	private void initMemberDefaults() {

		this.props = new Props();
		this.nodeTagResolverClass = DefaultNodeTagResolver.class;
		this.relationTagResolverClass = DefaultRelationTagResolver.class;
		this.wayTagResolverClass = DefaultWayTagResolver.class;
		this.graphBuildInterceptorClass = DefaultGraphBuildInterceptor.class;
		this.joinFilterClass = DefaultJoinFilter.class;

		this.osmParserClassMap.put("osm", OsmXmlParser.class);
		this.prefix = "osm";
		this.workDir = new File(prefix);
		this.tileCompressed = false;
		this.preFilterDisabled = false;
		this.tileSizeX = 1;
		this.tileSizeY = 1;
		this.tileBuffer = 0.1d;

		this.remoteFile = null;
		this.pipeOut = false;
		this.excludeWrongWays = false;
		this.reservedXmx = 32 * 1024 * 1024;
		this.singleTileMode = false;
		this.command = null;

		this.tileThreshold = 0;
		this.maxTilesPerLoop = Integer.MAX_VALUE;

		this.routerClassMap.put(0, MlgRouter.class);

		excludedWayClazzes.clear();
		nodeClazzMap.clear();
	}

	/**
	 * Passing false to Class.forName loads the class without running its static initializers until
	 * first use.
	 */
	public Class<?> loadClass(String className) throws ClassNotFoundException {
		return Class.forName(className, false, clazzLoader);
	}

	/**
	 * Only direct children of the plugins directory that are files ending in ".jar" are added;
	 * subdirectories are not searched. Without such a directory the loader gets an empty URL array
	 * and resolves only through its parent.
	 */
	private void initClassLoader() throws Throwable {

		Vector<URL> urls = new Vector<URL>();
		URL url;
		File f, pluginsDir = Utils.findFileOrDir("osm2po-plugins", false);

		if (pluginsDir != null) {
			File[] libDirFiles = pluginsDir.listFiles();
			for (int i = 0; i < libDirFiles.length; i++) {
				f = libDirFiles[i];
				if (f.isFile()) {
					if (f.getName().endsWith(".jar")) {
						log.record("Loading library " + f.getName(), 7);
						url = new URL("file:" + f.getAbsolutePath());
						urls.add(url);
					}
				}
			}
		}
		URL[] urlArr = new URL[urls.size()];
		for (int i = 0; i < urls.size(); i++) {
			urlArr[i] = urls.get(i);
		}
		clazzLoader = new URLClassLoader(urlArr);
	}

	/**
	 * The "config" key comes from an argument or from the osm2po.config system property. If it
	 * names a file that does not exist, the bundled resource is used rather than a search; for
	 * example, config=missing.cfg ends up loading the internal defaults.
	 */
	private void readConfigFileIntoProperties() throws Throwable {

		final String CONFIGFILENAME = "osm2po.config";

		File cfgFile = null;
		String otherConfig = this.props.getProperty("config");

		if (otherConfig != null) {
			cfgFile = new File(otherConfig);
			if (!cfgFile.exists()) {
				cfgFile = null;
			}
		} else {
			cfgFile = Utils.findFileOrDir(CONFIGFILENAME, true);
		}

		InputStream cfgInputStream;

		if (cfgFile != null) {
			log.record("Using Configuration from\n" + cfgFile.getAbsolutePath(), 7);
			cfgInputStream = new FileInputStream(cfgFile);
		} else {
			log.record("No external Configuration found\nUsing internal Defaults", 7);
			// Resolved relative to this class's package inside the jar.
			cfgInputStream = Config.class.getResourceAsStream(CONFIGFILENAME);
		}

		props.load(cfgInputStream);

		cfgInputStream.close();
	}

	/**
	 * Arguments starting with "http" in any case set remoteFile. An argument with "=" after its
	 * first character is split at the first "=", so "a=b=c" sets key "a" to "b=c", and "key=" with
	 * an empty value removes the key. Other arguments become files or directories if they exist,
	 * else numbered positional properties: ["x.osm" (existing), "foo", "bar"] gives files [x.osm],
	 * arg1=foo, arg2=bar.
	 */
	private void overridePropertiesFromArgs(String[] args) {
		this.files.clear();
		this.dirs.clear();
		int j = 0;
		for (int i = 0; i < args.length; i++) {
			String s = args[i];
			if (s.toLowerCase().startsWith("http")) {
				this.remoteFile = s;
			} else {
				if (s.indexOf("=") > 0) {
					String[] kv = s.split("=", 2);
					if (kv[1].isEmpty()) {
						this.props.remove(kv[0]);
					} else {
						this.props.setProperty(kv[0], kv[1]);
					}
				} else {
					File file = new File(s);
					if (file.isFile()) {
						this.files.add(file);
					} else if (file.isDirectory()) {
						this.dirs.add(file);
					} else {
						props.setProperty("arg" + (++j), s);
					}
				}
			}
		}
	}

	/**
	 * Only keys starting with "osm2po." are copied, with that prefix stripped: -Dosm2po.prefix=de
	 * sets "prefix" to "de".
	 */
	private void overridePropertiesFromSystemProperties() {
		Properties sysProps = System.getProperties();

		Iterator<Entry<Object, Object>> i = sysProps.entrySet().iterator();
		Entry<Object, Object> entry;
		String key, val;
		while (i.hasNext()) {
			entry = i.next();
			if (entry.getKey() instanceof String) {
				key = (String) entry.getKey();
				if (key != null) {
					if (key.startsWith("osm2po.")) {
						key = key.substring("osm2po.".length());
						val = (String) entry.getValue();
						this.props.setProperty(key, val);
					}
				}
			}
		}
	}

	/**
	 * Matching is trimmed and case-insensitive; null or an unknown name returns -1, which callers
	 * treat as leaving the level unchanged.
	 */
	public static int translateLogLevel(String strLogLevel) {
		if (strLogLevel != null) {
			strLogLevel = strLogLevel.trim().toLowerCase();
			if ("data".equals(strLogLevel)) {
				return 2;
			}
			if ("bugfix".equals(strLogLevel)) {
				return 3;
			}
			if ("debug".equals(strLogLevel)) {
				return 4;
			}
			if ("progress".equals(strLogLevel)) {
				return 5;
			}
			if ("warn".equals(strLogLevel)) {
				return 6;
			}
			if ("info".equals(strLogLevel)) {
				return 7;
			}
			if ("error".equals(strLogLevel)) {
				return 8;
			}
			if ("fatal".equals(strLogLevel)) {
				return 9;
			}
		}
		return -1;
	}

	/**
	 * A configured writer class replaces all existing writers; if loading or instantiating it
	 * fails, the error is logged as fatal and the previous writer stays in place.
	 */
	private void overrideLoggerFromProperties() {
		String strConsoleWriterClass = props.getProperty("log.console.writer.class");
		if (strConsoleWriterClass != null) {
			try {
				Class<? extends LogWriter> clazz = (Class<? extends LogWriter>)
						loadClass(strConsoleWriterClass);
				logConsoleWriter = clazz.newInstance();
				this.log.removeAllLogWriters();
				this.log.addLogWriter(logConsoleWriter);
			} catch (Throwable t) {
				this.log.fatal(t);
			}
		}
		if (logConsoleWriter instanceof Log2poConsoleWriter) {
			// 2po Specific
			Log2poConsoleWriter lcw = (Log2poConsoleWriter) logConsoleWriter;
			// Any value first resets the target to 0; "out" then selects 1 and "err" selects 2,
			// while other values keep 0.
			String strLogOut = props.getProperty("log.console.to");
			if (strLogOut != null) {
				strLogOut = strLogOut.trim().toLowerCase();
				lcw.setPrintTo(0);
				if ("out".equals(strLogOut)) {
					lcw.setPrintTo(1);
				}
				if ("err".equals(strLogOut)) {
					lcw.setPrintTo(2);
				}
			}
		}
		// "log.level" sets the log's own level and "log.console.level" the console writer's level,
		// each independently.
		int logLevel;
		String val;
		val = props.getProperty("log.level");
		logLevel = translateLogLevel(val);
		if (logLevel >= 0) {
			this.log.setLogLevel(logLevel);
		}
		val = props.getProperty("log.console.level");
		logLevel = translateLogLevel(val);
		if (logLevel >= 0) {
			logConsoleWriter.setLogLevel(logLevel);
		}
	}

	/**
	 * Number parsing and failed class loads for the single-class settings propagate to the
	 * constructor and end the program, while postprocessor, parser and router classes that cannot
	 * be loaded are only warned about.
	 */
	private void overrideMembersFromProperties() throws Throwable {
		String strFile = props.getProperty("file");
		// A "file" property replaces any files taken from the arguments with this single file,
		// without checking that it exists.
		if (strFile != null) {
			this.files.clear();
			files.add(new File(strFile));
		}
		// A remote URL given as an argument takes precedence over the remoteFile property.
		if (remoteFile == null) {
			remoteFile = props.getProperty("remoteFile");
		}
		String strPrefix = props.getProperty("prefix");
		if (strPrefix != null) {
			this.prefix = strPrefix.trim();
		}

		String strCommand = props.getProperty("cmd");
		if (strCommand != null) {
			this.command = strCommand.trim();
		}

		// Important: Must be called after this.prefix is determined
		String strDir = props.getProperty("workDir");
		// With prefix=de and no workDir property, the work directory becomes File("de").
		if (strDir == null) {
			strDir = this.prefix;
		}
		this.workDir = new File(strDir.trim());

		String strMaxTilesPerLoop = props.getProperty("maxTilesPerLoop");
		if (strMaxTilesPerLoop != null) {
			this.maxTilesPerLoop = Integer.parseInt(strMaxTilesPerLoop.trim());
		}

		String strReservedXmx = props.getProperty("reservedXmx");
		// For example reservedXmx=64 gives 64 * 1048576 = 67108864 bytes.
		final long MEGA = 1024 * 1024;
		if (strReservedXmx != null) {
			this.reservedXmx = Long.valueOf(strReservedXmx) * MEGA;
		}
		String strWayTagResolverClass = props.getProperty("wayTagResolver.class");
		if (strWayTagResolverClass != null) {
			// The cast is unchecked, so a class that does not implement the interface is not
			// rejected here.
			this.wayTagResolverClass = (Class<? extends WayTagResolver>)
					loadClass(strWayTagResolverClass.trim());
		}
		String strNodeTagResolverClass = props.getProperty("nodeTagResolver.class");
		if (strNodeTagResolverClass != null) {
			this.nodeTagResolverClass = (Class<? extends NodeTagResolver>)
					loadClass(strNodeTagResolverClass.trim());
		}
		String strRelationTagResolverClass = props.getProperty(
				"relationTagResolver.class");
		if (strRelationTagResolverClass != null) {
			this.relationTagResolverClass = (Class<? extends RelationTagResolver>)
					loadClass(strRelationTagResolverClass.trim());
		}
		String strGraphBuildInterceptorClass = props.getProperty(
				"graph.build.interceptor.class");
		if (strGraphBuildInterceptorClass != null) {
			this.graphBuildInterceptorClass = (Class<? extends GraphBuildInterceptor>)
					loadClass(strGraphBuildInterceptorClass.trim());
		}

		String strJoinFilterClass = props.getProperty("joinFilter.class");
		if (strJoinFilterClass != null) {
			this.joinFilterClass = (Class<? extends JoinFilter>)
					loadClass(strJoinFilterClass.trim());
		}

		// Comma-separated tokens: one with "x" and exactly two parts sets Y then X ("2x3" gives
		// tileSizeY=2, tileSizeX=3), while one with another part count such as "3x" sets
		// singleTileMode. A token without "x" is parsed as the buffer, and if it is not a number
		// but contains "c" it sets compression; "2x3,0.05,c" gives 2 by 3 tiles, buffer 0.05,
		// compressed.
		String strTileMode = props.getProperty("tileSize");
		if (strTileMode != null) {
			String[] params = strTileMode.split(",");
			for (int i = 0; i < params.length; i++) {
				params[i] = params[i].trim();
				if (params[i].indexOf("x") != -1) {
					String[] yx = params[i].split("x");
					if (yx.length == 2) {
						tileSizeY = Integer.parseInt(yx[0]);
						tileSizeX = Integer.parseInt(yx[1]);
					} else {
						singleTileMode = true;
					}
				} else {
					try {
						tileBuffer = Double.parseDouble(params[i]);
					} catch (NumberFormatException ignore) {
						if (params[i].indexOf("c") != -1) {
							tileCompressed = true;
						}
					}
				}
			}
		}
		// Only the exact lowercase string "true" disables the pre-filter.
		preFilterDisabled = "true".equals(props.getProperty("disablePreFilter", "false"));

		String strTileThreshold = props.getProperty("tileThreshold");
		if (strTileThreshold != null) {
			tileThreshold = Integer.parseInt(strTileThreshold.trim());
		}
		String key, val;
		// Indices 0 to 999 are scanned; a class that fails to load is logged as a warning and
		// skipped.
		for (int i = 0; i < 1000; i++) {
			key = "postp." + i + ".class";
			val = props.getProperty(key);
			if (val != null) {
				try {
					Class<? extends PostProcessor> clazz =
							(Class<? extends PostProcessor>) loadClass(val.trim());
					postProcessorClassMap.put(i, clazz);
				} catch (Exception e) {
					log.record(val + " not found", 6);
				}
			}
		}
		if (postProcessorClassMap.isEmpty()) {
			log.record("No postprocessors injected", 6);
		}

		this.pipeOut = "true".equals(props.get("postp.pipeOut"));
		this.excludeWrongWays = "true".equals(props.getProperty("graph.build.excludeWrongWays"));

		// Every key starting with "osmParser." adds its lower-cased suffix as an ending;
		// "osmParser.pbf" registers the ending "pbf".
		for (Entry<Object, Object> entry : props.entrySet()) {
			key = (String) entry.getKey();
			val = (String) entry.getValue();
			if (key.startsWith("osmParser.")) {
				String extension = key.substring("osmParser.".length()).trim().toLowerCase();
				try {
					Class<? extends OsmParser> clazz =
							(Class<? extends OsmParser>) loadClass(val.trim());
					osmParserClassMap.put(extension, clazz);
				} catch (Exception e) {
					log.record(val + " not found", 6);
				}
			}
		}
		// Each comma-separated integer is cast to byte, so values outside -128..127 wrap (200
		// becomes -56); a non-integer entry throws and ends construction.
		String strExcludedWayClazzes = props.getProperty("excludeWayClazzes");
		if (strExcludedWayClazzes != null) {
			String[] clazzes = strExcludedWayClazzes.split(",");
			int clazz;
			String strClazz;
			for (int i = 0; i < clazzes.length; i++) {
				strClazz = clazzes[i].trim();
				clazz = Integer.parseInt(strClazz);
				excludedWayClazzes.add((byte) clazz);
			}
		}
		// Scans every byte value, so any nodeClazz index from -128 to 127 is picked up.
		for (int i = -128; i <= 127; i++) {
			key = "nodeClazz." + i + ".name";
			val = props.getProperty(key);
			if (val != null) {
				nodeClazzMap.put((byte) i, val.trim());
			}
		}
		// Indices 0 to 1000 inclusive are scanned, and a loaded class overwrites the preset entry
		// at the same index.
		for (int i = 0; i <= 1000; i++) {
			key = "router." + i + ".class";
			val = props.getProperty(key);
			if (val != null) {
				try {
					Class<? extends SingleTargetRouter> clazz =
							(Class<? extends SingleTargetRouter>) loadClass(val.trim());
					routerClassMap.put(i, clazz);
				} catch (Exception e) {
					log.record(val + " not found", 6);
				}
			}
		}
	}

	/**
	 * Iteration is delegated to props.
	 */
	public Iterator<String> iterator() {
		return props.iterator();
	}

	public String getRawProperty(String key) {
		return props.getRawProperty(key);
	}

	public String getProperty(String key) {
		return props.getProperty(key);
	}

	public String getProperty(String key, String defaultValue) {
		return props.getProperty(key, defaultValue);
	}

	public Props getProps() {
		return this.props;
	}

	/**
	 * This and the other collection getters return the internal collections, so changes made by a
	 * caller are seen by this Config.
	 */
	public Map<Byte, String> getNodeClazzes() {
		return nodeClazzMap;
	}

	public List<Byte> getExcludedWayClazzes() {
		return excludedWayClazzes;
	}

	public Map<Integer, Class<? extends SingleTargetRouter>> getRouterClasses() {
		return routerClassMap;
	}

	public boolean isPipeOut() {
		return pipeOut;
	}

	public boolean isExcludeWrongWays() {
		return excludeWrongWays;
	}

	public List<File> getFiles() {
		return files;
	}

	public List<File> getDirs() {
		return dirs;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getCommand() {
		return command;
	}

	public File getWorkDir() {
		return workDir;
	}

	public String getRemoteFile() {
		return remoteFile;
	}

	public boolean isTileCompressed() {
		return tileCompressed;
	}

	public boolean isPreFilterDisabled() {
		return preFilterDisabled;
	}

	public int getTileSizeX() {
		return tileSizeX;
	}

	public int getTileSizeY() {
		return tileSizeY;
	}

	public int getTileThreshold() {
		return tileThreshold;
	}

	public boolean isSingleTileMode() {
		return singleTileMode;
	}

	public double getTileBuffer() {
		return tileBuffer;
	}

	public long getReservedXmx() {
		return reservedXmx;
	}

	public int getMaxTilesPerLoop() {
		return maxTilesPerLoop;
	}

	public Class<? extends WayTagResolver> getWayTagResolverClass() {
		return wayTagResolverClass;
	}

	public Class<? extends NodeTagResolver> getNodeTagResolverClass() {
		return nodeTagResolverClass;
	}

	public Class<? extends RelationTagResolver> getRelationTagResolverClass() {
		return relationTagResolverClass;
	}

	public Class<? extends GraphBuildInterceptor> getGraphBuildInterceptorClass() {
		return graphBuildInterceptorClass;
	}

	public Class<? extends JoinFilter> getJoinFilterClass() {
		return joinFilterClass;
	}

	public Map<Integer, Class<? extends PostProcessor>> getPostProcessorClassMap() {
		return postProcessorClassMap;
	}

	/**
	 * Returns the class for the first registered ending that the uri ends with, or OsmXmlParser
	 * when none matches; "planet.osm" selects the "osm" entry, which stays OsmXmlParser unless
	 * osmParser.osm replaced it.
	 */
	public Class<? extends OsmParser> getOsmParserClass(String uri) {
		Class<? extends OsmParser> osmParserClass = OsmXmlParser.class;
		for (Entry<String, Class<? extends OsmParser>> entry : osmParserClassMap.entrySet()) {
			String key = entry.getKey();
			if (uri.endsWith(key)) {
				return entry.getValue();
			}
		}
		return osmParserClass;
	}

	public Log getLog() {
		return this.log;
	}

	/**
	 * Runs after all property overrides, so these core.* values replace any user-supplied keys of
	 * the same names; the time uses hyphens, so 14:05 is stored as "14-05".
	 */
	private void addCoreProps() {
		Date now = new Date();
		DateFormat fd = new SimpleDateFormat("yyyy-MM-dd");
		DateFormat ft = new SimpleDateFormat("HH-mm");
		props.setProperty("core.timestamp", "" + System.currentTimeMillis());
		props.setProperty("core.date", fd.format(now));
		props.setProperty("core.time", ft.format(now));
		props.setProperty("core.version", Version.getVersion());
		props.setProperty("core.domain", Utils.getJarDir().getAbsolutePath());
	}
}
