/*
 * Carries one segment of a route: an edge id, the source and target vertex ids, km, h, turn bits,
 * flags, coordinates and a name. getId and the three direction checks pass edgeId to static Graph
 * methods. The stream form is fixed-width ints, with km and h as their raw float bits, then one
 * byte, flags, coords and name, and both methods must keep that order.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;

/**
 * One segment of a route as returned by {@link Graph#lookupSegment(int)}.
 */
public class RoutingResultSegment implements Var {

    /**
     * The only input to getId, isOneWay, isReverse and isWrongWay.
     */
    private int edgeId;
    private float km;
    private float h;
    private int sourceId;
    private int targetId;
    private byte noTurnBits;
    private int flags;
    /**
     * Both start as empty objects because readFromStream fills the objects it already holds
     * instead of making new ones.
     */
    private LatLons coords = new LatLons();
    private VarString name = new VarString();

    public RoutingResultSegment() {
    }

    /** The segment id, directions ignored. */
    public int getId() {
        return Graph.toSementId(edgeId);
    }

    public int getEdgeId() {
        return edgeId;
    }

    public void setEdgeId(int edgeId) {
        this.edgeId = edgeId;
    }

    public float getKm() {
        return km;
    }

    public void setKm(float km) {
        this.km = km;
    }

    public float getH() {
        return h;
    }

    public void setH(float h) {
        this.h = h;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public int getTargetId() {
        return targetId;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    public byte getNoTurnBits() {
        return noTurnBits;
    }

    public void setNoTurnBits(byte noTurnBits) {
        this.noTurnBits = noTurnBits;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public LatLons getCoords() {
        return coords;
    }

    public void setCoords(LatLons coords) {
        this.coords = coords;
    }

    public VarString getName() {
        return name;
    }

    public void setName(VarString name) {
        this.name = name;
    }

    public LatLon[] getLatLons() {
        return coords.getLatLons();
    }

    public boolean isOneWay() {
        return Graph.isOneWay(edgeId);
    }

    public boolean isReverse() {
        return Graph.isReverse(edgeId);
    }

    public boolean isWrongWay() {
        return Graph.isWrongWay(edgeId);
    }

    /** @see de.cm.osm2po.primitives.Var */
    @Override
    public Var readFromStream(InStream inStream) {
        edgeId = inStream.readInt();
        sourceId = inStream.readInt();
        targetId = inStream.readInt();
        // The floats travel as the int form of their IEEE 754 bits, so a read gives back exactly
        // the value written.
        km = Float.intBitsToFloat(inStream.readInt());
        h = Float.intBitsToFloat(inStream.readInt());
        noTurnBits = inStream.readByte();
        flags = inStream.readInt();
        // These are read into the objects already held, so references obtained earlier through
        // getCoords or getName see the new contents.
        coords.readFromStream(inStream);
        name.readFromStream(inStream);
        return this;
    }

    /** @see de.cm.osm2po.primitives.Var */
    @Override
    public void writeToStream(OutStream outStream) {
        // The field order must mirror readFromStream exactly, since neither form has field
        // markers.
        outStream.writeInt(edgeId);
        outStream.writeInt(sourceId);
        outStream.writeInt(targetId);
        outStream.writeInt(Float.floatToIntBits(km));
        outStream.writeInt(Float.floatToIntBits(h));
        outStream.writeByte(noTurnBits);
        outStream.writeInt(flags);
        coords.writeToStream(outStream);
        name.writeToStream(outStream);
    }
}
