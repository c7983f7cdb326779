/*
 * Stores a fixed-layout record of id, from, to and a one-byte class. writeToStream writes these as
 * three ints and a byte in that order, and readFromStream reads them back in the same order.
 * readIndex is a transient position kept for the Const interface and is not part of the stream
 * form.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.Const;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

public class Restriction implements Const {

    private transient long readIndex;

    private int id;
    private int from;
    private int to;
    private byte clazz;

    public Restriction() {
    }

    public Restriction(int id, byte clazz, int from, int to) {
        this.id = id;
        this.clazz = clazz;
        this.from = from;
        this.to = to;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public int getTo() {
        return to;
    }

    public void setTo(int to) {
        this.to = to;
    }

    public byte getClazz() {
        return clazz;
    }

    public void setClazz(byte clazz) {
        this.clazz = clazz;
    }

    @Override
    public String toString() {
        return "Id:" + id + " From:" + from + " To:" + to + " Clazz:" + clazz + "(" + clazzToString(clazz) + ")";
    }

    /**
     * Maps nine specific negative class codes to three-letter labels for toString; any other
     * value, zero included, yields an empty string.
     */
    public static String clazzToString(byte clazz) {
        if (-127 == clazz) return "NLT";
        if (-125 == clazz) return "NRT";
        if (-123 == clazz) return "NSO";
        if (-121 == clazz) return "NUT";
        if (-120 == clazz) return "NNY";
        if (-119 == clazz) return "NXT";
        if (-126 == clazz) return "OLT";
        if (-124 == clazz) return "ORT";
        if (-122 == clazz) return "OSO";
        return "";
    }

    @Override
    public long getReadIndex() {
        return readIndex;
    }

    @Override
    public void setReadIndex(long index) {
        readIndex = index;
    }

    /**
     * Unlike Relation, every field is read unconditionally, so the layout is the same whether or
     * not values are zero; readIndex is left untouched here.
     */
    @Override
    public Var readFromStream(InStream inStream) {
        id = inStream.readInt();
        from = inStream.readInt();
        to = inStream.readInt();
        clazz = inStream.readByte();
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        outStream.writeInt(id);
        outStream.writeInt(from);
        outStream.writeInt(to);
        outStream.writeByte(clazz);
    }
}
