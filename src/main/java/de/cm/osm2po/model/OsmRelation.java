/*
 * Holds an OSM relation with id, class, flags, optional name and a growable member list, and
 * serializes it in a fixed order that readFromStream mirrors: id, clazz, flags, name marker and
 * name, member count, then type, role and ref per member. addMember maps OSM type and role strings
 * to small byte codes before storing.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarLong;
import de.cm.osm2po.primitives.VarString;

import java.util.Arrays;

/**
 * A plain OSM-relation with its members.
 */
public class OsmRelation implements Var {

	/**
	 * A member of a relation.
	 * type: node 1, way 2, relation 3;
	 * role: from 1, to 2, via 3, other 0.
	 */
	public static class Member {

		private final byte type;
		private final long ref;
		private final byte role;

		public Member(byte type, long ref, byte role) {
			this.type = type;
			this.ref = ref;
			this.role = role;
		}

		public byte getType() {
			return type;
		}

		public long getRef() {
			return ref;
		}

		public byte getRole() {
			return role;
		}
	}

	/**
	 * Shared empty start array, so a relation without members allocates nothing; addMember
	 * replaces it rather than writing into it.
	 */
	private static final Member[] NO_MEMBERS = new Member[0];

	private long id;
	private byte clazz;
	private int flags;
	private VarString name;
	private Member[] members = NO_MEMBERS;
	/**
	 * Count of used slots in members, which may be longer.
	 */
	private int nMembers;

	public void clear() {
		id = 0;
		clazz = 0;
		flags = 0;
		name = null;
		members = NO_MEMBERS;
		nMembers = 0;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public byte getClazz() {
		return clazz;
	}

	public void setClazz(byte clazz) {
		this.clazz = clazz;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public VarString getName() {
		return name;
	}

	public void setName(VarString name) {
		this.name = name;
	}

	public Member[] getMembers() {
		// Trims to nMembers and keeps the trimmed array, so a second call copies nothing, but the
		// next addMember has to grow again.
		if (members.length != nMembers)
			members = Arrays.copyOf(members, nMembers);
		return members;
	}

	public void addMember(String type, long ref, String role) {
		// Unknown or null strings give code 0, e.g. type "area" or role "outer".
		byte t = 0;
		if ("node".equals(type)) t = 1;
		else if ("way".equals(type)) t = 2;
		else if ("relation".equals(type)) t = 3;
		byte r = 0;
		if ("from".equals(role)) r = 1;
		else if ("to".equals(role)) r = 2;
		else if ("via".equals(role)) r = 3;
		addMember(new Member(t, ref, r));
	}

	private void addMember(Member member) {
		if (members.length == nMembers)
			members = Arrays.copyOf(members, nMembers * 2 + 4);
		members[nMembers++] = member;
	}

	/** @see de.cm.osm2po.primitives.Var */
	@Override
	public void writeToStream(OutStream outStream) {
		final boolean hasName = name != null && name.length() > 0;
		VarLong.writeUnsigned(id, outStream);
		outStream.writeByte(clazz);
		// The mask writes a negative int as its unsigned 32-bit value; the int cast in
		// readFromStream restores the bits, e.g. -1 goes out as 4294967295 and comes back as -1.
		VarLong.writeUnsigned(flags & 0xFFFFFFFFL, outStream);
		outStream.writeByte((byte) (hasName ? 1 : 0));
		if (hasName)
			name.writeToStream(outStream);
		VarLong.writeUnsigned(nMembers, outStream);
		for (int i = 0; i < nMembers; i++) {
			final Member member = members[i];
			outStream.writeByte(member.type);
			outStream.writeByte(member.role);
			VarLong.writeUnsigned(member.ref, outStream);
		}
	}

	/** @see de.cm.osm2po.primitives.Var */
	@Override
	public Var readFromStream(InStream inStream) {
		clear();
		id = VarLong.readUnsigned(inStream);
		clazz = inStream.readByte();
		flags = (int) VarLong.readUnsigned(inStream);
		if (inStream.readByte() != 0) {
			name = new VarString();
			name.readFromStream(inStream);
		}
		nMembers = (int) VarLong.readUnsigned(inStream);
		// Sized exactly to nMembers, so getMembers returns it without copying.
		members = new Member[nMembers];
		for (int i = 0; i < nMembers; i++) {
			final byte type = inStream.readByte();
			final byte role = inStream.readByte();
			members[i] = new Member(type, VarLong.readUnsigned(inStream), role);
		}
		return this;
	}
}
