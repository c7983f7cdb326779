/*
 * Runs a small HTTP server that loads one routing graph at startup and answers plain-text queries
 * chosen by a "cmd" parameter. It also serves static web files and publishes the same object as a
 * SOAP endpoint whose one published operation is findRoute. startService must run first, because
 * it fills the fields every request reads: the graph, the router class map, the MIME map and the
 * thread pool. handle parses the query string, dispatches on cmd, buffers the output and sends it
 * with status 200, turning any Throwable into a "#Error:" text body. stopService stops the server
 * and shuts the pool down.
 */
package de.cm.osm2po.service;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.cm.osm2po.Config;
import de.cm.osm2po.Version;
import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.errors.LangEnum;
import de.cm.osm2po.errors.Osm2poError;
import de.cm.osm2po.errors.Osm2poErrorEnum;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayEdge;
import de.cm.osm2po.routing.OverlayGraph;
import de.cm.osm2po.routing.OverlayNode;
import de.cm.osm2po.routing.RoutingResult;
import de.cm.osm2po.routing.RoutingResultSegment;
import de.cm.osm2po.routing.RoutingResultWriter;
import de.cm.osm2po.routing.SingleTargetOverlayRouter;
import de.cm.osm2po.routing.SingleTargetRouter;
import de.cm.osm2po.tsp.TspDefaultMatrix;
import de.cm.osm2po.tsp.TspDefaultSolver;
import de.cm.osm2po.tsp.TspSolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.ws.Endpoint;

/**
 * A little Web-Server for Routing, etc.
 */
@WebService(name = "Osm2poSoap", serviceName = "Osm2poSoapService")
@SOAPBinding(style = SOAPBinding.Style.RPC)
public class Osm2poService implements HttpHandler {

    /**
     * Created, bound and started in startService; set to null by stopService.
     */
    private HttpServer server;
    private Config config;
    /**
     * Loaded once in startService and shared by all request threads; each routing request wraps it
     * in its own OverlayGraph to insert its source and target nodes.
     */
    private Graph graph;
    private Log log;
    /**
     * Set to "/" plus the simple class name, "/Osm2poService"; the SOAP endpoint sits under it at
     * "/ws", and resource paths are resolved relative to it.
     */
    private String contextPath;
    /**
     * May be null, which httpResourceResponse checks for; in that case only the bundled
     * osm2po.html page is served.
     */
    private File webDir;

    /**
     * Read from service.threads, default 5; the pool gets one more thread than this, and routing
     * commands compare the pool's active count against this value.
     */
    private int nRoutingThreads;
    private ThreadPoolExecutor executer;

    /**
     * Node class code to name; listed in the "gi" response as poiClazzes.
     */
    private Map<Byte, String> nodeClazzes;
    /**
     * Keyed by the routerClassId request parameter; "gi" lists the same entries for clients.
     */
    private Map<Integer, Class<? extends SingleTargetRouter>> routerClasses;
    /**
     * Keys are config keys with the "service.mime" prefix removed, so "service.mime.js" becomes
     * ".js" and is matched as a suffix of the requested file path.
     */
    private Map<String, String> mimeTypeMap;

    /**
     * Reduces the first Accept-language entry to a bare lowercase language code, for example
     * "de-DE,de;q=0.9,en;q=0.8" gives "de-DE" and then "de", and "en;q=0.8" gives "en". Returns ""
     * when the header is absent, and logs a warning if parsing throws.
     */
    @WebMethod(exclude = true)
    private String resolveLanguage(HttpExchange hx) {
        String lang = "";
        try {
            List<String> localeList = hx.getRequestHeaders().get("Accept-language");
            if (localeList != null && localeList.size() > 0) {
                lang = localeList.get(0).split(",")[0];
                int q = lang.indexOf(";q=");
                if (q >= 0) {
                    lang = lang.substring(0, q);
                }
                lang = lang.split("-")[0];
            }
        } catch (Exception e) {
            log.warn("Browser did not send Accept-language-Header");
        }
        return lang.toLowerCase().trim();
    }

    @WebMethod(exclude = true)
    public void startService(Config config) {

        // Any failure is logged as fatal together with a usage hint and the method returns
        // normally, so a failed start leaves the server unstarted instead of throwing.
        try {

            this.config = config;
            this.log = config.getLog();

            // bit flags telling the graph which optional data to load
            int graphSupports = Graph.SUPPORT_LATLON;
            if (Boolean.valueOf(config.getProperty("graph.support.segments", "false"))) {
                graphSupports |= Graph.SUPPORT_SEGMENTS;
            }
            if (Boolean.valueOf(config.getProperty("graph.support.edgeflags", "false"))) {
                graphSupports |= Graph.SUPPORT_EDGEFLAGS;
            }
            if (Boolean.valueOf(config.getProperty("graph.support.reverse", "false"))) {
                graphSupports |= Graph.SUPPORT_REVERSE;
            }
            // Flags are ORed together, so "raster" enables both raster kinds and the ".e" and ".v"
            // keys each add one; setting several keys only accumulates flags.
            if (Boolean.valueOf(config.getProperty("graph.support.raster", "false"))) {
                graphSupports |= Graph.SUPPORT_RASTER_EDGE | Graph.SUPPORT_RASTER_VERTEX;
            }
            if (Boolean.valueOf(config.getProperty("graph.support.raster.e", "false"))) {
                graphSupports |= Graph.SUPPORT_RASTER_EDGE;
            }
            if (Boolean.valueOf(config.getProperty("graph.support.raster.v", "false"))) {
                graphSupports |= Graph.SUPPORT_RASTER_VERTEX;
            }
            if (Boolean.valueOf(config.getProperty("graph.support.barriers", "false"))) {
                graphSupports |= Graph.SUPPORT_BARRIERS;
            }
            if (Boolean.valueOf(config.getProperty("graph.support.extensions", "false"))) {
                graphSupports |= Graph.SUPPORT_EXTENSIONS;
            }

            // Parses a comma list such as "3, 7" into {3, 7}; each entry is trimmed, and a value
            // outside -128..127 or a non-number throws and aborts startup.
            byte[] excludedExtensionClazzes = new byte[0];
            String strExcludedExtensionClazzes = config.getProperty("graph.exclude.extensions");
            if (strExcludedExtensionClazzes != null) {
                String strX[] = strExcludedExtensionClazzes.split(",");
                excludedExtensionClazzes = new byte[strX.length];
                for (int i = 0; i < strX.length; i++) {
                    excludedExtensionClazzes[i] = Byte.valueOf(strX[i].trim());
                }
            }

            nRoutingThreads = Integer.valueOf(config.getProperty("service.threads", "5"));

            nodeClazzes = config.getNodeClazzes();
            routerClasses = config.getRouterClasses();

            // Starts from the default graph file and replaces it with the first configured file
            // that ends in ".gph" and that Graph.isGraphFile accepts.
            File graphFile = GraphBuilder.GRAPH_FILE(config);
            for (File file : config.getFiles()) {
                if (file.getName().endsWith(".gph")) {
                    if (Graph.isGraphFile(file)) {
                        graphFile = file;
                        break;
                    }
                }
            }
            graph = new Graph(graphFile, log, graphSupports, false, excludedExtensionClazzes);

            // Binds to localhost:8888 unless service.domain or service.port say otherwise; a
            // non-numeric port aborts startup.
            String strDomain = config.getProperty("service.domain", "localhost");
            String strPort = config.getProperty("service.port", "8888");
            int intPort = Integer.parseInt(strPort);

            mimeTypeMap = new HashMap<String, String>();
            String mimeKeyPrefix = "service.mime";
            int mimeKeyPrefixLen = mimeKeyPrefix.length();
            // Copies every "service.mime*" config entry into the MIME map. HashMap order is
            // unspecified, so if two suffixes both match a path, which one wins is not fixed.
            for (String key : config) {
                if (key.startsWith(mimeKeyPrefix)) {
                    String val = config.getProperty(key);
                    key = key.substring(mimeKeyPrefixLen);
                    mimeTypeMap.put(key, val);
                }
            }

            log.progress("Starting Services");
            String servName = this.getClass().getSimpleName();

            contextPath = "/" + servName;
            webDir = Utils.findFileOrDir("osm2po-web", false);
            // Created unbound and bound next with backlog 0, which HttpServer treats as the system
            // default.
            server = HttpServer.create();
            server.bind(new InetSocketAddress(strDomain, intPort), 0);
            // Fixed pool whose core and maximum size are both nRoutingThreads + 1, with an
            // unbounded queue, so surplus requests wait instead of being rejected. With 5 routing
            // threads six exchanges run at once, and a routing request is refused only when it
            // sees all six threads active, because 6 > 5.
            executer = new ThreadPoolExecutor(nRoutingThreads + 1, nRoutingThreads + 1, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            server.setExecutor(executer);
            // HttpServer picks the context with the longest matching path prefix, so requests
            // under contextPath + "/ws" go to the SOAP endpoint and all others come here.
            server.createContext(contextPath, this);

            // start JWS
            System.setProperty("com.sun.xml.internal.ws.fault.SOAPFaultBuilder.disableCaptureStackTrace", "true");
            HttpContext wsCtx = server.createContext(contextPath + "/ws");
            // Publishes the public methods not marked exclude = true; among the shown methods that
            // is findRoute alone.
            Endpoint endpoint = Endpoint.create(this);
            endpoint.publish(wsCtx);
            // end JWS

            server.start();
            String httpAddress = "http://" + strDomain + ":" + intPort + "/" + servName;
            log.info("Services started. Waiting for requests at\n" + httpAddress);
            log.setLogThreadId(true);

        } catch (Throwable t) {
            log.fatal(t);
            log.info("USAGE EXAMPLE:\njava -jar osm2po.jar cmd=r path/to/graphFile.gph");
        }
    }

    @WebMethod(exclude = true)
    public void stopService() {
        // A second call finds server null; the exception this raises is caught and logged like any
        // other failure.
        try {
            log.progress("Stopping Services");
            server.stop(0);
            server = null;
            // shutdown stops new tasks from being accepted while already queued tasks still run.
            executer.shutdown();
            log.info("Service stopped");
        } catch (Throwable t) {
            log.error(t);
        }
    }

    /**
     * Streams a file from webDir that maps to the URI path, for example "/Osm2poService/js/app.js"
     * maps to webDir + "/js/app.js". Missing files, directories and any canonical path outside
     * webDir fall back to the bundled osm2po.html, sent as text/html.
     */
    private void httpResourceResponse(URI uri, HttpExchange httpX) throws Exception {
        InputStream is = null;
        String mimeType = null;
        if (webDir != null) {
            String path = uri.getPath();
            path = path.substring(contextPath.length());
            path = webDir.getAbsolutePath() + path;
            File extFile = new File(path);
            // The canonical comparison also resolves ".." segments and symbolic links before
            // checking that the file lies below webDir.
            if (extFile.isFile() && extFile.getCanonicalPath().startsWith(webDir.getCanonicalPath() + File.separator)) {
                is = new FileInputStream(extFile);
                for (Map.Entry<String, String> entry : mimeTypeMap.entrySet()) {
                    if (path.endsWith(entry.getKey())) {
                        mimeType = entry.getValue();
                        break;
                    }
                }
            }
        }
        if (null == is) {
            is = this.getClass().getResourceAsStream("osm2po.html");
            mimeType = "text/html";
        }
        OutputStream os = httpX.getResponseBody();
        Headers headers = httpX.getResponseHeaders();
        // When no MIME suffix matches, no Content-Type header is set.
        if (mimeType != null) {
            headers.set("Content-Type", mimeType);
        }
        try {
            // A length of 0 makes HttpExchange send the body in chunked encoding, since the file
            // size is not passed on.
            httpX.sendResponseHeaders(200, 0);
            byte[] buf = new byte[2048];
            int n = is.read(buf);
            while (n != -1) {
                os.write(buf, 0, n);
                n = is.read(buf);
            }
            os.close();
        } finally {
            // The input stream is closed even when writing to the client fails.
            is.close();
        }
    }

    /**
     * Parses the query, dispatches on cmd and answers each command as a buffered text/plain body
     * with status 200. Failures become "#Error: <number>" plus a message in the browser's
     * language. An empty cmd instead serves a static resource and returns early.
     */
    @Override
    @WebMethod(exclude = true)
    public void handle(HttpExchange htx) throws IOException {

        String i18n = resolveLanguage(htx);

        URI uri = htx.getRequestURI();
        String query = uri.getQuery();
        Properties params = new Properties();
        // Only pairs that split into exactly two parts are kept: "cmd=fr" is stored, while "flag",
        // "x=" and "a=b=c" are silently dropped.
        if (query != null) {
            log.data(query);
            String strParams[] = query.split("&");
            for (int i = 0; i < strParams.length; i++) {
                String keyVal[] = strParams[i].split("=");
                if (keyVal.length == 2) {
                    String key = keyVal[0].trim();
                    String val = keyVal[1].trim();
                    params.setProperty(key, val);
                }
            }
        }
        // Indirect setting: "key=maxCost&value=5" stores maxCost=5, and a missing value stores "".
        // The key "cmd" cannot be changed this way.
        String key = params.getProperty("key");
        String val = params.getProperty("value", "");
        if (key != null && !"cmd".equals(key)) {
            params.setProperty(key, val);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
        String cmd = params.getProperty("cmd", "").toLowerCase();
        String strError = null;
        try {
            // fr returns a route, fx the vertices the router visited, and fh the convex hull of
            // those vertices; all three share the setup below.
            if ("fr".equals(cmd) || "fx".equals(cmd) || "fh".equals(cmd)) {

                int activeThreads = executer.getActiveCount();
                // getActiveCount includes the thread running this request, so a routing command is
                // rejected only when every pool thread is busy.
                if (activeThreads > this.nRoutingThreads) {
                    throw new Osm2poError(Osm2poErrorEnum.ERR_TOO_MANY_REQUESTS);
                }

                // Zero, including an absent parameter, means no cost limit.
                float maxCost = (float) Osm2poServiceHelpers.parseDoubleProperty(params, "maxCost", 0);
                if (maxCost == 0) {
                    maxCost = Float.MAX_VALUE;
                }

                // The return values are not used here; executeRouter receives the whole params
                // object.
                Osm2poServiceHelpers.parseDoubleProperty(params, "heuristicFactor", 0);
                Osm2poServiceHelpers.parseDoubleProperty(params, "localityFactor", 0);

                boolean showVisited = "fx".equals(cmd);
                boolean showHull = "fh".equals(cmd);

                String strSource = params.getProperty("source", "0");
                String strTarget = params.getProperty("target", "0");

                // A fractional id is truncated by the int cast, for example 1.9 selects router 1.
                int routerId = (int) Osm2poServiceHelpers.parseDoubleProperty(params, "routerClassId", 0);
                Class<? extends SingleTargetRouter> routerClass = routerClasses.get(routerId);
                if (null == routerClass) {
                    throw new Osm2poError(Osm2poErrorEnum.ERR_ROUTER_NOT_FOUND, Integer.valueOf(routerId));
                }
                // A fresh router instance per request keeps router state out of concurrent
                // requests.
                SingleTargetRouter router = routerClass.newInstance();
                boolean isOverlayRouter = router instanceof SingleTargetOverlayRouter;

                // The last argument is true for the source lookup and false for the target lookup.
                OverlayNode ndSource = Osm2poServiceHelpers.findVertex(graph, strSource, isOverlayRouter, true);
                OverlayNode ndTarget = Osm2poServiceHelpers.findVertex(graph, strTarget, isOverlayRouter, false);

                OverlayGraph ol = new OverlayGraph(graph);
                int sourceId = ol.insertNode(ndSource).getId();
                int targetId = ol.insertNode(ndTarget).getId();

                // A source and target that resolve to the same overlay node are rejected before
                // routing.
                if (sourceId == targetId) {
                    throw new Osm2poError(Osm2poErrorEnum.ERR_SOURCE_TARGET_EQUAL);
                }

                router.setLog(log);

                log.info("Routing from " + sourceId + " to " + targetId + " using " + router.getClass().getSimpleName());
                long t1 = System.currentTimeMillis();

                OverlayEdge[] route = Osm2poServiceHelpers.executeRouter(ol, router, sourceId, targetId, maxCost, params);
                long t2 = System.currentTimeMillis();
                log.info("Route calculated in: " + ((t2 - t1) / 1000.0) + "s");

                // The initial buffer sizes, 4 MiB for GeoJSON and 256 KiB otherwise, are only
                // starting capacities; ByteArrayOutputStream grows as needed.
                boolean isGeoJson = "geojson".equals(params.getProperty("format"));

                if (isGeoJson) {
                    baos = new ByteArrayOutputStream(1024 * 1024 * 4);
                } else {
                    baos = new ByteArrayOutputStream(1024 * 256);
                }

                // The visited and hull outputs do not depend on a route being found, so a null
                // route is only checked in the plain fr branch.
                if (showHull || showVisited) {

                    int[] visited = router.getVisited();
                    log.info("Number of visited Vertices: " + Utils.DF(visited.length));
                    if (showHull) {
                        // A hull needs at least three points; fewer is reported as a
                        // too-few-stations error.
                        if (visited.length < 3) {
                            throw new Osm2poError(Osm2poErrorEnum.ERR_TSP_TOO_FEW_STATIONS);
                        }
                        visited = GeoUtils.convexHull(visited, graph.getLats(), graph.getLons());
                        log.info("Number of Hull Points: " + Utils.DF(visited.length));
                    }
                    if (isGeoJson) {
                        RoutingResultWriter.writeVerticesAsMultiPoint(baos, graph, visited);
                    } else {
                        RoutingResultWriter.writeVerticesAsCsv(baos, graph, visited);
                    }

                    long t3 = System.currentTimeMillis();
                    log.debug("Geometry created in: " + ((t3 - t2) / 1000.0) + "s");
                } else {
                    if (null == route) {
                        log.info("Route not found");
                        throw new Osm2poError(Osm2poErrorEnum.ERR_ROUTE_NOT_FOUND);
                    }
                    if (isGeoJson) {
                        RoutingResultWriter.writePathAsFeatureCollection(baos, graph, route);
                    } else {
                        RoutingResultWriter.writePathAsCsv(baos, graph, route);
                    }
                    // Segment count, length and time are only logged and are not part of the
                    // response.
                    int nSegs = route.length;
                    double length = OverlayEdge.calcPathLength(graph, route);
                    double time = OverlayEdge.calcPathTime(graph, route);
                    long t3 = System.currentTimeMillis();
                    log.debug("Geometry created in: " + ((t3 - t2) / 1000.0) + "s");
                    log.info("Number of Segments: " + Utils.DF(nSegs));
                    log.info("Driving Distance: " + Utils.DF(length) + "km");
                    log.info("Driving Time: " + Utils.DF(time) + "h");
                }
            } else if ("fv".equals(cmd)) {

                float lat = (float) Osm2poServiceHelpers.parseDoubleProperty(params, "lat", 0);
                float lon = (float) Osm2poServiceHelpers.parseDoubleProperty(params, "lon", 0);

                // When no vertex is found, -1 is returned as the id together with the coordinates
                // the client sent.
                int minId = graph.findClosestVertexId(lat, lon);
                if (minId != -1) {
                    lat = graph.getLats()[minId];
                    lon = graph.getLons()[minId];
                }
                writeVertexAsJson(baos, minId, lon, lat);

            } else if ("ft".equals(cmd)) {

                int activeThreads = executer.getActiveCount();
                if (activeThreads > this.nRoutingThreads) {
                    throw new Osm2poError(Osm2poErrorEnum.ERR_TOO_MANY_REQUESTS);
                }

                Osm2poServiceHelpers.parseDoubleProperty(params, "heuristicFactor", 0);

                float maxCost = (float) Osm2poServiceHelpers.parseDoubleProperty(params, "maxCost", 0);
                if (maxCost == 0) {
                    maxCost = Float.MAX_VALUE;
                }

                // Parses "tsp" as comma-separated vertex ids. An empty value splits to one empty
                // string, which makes parseInt throw and produces an error response.
                int[] vertexIds = csv2IntArray(params.getProperty("tsp", ""));
                int nVertices = vertexIds.length;
                // A tour whose first and last ids match is a ring, and the repeated last id is
                // dropped, for example "5,8,9,5" becomes {5,8,9}. tspN is taken from the original
                // count, so it is 2 in that case.
                boolean isRing = vertexIds[0] == vertexIds[nVertices - 1];
                if (isRing) {
                    vertexIds = Arrays.copyOf(vertexIds, nVertices - 1);
                }
                int tspN = nVertices - 2;

                float maxGeoDist = TspDefaultMatrix.calcMaxGeoDistance(graph, vertexIds);

                log.info("TSP [" + tspN + "] Creating Matrix");
                log.debug("TSP [" + tspN + "] Max GeoDistance is " + Utils.DF(maxGeoDist) + "km");

                TspDefaultMatrix tspMatrix = new TspDefaultMatrix(graph, vertexIds, maxCost, log, params);

                // A solver class named in the request takes precedence over the configured one,
                // which itself defaults to TspDefaultSolver.
                String tspSolverClassName = params.getProperty("tsp.solver.class");
                if (null == tspSolverClassName) {
                    tspSolverClassName = config.getProperty("tsp.solver.class", TspDefaultSolver.class.getName());
                }
                TspSolver tspSolver = (TspSolver) config.loadClass(tspSolverClassName).newInstance();

                log.info("TSP [" + tspN + "] Solving Tour using " + tspSolver.getClass().getSimpleName());
                // The solver is initialised with the matrix before the starting tour is built and
                // handed to solveTour; a false result is reported as no tour found.
                tspSolver.init(tspMatrix, params, log);
                int[] tour = tspMatrix.createFullMatrixTour(isRing);
                boolean improved = tspSolver.solveTour(tour);

                if (!improved) {
                    throw new Osm2poError(Osm2poErrorEnum.ERR_TSP_NOT_FOUND);
                }

                int[][] paths = tspMatrix.getTourPaths(tour);
                double sumLength = 0;
                double sumTime = 0;
                // Leg i runs from tour[i] to tour[i + 1], so the tour holds one more entry than
                // paths. The legs are written as CSV joined by commas, while their length and time
                // are only logged.
                for (int i = 0; i < paths.length; i++) {
                    int sourceId = vertexIds[tour[i]];
                    int targetId = vertexIds[tour[i + 1]];
                    double length = graph.calcPathLength(paths[i]);
                    double time = graph.calcPathTime(paths[i]);
                    sumLength += length;
                    sumTime += time;
                    log.debug("P[" + i + "] from " + sourceId + " to " + targetId + " : " + Utils.DF(length) + "km " + Utils.DF(time) + "h");
                    if (i > 0) {
                        baos.write(",".getBytes());
                    }
                    RoutingResultWriter.writePathAsCsv(baos, graph, paths[i]);
                }
                log.info("TSP [" + tspN + "] Order : " + Arrays.toString(tour));
                log.info("TSP [" + tspN + "] Total : " + Utils.DF(sumLength) + "km " + Utils.DF(sumTime) + "h");

            } else if ("gp".equals(cmd)) {

                // Without a clazz parameter, Byte.MIN_VALUE (-128) is used.
                byte clazz = Byte.parseByte(params.getProperty("clazz", String.valueOf(Byte.MIN_VALUE)));
                int vids[] = graph.findVerticesByClazz(clazz);
                baos = new ByteArrayOutputStream(1024 * 64);
                RoutingResultWriter.writeVerticesAsCsv(baos, graph, vids);

            } else if ("st".equals(cmd)) {

                String tspStateName = params.getProperty("tspStateName");
                // States are stored per graph: the name "trip" on graph 7 gives the key "trip-7".
                // A missing name gives "null-7".
                String tspStateKey = tspStateName + "-" + graph.getGraphId();
                // Saves "[]" when no tspState is sent.
                String tspStateVal = params.getProperty("tspState", "[]");
                Osm2poServiceHelpers.saveUiState(tspStateKey, tspStateVal);
                baos.write(("#" + tspStateName + " saved.").getBytes());
            } else if ("rt".equals(cmd)) {

                String tspStateName = params.getProperty("tspStateName");
                String tspStateKey = tspStateName + "-" + graph.getGraphId();
                String tspStateVal = Osm2poServiceHelpers.loadUiState(tspStateKey);
                // A missing state is answered with a "#" message rather than an error, so the
                // response stays a normal result.
                if (null == tspStateVal) {
                    baos.write(("#'" + tspStateName + "' not found.\nfor Graph #" + graph.getGraphId()).getBytes());
                } else {
                    baos.write(tspStateVal.getBytes());
                }

            } else if ("gi".equals(cmd)) {

                init2Json(baos, graph.getMinLat(), graph.getMinLon(), graph.getMaxLat(), graph.getMaxLon());

            } else if ("dv".equals(cmd)) {

                float lat = (float) Osm2poServiceHelpers.parseDoubleProperty(params, "lat", 0);
                float lon = (float) Osm2poServiceHelpers.parseDoubleProperty(params, "lon", 0);
                debugVertex(baos, lat, lon);

            } else if ("de".equals(cmd)) {

                float lat = (float) Osm2poServiceHelpers.parseDoubleProperty(params, "lat", 0);
                float lon = (float) Osm2poServiceHelpers.parseDoubleProperty(params, "lon", 0);
                debugEdge(baos, lat, lon);

            } else if ("dl".equals(cmd)) {

                byte level = Byte.parseByte(params.getProperty("debugLevel", "2"));
                // Bounds arrive as "lon1,lat1,lon2,lat2", longitude first. The default of all
                // zeros matches no edge and ends in the no-street error, and fewer than four parts
                // throws an index error.
                String strBounds[] = params.getProperty("bounds", "0,0,0,0").split(",");
                float lon1 = Float.parseFloat(strBounds[0]);
                float lat1 = Float.parseFloat(strBounds[1]);
                float lon2 = Float.parseFloat(strBounds[2]);
                float lat2 = Float.parseFloat(strBounds[3]);
                debugLevel(baos, level, lat1, lon1, lat2, lon2);

            } else {
                // A resource response writes its own headers and body, so the return skips the
                // text response below.
                if (cmd == null || "".equals(cmd)) {
                    httpResourceResponse(uri, htx);
                    return;
                }
                throw new Osm2poError(Osm2poErrorEnum.ERR_PARAMETER_INVALID, "cmd", cmd);
            }

        } catch (Throwable t) {
            // Every Throwable is wrapped, and only errors numbered ERR_INTERNAL log their cause as
            // fatal.
            Osm2poError e = new Osm2poError(t);

            LangEnum lang = LangEnum.findByCode(i18n);
            strError = "#Error: " + e.getNumber() + "\n" + e.getLocalizedMessage(lang);
            if (e.getNumber() == Osm2poErrorEnum.ERR_INTERNAL.getNumber()) {
                log.fatal(e.getCause());
            }
        }
        if (strError != null) {
            // A fresh buffer drops any partial output written before the failure, so the client
            // receives only the error text.
            baos = new ByteArrayOutputStream();
            baos.write(strError.getBytes());
        }
        try {
            log.data("Response Length: " + Utils.DF(baos.size()));
            Headers headers = htx.getResponseHeaders();
            headers.set("Content-Type", "text/plain; charset=utf-8");
            // The exact buffered size is sent as the content length, so no chunked encoding is
            // used here.
            htx.sendResponseHeaders(200, baos.size());
            OutputStream body = htx.getResponseBody();
            baos.writeTo(body);
            body.flush();
            body.close();
        } catch (Throwable wtf) {
            log.fatal(wtf);
        }
    }

    /**
     * Turns "3,4" into {3, 4}; entries are not trimmed, so "3, 4" throws NumberFormatException.
     */
    private int[] csv2IntArray(String csv) {
        String strIds[] = csv.split(",");
        int ids[] = new int[strIds.length];
        for (int i = 0; i < strIds.length; i++) {
            ids[i] = Integer.parseInt(strIds[i]);
        }
        return ids;
    }

    /**
     * Snaps the point onto the graph. A point on a vertex yields all incoming edges of that
     * vertex; otherwise the snapped edge is split into source-to-point and point-to-target overlay
     * edges. If either half cannot be created, an empty feature collection is written.
     */
    private void debugEdge(OutputStream os, float lat, float lon) throws Throwable {

        OverlayNode tp = new OverlayNode(lat, lon);
        if (!tp.snap(graph, null)) {
            throw new Osm2poError(Osm2poErrorEnum.ERR_CLOSEST_OVERLAYNODE_NOT_FOUND);
        }
        log.debug(tp.toString());
        OverlayEdge[] overlayEdges = new OverlayEdge[0];
        if (tp.isOnVertex()) {
            int edgeIdxs[] = graph.findIncomingEdges(tp.getId());
            overlayEdges = OverlayEdge.makePath(graph, edgeIdxs);

        } else {
            int edgeIdx = tp.getEdgeIdx();
            int sourceId = graph.getEdgeSourceIds()[edgeIdx];
            int targetId = graph.getEdgeTargetIds()[edgeIdx];
            OverlayNode ndSource = new OverlayNode(sourceId);
            OverlayNode ndTarget = new OverlayNode(targetId);
            OverlayEdge overlayEdgeIn = OverlayNode.createOverlayEdge(graph, ndSource, tp);
            OverlayEdge overlayEdgeOut = OverlayNode.createOverlayEdge(graph, tp, ndTarget);
            if (overlayEdgeIn != null && overlayEdgeOut != null) {
                overlayEdges = new OverlayEdge[]{overlayEdgeIn, overlayEdgeOut};
            }
        }
        RoutingResultWriter.writePathAsFeatureCollection(os, graph, overlayEdges);
    }

    private void debugVertex(OutputStream os, float lat, float lon) throws Throwable {

        int fromVertexIdx = graph.findClosestVertexId(lat, lon);
        // Ids below 1 are treated as not found, which covers -1 from findClosestVertexId as well
        // as id 0.
        if (fromVertexIdx < 1) {
            throw new Osm2poError(Osm2poErrorEnum.ERR_CLOSEST_VERTEX_NOT_FOUND);
        }
        int edges[] = graph.findIncomingEdges(fromVertexIdx);
        RoutingResultWriter.writePathAsFeatureCollection(os, graph, edges);
    }

    /**
     * Writes, as newline-separated CSV paths, every edge whose byte in extension (0, -128) equals
     * level and whose source vertex lies strictly inside the box. The loop covers edge indexes 1
     * to length - 2, and finding no edge throws.
     */
    private void debugLevel(OutputStream os, byte level, float lat1, float lon1, float lat2, float lon2) throws Throwable {

        byte[] edgeLevels = graph.getExtension((byte) 0, (byte) -128);
        if (null == edgeLevels) {
            throw new UnsupportedOperationException("Extension 256 not found");
        }

        float[] lats = graph.getLats();
        float[] lons = graph.getLons();

        int[] edgeSourceIds = graph.getEdgeSourceIds();

        int n = 0;
        int[] path = new int[1];

        for (int edgeIdx = 1; edgeIdx < edgeLevels.length - 1; edgeIdx++) {
            if (level == edgeLevels[edgeIdx]) {
                int vid = edgeSourceIds[edgeIdx];
                if (lats[vid] > lat1 && lats[vid] < lat2 && lons[vid] > lon1 && lons[vid] < lon2) {
                    // n counts written edges so that the newline goes only between entries.
                    if (n++ > 0) {
                        os.write('\n');
                    }
                    path[0] = edgeIdx;
                    RoutingResultWriter.writePathAsCsv(os, graph, path);
                }
            }
        }

        if (0 == n) {
            throw new IllegalArgumentException("No street found on level " + level);
        }
    }

    /**
     * Writes, for example, {"id":12, "lon":8.5, "lat":50.1}; the parameters come lon before lat,
     * matching the output order.
     */
    private void writeVertexAsJson(OutputStream os, int id, double lon, double lat) throws Exception {
        String json = "{\"id\":" + id + ", \"lon\":" + lon + ", \"lat\":" + lat + "}";
        os.write(json.getBytes());
    }

    /**
     * Builds the "gi" response as
     * {"version":...,"bounds":[minLat,minLon,maxLat,maxLon],"routers":[{"id":..,"name":..}],"poiClazzes":[{"clazz":..,"name":..}]}.
     * List order follows the maps' iteration order.
     */
    private void init2Json(OutputStream os, float lat1, float lon1, float lat2, float lon2) throws Exception {

        String poiClazzes = "[";
        for (Map.Entry<Byte, String> entry : nodeClazzes.entrySet()) {
            // A length above 1 means at least one entry follows "[", so the comma goes only
            // between entries.
            if (poiClazzes.length() > 1) {
                poiClazzes += ",";
            }
            poiClazzes += "{\"clazz\":" + entry.getKey() + ",\"name\":\"" + entry.getValue() + "\"}";
        }
        poiClazzes += "]";

        String routers = "[";
        for (Map.Entry<Integer, Class<? extends SingleTargetRouter>> entry : routerClasses.entrySet()) {
            if (routers.length() > 1) {
                routers += ",";
            }
            routers += "{\"id\":" + entry.getKey() + ",\"name\":\"" + entry.getValue().getSimpleName() + "\"}";
        }
        routers += "]";

        String json = "{"
                + "\"version\":\"" + Version.getVersion() + "\","
                + "\"bounds\":[" + lat1 + "," + lon1 + "," + lat2 + "," + lon2 + "],"
                + "\"routers\":" + routers + ","
                + "\"poiClazzes\":" + poiClazzes + ""
                + "}";

        os.write(json.getBytes());
    }

    /**
     * SOAP counterpart of the fr command: params is a CSV argument string read into Properties,
     * and errors come back inside the RoutingResult as a level and message instead of as a SOAP
     * fault.
     */
    @WebMethod(exclude = false)
    @WebResult(name = "RoutingResult")
    public RoutingResult findRoute(@WebParam(name = "source") String strSource,
            @WebParam(name = "target") String strTarget,
            @WebParam(name = "params") String csvArgs) {

        RoutingResult routingResult = new RoutingResult();
        try {

            // Uses the same busy-pool limit as the HTTP routing commands.
            if (executer.getActiveCount() > this.nRoutingThreads) {
                throw new Osm2poError(Osm2poErrorEnum.ERR_TOO_MANY_REQUESTS);
            }

            Properties params = Utils.readCsvArgsIntoProperties(csvArgs);

            int routerId = (int) Osm2poServiceHelpers.parseDoubleProperty(params, "routerClassId", 0);
            Class<? extends SingleTargetRouter> routerClass = routerClasses.get(routerId);
            if (null == routerClass) {
                throw new Osm2poError(Osm2poErrorEnum.ERR_ROUTER_NOT_FOUND, Integer.valueOf(routerId));
            }
            SingleTargetRouter router = routerClass.newInstance();
            boolean isOverlayRouter = router instanceof SingleTargetOverlayRouter;

            float maxCost = (float) Osm2poServiceHelpers.parseDoubleProperty(params, "maxCost", 0);
            if (maxCost == 0) {
                maxCost = Float.MAX_VALUE;
            }

            Osm2poServiceHelpers.parseDoubleProperty(params, "heuristicFactor", 0);

            Osm2poServiceHelpers.parseDoubleProperty(params, "localityFactor", 0);

            router.setLog(log);

            OverlayNode ndSource = Osm2poServiceHelpers.findVertex(graph, strSource, isOverlayRouter, true);
            OverlayNode ndTarget = Osm2poServiceHelpers.findVertex(graph, strTarget, isOverlayRouter, false);

            OverlayGraph ol = new OverlayGraph(graph);
            ol.insertNode(ndSource);
            ol.insertNode(ndTarget);

            OverlayEdge[] route = Osm2poServiceHelpers.executeRouter(ol, router, ndSource.getId(), ndTarget.getId(), maxCost, params);

            if (null == route) {
                throw new Osm2poError(Osm2poErrorEnum.ERR_ROUTE_NOT_FOUND);
            }
            RoutingResultSegment[] rrs = Osm2poServiceHelpers.createResult(graph, route);
            routingResult.setRoute(rrs);

            // On success the level and message of the OK entry are set, with the message taken for
            // a null language.
            Osm2poErrorEnum ok = Osm2poErrorEnum.OK;
            routingResult.setErrorLevel(ok.getNumber());
            routingResult.setErrorMessage(ok.getMessage(null));

        } catch (Throwable t) {
            // Failures report the wrapped error's number and its default, non-localized message.
            Osm2poError osx = new Osm2poError(t);
            routingResult.setErrorLevel(osx.getNumber());
            routingResult.setErrorMessage(osx.getMessage());
        }
        return routingResult;
    }

}
