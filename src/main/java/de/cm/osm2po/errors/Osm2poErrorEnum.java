/*
 * Fixed table of error numbers, each with an English and a German text; Osm2poError fills the
 * chosen text with its args, and getMessage picks the language.
 */
package de.cm.osm2po.errors;

/**
 * Error numbers and messages (%s are filled in by Osm2poError's args).
 * 900 is the internal error.
 */
public enum Osm2poErrorEnum {

    /**
     * Numbers are grouped by hundreds: 1xx request and parameter, 2xx source and target lookup,
     * 3xx routing, 4xx round trip, 900 internal; 0 is the non-error.
     */
    OK(0, "OK", "OK"),
    /**
     * Both texts of an entry keep the same number and order of %s, since the same args fill either
     * language; this one needs two args, e.g. ("lat", "abc") gives "Invalid parameter lat=abc".
     */
    ERR_PARAMETER_INVALID(100, "Invalid parameter %s=%s",
            "Ung\u00fcltiger Parameter %s=%s"),
    ERR_TOO_MANY_REQUESTS(101, "Too many requests, please try again later",
            "Zu viele Anfragen, bitte sp\u00e4ter erneut versuchen"),
    ERR_ROUTER_NOT_FOUND(102, "Router %s not found",
            "Router %s nicht gefunden"),
    ERR_SOURCE_INVALID(200, "Invalid source", "Ung\u00fcltiger Start"),
    ERR_TARGET_INVALID(201, "Invalid target", "Ung\u00fcltiges Ziel"),
    ERR_SOURCE_NOT_FOUND(202, "Source not found", "Start nicht gefunden"),
    ERR_TARGET_NOT_FOUND(203, "Target not found", "Ziel nicht gefunden"),
    ERR_SOURCE_TARGET_EQUAL(204, "Source and target are equal",
            "Start und Ziel sind gleich"),
    ERR_CLOSEST_VERTEX_NOT_FOUND(205, "No vertex found nearby",
            "Kein Knoten in der N\u00e4he gefunden"),
    ERR_CLOSEST_OVERLAYNODE_NOT_FOUND(206, "No edge found nearby",
            "Keine Kante in der N\u00e4he gefunden"),
    ERR_ROUTE_NOT_FOUND(300, "Route not found", "Keine Route gefunden"),
    ERR_TSP_NOT_FOUND(400, "No round trip found",
            "Keine Rundreise gefunden"),
    ERR_TSP_TOO_FEW_STATIONS(401, "Too few stations",
            "Zu wenige Stationen"),
    ERR_TSP_VERTEX_DUPLICATE(402, "Duplicate station",
            "Doppelte Station"),
    ERR_INTERNAL(900, "Internal error: %s", "Interner Fehler: %s");

    private final int number;
    private final String msgEn;
    private final String msgDe;

    private Osm2poErrorEnum(int number, String msgEn, String msgDe) {
        this.number = number;
        this.msgEn = msgEn;
        this.msgDe = msgDe;
    }

    public int getNumber() {
        return number;
    }

    /**
     * The message in the given language, null meaning English.
     */
    public String getMessage(LangEnum lang) {
        // Comparing the constant first keeps a null lang from throwing; null and EN both get the
        // English text.
        return LangEnum.DE == lang ? msgDe : msgEn;
    }
}
