package de.cm.osm2po.converter;

import de.cm.osm2po.Config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Simple {@link NodeTagResolver}. Every node is valid.
 * <p>
 * All config keys start with a prefix, read from <code>nodeTagResolver.prefix</code>
 * (default <code>ntr</code>):
 * <pre>
 *     ntr.blockingBarriers = gate, bollard, ...   # barrier values that block the way
 *     ntr.clazz.key.value  = 1                    # POI class 1..127 (see nodeClazz.1.name)
 *     ntr.clazz.key        = 2                    # ... for any value of key
 * </pre>
 * Parts of a key like <code>[a|b]</code> are expanded into one key per alternative.
 * The first tag of a node that matches gives its class.
 */
public class DefaultNodeTagResolver implements NodeTagResolver {

	private static final String PREFIX_CLAZZ = "clazz";

	private Set<String> blockingBarriers = new HashSet<String>();
	private Map<String, Byte> clazzDesk = new HashMap<String, Byte>();

	private String name;
	private byte clazz;
	private boolean isLevelCrossing;
	private boolean isBarrier;

	@Override
	public TagResolver open(Config config) {
		String myPrefix = config.getProperty("nodeTagResolver.prefix", "ntr");

		for (String barrier : config.getProperty(myPrefix + ".blockingBarriers", "").split(",")) {
			blockingBarriers.add(barrier.trim());
		}

		String prefixClazz = myPrefix + "." + PREFIX_CLAZZ + ".";
		for (String key : config) {
			if (key.startsWith(prefixClazz)) {
				byte c = (byte) Integer.parseInt(config.getProperty(key).trim());
				for (String k : DefaultWayTagResolver.multiplyKey(key)) {
					clazzDesk.put(k.substring(prefixClazz.length()), c);
				}
			}
		}
		return this;
	}

	@Override
	public void onTags(long id) {
		name = null;
		clazz = CLAZZ_NULL;
		isLevelCrossing = false;
		isBarrier = false;
	}

	@Override
	public void onTag(String key, String value) {
		if ("name".equals(key)) {
			name = value;
		} else if ("railway".equals(key) && "level_crossing".equals(value)) {
			isLevelCrossing = true;
		} else if ("barrier".equals(key) && blockingBarriers.contains(value)) {
			isBarrier = true;
		}
		if (CLAZZ_NULL == clazz) {
			Byte c = clazzDesk.get(key + "." + value);
			if (null == c) {
				c = clazzDesk.get(key);
			}
			if (c != null) {
				clazz = c;
			}
		}
	}

	@Override
	public void onTagsComplete() {
	}

	@Override
	public void close() {
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public int getFlags() {
		return FLAGS_NULL;
	}

	@Override
	public byte getClazz() {
		return clazz;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isLevelCrossing() {
		return isLevelCrossing;
	}

	@Override
	public boolean isBarrier() {
		return isBarrier;
	}
}
