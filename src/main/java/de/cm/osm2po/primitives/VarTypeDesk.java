/*
 * Keeps a two-way map between one-byte type ids and Var classes, so a reader can turn a stored id
 * into a fresh instance and a writer can look up a class's id. The static block fills both maps
 * before any lookup.
 */
package de.cm.osm2po.primitives;

import java.util.HashMap;
import java.util.Map;

public class VarTypeDesk {

	private static Map<Byte, Class<? extends Var>> registryForId;
	private static Map<Class<? extends Var>, Byte> registryForClass;

	public static final byte TYPE_UNKNOWN = 0;

	static {
		registryForId = new HashMap<Byte, Class<? extends Var>>(100);
		registryForClass = new HashMap<Class<? extends Var>, Byte>(100);

		// This also maps the null class key to id 0.
		registerType(TYPE_UNKNOWN, null);
		registerPrimitiveTypes();
	}

	private VarTypeDesk() {}

	/**
	 * Only the id is checked for reuse; the class map is simply overwritten.
	 */
	public static void registerType(final byte id, final Class<? extends Var> clazz) {
		Class<? extends Var> c = registryForId.get(id);
		if (c != null)
			throw new RuntimeException("Class Id " + id + " already reserved for " + c.getName());
		registryForId.put(id, clazz);
		registryForClass.put(clazz, id);
	}

	private static void registerPrimitiveTypes() {
		registerType((byte) 0x8D, de.cm.osm2po.primitives.IntVarBag.class);
		registerType((byte) 0x87, de.cm.osm2po.primitives.VarLong.class);
		registerType((byte) 0x86, de.cm.osm2po.primitives.VarString.class);
		registerType((byte) 0x83, de.cm.osm2po.primitives.ConstInt.class);
	}

	public static Class<? extends Var> classForId(byte id) {
		return registryForId.get(id);
	}

	/**
	 * An unknown id or a class without a public no-argument constructor both end in
	 * InstantiationError.
	 */
	public static Var create(byte id) {
		try {
			return classForId(id).newInstance();
		} catch (Exception e) {
			throw new InstantiationError("No Var-Type registered for Type ID " + id + " or Default Constructor missing.");
		}
	}

	public static byte typeIdOf(Class<? extends Var> clazz) {
		try {
			// For an unregistered class, unboxing the missing entry fails and is rethrown as
			// InstantiationError.
			return registryForClass.get(clazz);
		} catch (Exception e) {
			throw new InstantiationError("No Var-Type registered for Class " + clazz.getName());
		}
	}

}
