/*
 * Converts service-net.osm with amenity=fuel mapped to POI class 1, starts Osm2poService on a free
 * port, and checks the answer to each command family over plain HTTP GET, file requests and SOAP
 * POST. Before any test runs, the corner vertex ids are looked up through the service's own fv
 * command, so that command has to work first. All tests share one running service; stopping it and
 * deleting the web file happen after all of them.
 */
package de.cm.osm2po.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cm.osm2po.Config;
import de.cm.osm2po.Main;
import de.cm.osm2po.misc.Utils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every command family of the running service on a converted fixture:
 * NW(52.5,13.4) - Hauptstrasse (POI Fuel, bulging north) - NE(52.5,13.402),
 * Ostweg NE - SE(52.499,13.402), Westweg NW - SW(52.499,13.4),
 * Suedweg SW -> SE one-way, no turn from Westweg into Suedweg.
 */
public class Osm2poServiceTest {

    @TempDir
    static Path tmp;
    static Osm2poService service;
    static String url;
    static int nw, ne, se, sw;
    /**
     * The service serves plain files from this folder, so start writes one there and stop removes
     * it again.
     */
    static File web = new File(Utils.getJarDir(), "osm2po-web"); // served beside the classes

    @BeforeAll
    static void start() throws Exception {
        Main.run(new Config(new String[] {"cmd=tjsg", "prefix=x", "workDir=" + tmp,
                "ntr.clazz.amenity.fuel=1", "src/test/resources/service-net.osm"}));
        int port;
        // Port 0 makes the system pick a free port; the socket is closed so the service can bind
        // that port.
        try (ServerSocket ss = new ServerSocket(0)) {
            port = ss.getLocalPort();
        }
        web.mkdir();
        Files.writeString(new File(web, "a.html").toPath(), "<p>a</p>");
        service = new Osm2poService();
        service.startService(new Config(new String[] {"cmd=r", "prefix=x", "workDir=" + tmp,
                "service.port=" + port}));
        url = "http://localhost:" + port + "/Osm2poService";
        nw = vertex("52.5", "13.4");
        ne = vertex("52.5", "13.402");
        se = vertex("52.499", "13.402");
        sw = vertex("52.499", "13.4");
    }

    @AfterAll
    static void stop() {
        service.stopService();
        new File(web, "a.html").delete();
        web.delete();
    }

    /**
     * Sends a GET, or a POST with a UTF-8 XML body when post is given, with an optional
     * Accept-Language header, and returns the whole answer as UTF-8 text. Error answers tested
     * here arrive as normal bodies; an HTTP error status would make getInputStream throw.
     */
    static String http(String path, String lang, String post) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
        if (lang != null) {
            c.setRequestProperty("Accept-Language", lang);
        }
        if (post != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            try (OutputStream os = c.getOutputStream()) {
                os.write(post.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream is = c.getInputStream()) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String get(String query) throws Exception {
        return http("?" + query, null, null);
    }

    static int vertex(String lat, String lon) throws Exception {
        String json = get("cmd=fv&lat=" + lat + "&lon=" + lon);
        // Keeps the digits after {"id": at the start of the answer; any other answer makes
        // parseInt fail.
        return Integer.parseInt(json.replaceAll("^\\{\"id\":(\\d+),.*", "$1"));
    }

    @Test
    public void findsRouteWithEveryRouter() throws Exception {
        // Router ids 0 to 5 are each used; the CSV answer is lat,lon pairs running from NE to SW.
        for (int r = 0; r <= 5; r++) {
            String csv = get("cmd=fr&routerClassId=" + r + "&source=" + ne + "&target=" + sw);
            assertTrue(csv.startsWith("52.5,13.402,") && csv.endsWith(",52.499,13.4"), r + ": " + csv);
            String json = get("cmd=fr&format=geojson&routerClassId=" + r + "&source=" + ne + "&target=" + sw);
            // With Suedweg one way SW to SE, NE to SW has to run along Hauptstrasse and Westweg,
            // never Ostweg.
            assertTrue(json.startsWith("{\"type\":\"FeatureCollection\"") && json.contains("\"name\":\"Westweg\"")
                    && !json.contains("Ostweg"), r + ": " + json);
            // lat,lon: vertex routers take the closest vertex, overlay routers snap onto the edge
            json = get("cmd=fr&format=geojson&routerClassId=" + r + "&source=52.4996,13.402&target=52.4996,13.4");
            // Whichever way the points are snapped, going SE to SW leads round by Hauptstrasse,
            // since Suedweg runs the other way.
            assertTrue(json.contains("\"name\":\"Hauptstrasse\"") && !json.contains("Suedweg"), r + ": " + json);
        }
    }

    @Test
    public void showsVisitedVerticesAndTheirHull() throws Exception {
        String visited = get("cmd=fx&source=" + nw + "&target=" + se);
        // Two numbers per vertex, so 10 values are five vertices.
        assertEquals(10, visited.split(",").length, visited); // all five vertices
        String hull = get("cmd=fh&format=geojson&source=" + nw + "&target=" + se);
        // GeoJSON positions are in lon,lat order.
        assertTrue(hull.startsWith("{\"type\":\"MultiPoint\"") && hull.contains("[13.402,52.499]"), hull);
    }

    @Test
    public void findsNearestVertex() throws Exception {
        // Coordinates are stored as floats and printed in double precision, hence
        // 13.402000427246094.
        assertEquals("{\"id\":" + se + ", \"lon\":13.402000427246094, \"lat\":52.499000549316406}",
                get("cmd=fv&lat=52.4991&lon=13.4019"));
    }

    @Test
    public void solvesTspAsRingAndOpen() throws Exception {
        String ring = get("cmd=ft&tsp=" + nw + "," + ne + "," + se + "," + sw + "," + nw);
        // The ring begins and ends at NW and passes the bulge of Hauptstrasse and SE.
        assertTrue(ring.startsWith("52.5,13.4,") && ring.endsWith(",52.5,13.4"), ring);
        assertTrue(ring.contains("52.501,13.401") && ring.contains("52.499,13.402"), ring);
        // the given order's leg SE -> SW (0.017h) is over maxCost, the best order's legs are not
        assertEquals(ring, get("cmd=ft&maxCost=0.01&tsp=" + nw + "," + ne + "," + se + "," + sw + "," + nw));
        String open = get("cmd=ft&tsp=" + nw + "," + se + "," + ne + "," + sw);
        // An open tour keeps the first and last given vertices as its ends.
        assertTrue(open.startsWith("52.5,13.4,") && open.endsWith(",52.499,13.4"), open);
    }

    @Test
    public void listsPoiVertices() throws Exception {
        assertEquals("52.5,13.4005", get("cmd=gp&clazz=1"));
        // A class without POIs gives an empty answer.
        assertEquals("", get("cmd=gp&clazz=2"));
    }

    @Test
    public void savesAndRestoresState() throws Exception {
        // The state file lands beside the classes; the finally block deletes it so later runs
        // start without saved tours.
        File states = new File(Utils.getJarDir(), Osm2poServiceHelpers.SERVICESTATE_FILENAME);
        try {
            assertEquals("#tour saved.", get("cmd=st&tspStateName=tour&tspState=" + nw + "," + se));
            assertEquals(nw + "," + se, get("cmd=rt&tspStateName=tour"));
            assertTrue(get("cmd=rt&tspStateName=other").startsWith("#'other' not found."));
        } finally {
            states.delete();
        }
    }

    @Test
    public void tellsGraphInfo() throws Exception {
        String gi = get("cmd=gi");
        // Bounds are given as min lat, min lon, max lat, max lon.
        assertTrue(gi.contains("\"bounds\":[52.499,13.4,52.5,13.402]"), gi);
        assertTrue(gi.contains("\"routers\":[{\"id\":0,\"name\":\"MlgRouter\"},{\"id\":1,\"name\":\"MlgBidiRouter\"}"), gi);
        assertTrue(gi.contains("{\"clazz\":1,\"name\":\"Fuel\"}") && gi.contains("\"version\":\""), gi);
    }

    @Test
    public void debugsVertexEdgeAndLevel() throws Exception {
        String dv = get("cmd=dv&lat=52.5&lon=13.4019"); // edges into NE
        assertTrue(dv.contains("\"name\":\"Ostweg\"") && dv.contains("\"name\":\"Hauptstrasse\""), dv);
        // Counting pieces after a split: exactly two edges end in NE, Hauptstrasse's second leg
        // and Ostweg.
        assertEquals(2, dv.split("\"target\":" + ne + ",").length - 1, dv);
        String de = get("cmd=de&lat=52.4995&lon=13.4021"); // Ostweg split at the point
        // The edge under the point is returned as two Ostweg parts split there.
        assertEquals(2, de.split("\"name\":\"Ostweg\"").length - 1, de);
        // A level request over whole-degree bounds answers with error 900.
        assertTrue(get("cmd=dl&bounds=13,52,14,53").startsWith("#Error: 900\n"));
    }

    @Test
    public void sendsPageWithoutCmd() throws Exception {
        String page = get("");
        // Without cmd the answer is the HTML page that lists the commands.
        assertTrue(page.contains("<html") && page.contains("cmd=fr") && page.contains("cmd=gi"));
    }

    @Test
    public void servesOnlyFilesInsideWebDir() throws Exception {
        assertEquals("<p>a</p>", http("/a.html", null, null));
        String outside = http("/../de/cm/osm2po/osm2po.config", null, null); // beside osm2po-web
        // A path going up out of osm2po-web gets the HTML page back instead of the config file.
        assertTrue(outside.contains("<html") && !outside.contains("service.port"), outside);
    }

    @Test
    public void answersErrorsInEnglishAndGerman() throws Exception {
        // Each row holds the query, then the English and the German answer; the language follows
        // Accept-Language.
        String[][] cases = {
            {"cmd=xx", "#Error: 100\nInvalid parameter cmd=xx", "#Error: 100\nUng\u00fcltiger Parameter cmd=xx"},
            {"cmd=fr&source=1&target=1", "#Error: 204\nSource and target are equal", "#Error: 204\nStart und Ziel sind gleich"},
            {"cmd=fr&routerClassId=9&source=1&target=2", "#Error: 102\nRouter 9 not found", "#Error: 102\nRouter 9 nicht gefunden"},
            {"cmd=fr&source=10.0,10.0&target=1", "#Error: 202\nSource not found", "#Error: 202\nStart nicht gefunden"},
            {"cmd=fr&source=99&target=1", "#Error: 200\nInvalid source", "#Error: 200\nUng\u00fcltiger Start"},
        };
        for (String[] c : cases) {
            assertEquals(c[1], http("?" + c[0], "en-US,en;q=0.8", null));
            assertEquals(c[2], http("?" + c[0], "de-DE,de;q=0.9", null));
        }
    }

    static String findRoute(String source) throws Exception {
        // A SOAP 1.1 envelope calling findRoute from the given source to SW with router 1.
        return http("/ws", null, "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                + "<ns:findRoute xmlns:ns=\"http://service.osm2po.cm.de/\"><source>" + source + "</source>"
                + "<target>" + sw + "</target><params>routerClassId=1</params></ns:findRoute></S:Body></S:Envelope>");
    }

    @Test
    public void answersSoap() throws Exception {
        assertTrue(http("/ws?wsdl", null, null).contains("<operation name=\"findRoute\""));
        String ok = findRoute(String.valueOf(ne));
        assertTrue(ok.contains("<errorLevel>0</errorLevel>"), ok);
        // The answer must hold three route elements.
        assertEquals(3, ok.split("<route>").length - 1, ok);
        assertTrue(ok.contains("<sourceId>" + ne + "</sourceId>") && ok.contains("<targetId>" + sw + "</targetId>"), ok);
        String err = findRoute("10.0,10.0");
        // 10.0,10.0 lies far from the net, so the source cannot be found and error 202 comes back
        // in the SOAP body.
        assertTrue(err.contains("<errorLevel>202</errorLevel><errorMessage>Source not found</errorMessage>"), err);
    }
}
