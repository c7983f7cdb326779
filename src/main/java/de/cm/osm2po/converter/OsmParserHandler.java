package de.cm.osm2po.converter;

/**
 * Callbacks of an {@link OsmParser}, called in the order of the source:
 * all nodes, then all ways, then all relations. Each section ends with
 * its close...Processing() call.
 */
public interface OsmParserHandler {

    void onNode(long id, double lat, double lon);
    void onNodeTag(String key, String value);
    void onNodeComplete();

    void onWay(long id);
    void onWayTag(String key, String value);
    void onWayNdRef(long ndRefId);
    void onWayComplete();

    void onRelation(long id);
    void onRelationTag(String key, String value);
    void onRelationMember(String type, long ref, String role);
    void onRelationComplete();

    void closeNodeProcessing();
    void closeWayProcessing();
    void closeRelationProcessing();

}
