/*
 * Holds one relation membership record (id, order, role, class, flags and an optional name) built
 * from an OsmRelation plus a caller-supplied role and order, and reads and writes it in a compact
 * binary form. writeToStream emits id and order as unsigned variable-length longs, then a byte of
 * presence bits, then only the fields those bits mark. readFromStream follows the same sequence,
 * so the two methods must change together.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarLong;
import de.cm.osm2po.primitives.VarString;

public class Relation implements Var {

    /**
     * Presence bits in the byte after id and order; each set bit means one optional field follows,
     * in the order clazz, role, flags, name.
     */
    private final static int INTERN_FLAG_HASCLAZZ = 0b0000_0001;
    private final static int INTERN_FLAG_HASROLE  = 0b0000_0010;
    private final static int INTERN_FLAG_HASFLAGS = 0b0000_0100;
    private final static int INTERN_FLAG_HASNAME  = 0b0000_1000;

    private long id;
    private byte clazz;
    private byte role;
    private int order;
    private int flags;
    private VarString name;

    public long getId() {
        return id;
    }

    public int getOrder() {
        return order;
    }

    public byte getClazz() {
        return clazz;
    }

    public int getFlags() {
        return flags;
    }

    public byte getRole() {
        return role;
    }

    public VarString getName() {
        return name;
    }

    public Relation() {}

    /**
     * Id, clazz, flags and name come from the OsmRelation; role and order come from the caller. A
     * null name stays null; otherwise the field holds name.copy() rather than the instance the
     * OsmRelation returned.
     */
    public Relation(byte role, int order, OsmRelation osmRelation) {
        id = osmRelation.getId();
        this.role = role;
        this.order = order;
        clazz = osmRelation.getClazz();
        flags = osmRelation.getFlags();
        VarString name = osmRelation.getName();
        if (name != null) {
            this.name = name.copy();
        }
    }

    public void clear() {
        id = 0;
        role = 0;
        order = 0;
        clazz = 0;
        flags = 0;
        name = null;
    }

    public String toString() {
        return "Id:" + id + " Name:" + (null == name ? "null":"\"" + name + "\"") +
                " Clazz:" + clazz + " Order:" + order + " Role:" + role + " Flags:" + flags;
    }

    @Override
    public Var readFromStream(InStream inStream) {
        // Absent fields are simply not read, so without this reset a reused instance would keep
        // the previous record's clazz, role, flags or name.
        clear();
        id = VarLong.readUnsigned(inStream);
        order = (int) VarLong.readUnsigned(inStream);
        final int internFlags = inStream.readByte() & 0xFF;
        if ((internFlags & INTERN_FLAG_HASCLAZZ) != 0) {
            clazz = inStream.readByte();
        }
        if ((internFlags & INTERN_FLAG_HASROLE) != 0) {
            role = inStream.readByte();
        }
        if ((internFlags & INTERN_FLAG_HASFLAGS) != 0) {
            flags = (int) VarLong.readUnsigned(inStream);
        }
        if ((internFlags & INTERN_FLAG_HASNAME) != 0) {
            name = new VarString();
            name.readFromStream(inStream);
        }
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {

        int internFlags = 0;

        // A zero field is omitted with its bit left clear and comes back as zero through clear().
        // Example: clazz 0, role 3, flags 0 and no name give flag byte 0b0000_0010 followed by the
        // single role byte.
        final boolean hasClazz = clazz != 0; if (hasClazz) internFlags |= INTERN_FLAG_HASCLAZZ;
        final boolean hasRole = role != 0;   if (hasRole) internFlags |= INTERN_FLAG_HASROLE;
        final boolean hasFlags = flags != 0; if (hasFlags) internFlags |= INTERN_FLAG_HASFLAGS;
        // An empty name counts as absent, so it is read back as null rather than as an empty
        // string.
        final boolean hasName = name != null && name.length() > 0; if (hasName) internFlags |= INTERN_FLAG_HASNAME;

        VarLong.writeUnsigned(id, outStream);

        VarLong.writeUnsigned(order, outStream);
        outStream.writeByte((byte) internFlags);

        if (hasClazz) {
            outStream.writeByte(clazz);
        }
        if (hasRole) {
            outStream.writeByte(role);
        }
        if (hasFlags) {
            VarLong.writeUnsigned(flags, outStream);
        }
        if (hasName) {
            name.writeToStream(outStream);
        }
    }
}
