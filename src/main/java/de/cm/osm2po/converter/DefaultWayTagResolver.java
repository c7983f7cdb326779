package de.cm.osm2po.converter;

import de.cm.osm2po.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Simple {@link WayTagResolver} reusable for many, not all, cases.
 * <p>
 * All config keys start with a prefix, read from <code>wayTagResolver.prefix</code>
 * (default <code>wtr</code>):
 * <pre>
 *     wtr.flagList         = car, bicycle, ...       # flag names, bit positions in listed order
 *     wtr.finalMask        = car|bicycle             # way is valid only if one of these flags remains
 *     wtr.shuttleTrainMask = car|rail
 *     wtr.polyMask         = ...
 *     wtr.maxSpeedTags     = maxspeed, ...
 *     wtr.tag.key.value    = level, clazz, kmh, flags
 *     wtr.allow.key.value  = flags
 *     wtr.deny.key.value   = flags
 * </pre>
 * Flags are names from the flag list or raw int values prefixed with <code>$</code>,
 * separated by <code>|</code>. Parts of a key like <code>[a|b]</code> are expanded
 * into one key per alternative.
 */
public class DefaultWayTagResolver implements WayTagResolver {


	// #####################################################################

	/**
	 * Flag name mapped to its bit position.
	 */
	private Map<String, Integer> flags = new HashMap<String, Integer>();

	/**
	 * Config keys without prefix mapped to their parsed values:
	 * Integer flags for <code>allow.*</code> and <code>deny.*</code>,
	 * Object[] of Integers for <code>tag.*</code>.
	 */
	private Map<String, Object> tagDesk = new HashMap<String, Object>();


	// #####################################################################

	private int accessAllowedFlags;
	private int accessDeniedFlags;

	private int lastMainTypeLevel = Integer.MAX_VALUE;

	private int finalFlags;
	private int shuttleTrainFlags;
	private int polyMask;

	private String[] maxSpeedTags;
	private int lastMaxSpeedTagsIndex;
	private String name;
	private String ref;
	private boolean isRefLeadingName;

	private byte clazz;
	private int oneWay;
	private boolean isRoundabout;
	private int kmh;
	private int height;

	// #####################################################################

	private static final String PREFIX_DENY = "deny";
	private static final String PREFIX_ALLOW = "allow";
	private static final String PREFIX_MAINTAG = "tag";

	// #####################################################################

	@Override
	public TagResolver open(Config config) {
		String myPrefix = config.getProperty("wayTagResolver.prefix", "wtr");

		// Reset here so that reopening without the key turns maxspeed parsing off.
		maxSpeedTags = null;
		String maxSpeedTagsKey = myPrefix + ".maxSpeedTags";
		String maxSpeedTagsVal = config.getProperty(maxSpeedTagsKey);
		if (maxSpeedTagsVal != null) {
			String[] tags = maxSpeedTagsVal.split(",");
			maxSpeedTags = new String[tags.length];
			for (int i = 0; i < tags.length; i++) {
				maxSpeedTags[i] = tags[i].trim();
			}
		}

		String[] strFlags = config.getProperty(myPrefix + ".flagList", "car").split(",");
		for (int i = 0; i < strFlags.length; i++) {
			// Bit positions follow the list order; a duplicated name keeps its last position.
			flags.put(strFlags[i].trim(), i);
		}

		// Minus one sets every bit, so without a finalMask any remaining flag makes a way valid.
		finalFlags = -1;
		String strFinalFlags = config.getProperty(myPrefix + ".finalMask");
		if (strFinalFlags != null) {
			finalFlags = flags2int(strFinalFlags);
		}

		String strShuttleTrainFlags = config.getProperty(myPrefix + ".shuttleTrainMask");
		if (strShuttleTrainFlags != null) {
			shuttleTrainFlags = flags2int(strShuttleTrainFlags);
		}

		String strPolyMask = config.getProperty(myPrefix + ".polyMask");
		if (strPolyMask != null) {
			polyMask = flags2int(strPolyMask);
		}

		// Now copy all config tags starting with prefix into data maps
		int myNameLen = myPrefix.length();

		String prefixDeny = myPrefix + "." + PREFIX_DENY;
		String prefixAllow = myPrefix + "." + PREFIX_ALLOW;

		String prefixMainTag = myPrefix + "." + PREFIX_MAINTAG;

		for (String key : config) {
			if (key.startsWith(prefixAllow) || key.startsWith(prefixDeny)) {
				String value = config.getProperty(key);
				for (String k : multiplyKey(key)) {
					// Strips the prefix and its dot, so stored keys look like "allow.key.value",
					// matching the lookups in onTag.
					String strKey = k.substring(myNameLen + 1);
					tagDesk.put(strKey, flags2int(value));
				}
			}

			if (key.startsWith(prefixMainTag)) {
				String value = config.getProperty(key);
				for (String k : multiplyKey(key)) {
					String strKey = k.substring(myNameLen + 1);
					tagDesk.put(strKey, mainTagParams2objArr(value));
				}
			}
		}
		return this;
	}

	/**
	 * Expand key (as in config) to get multiple keys.
	 *
	 * @param key Key like <code>a.[b|c].d</code>
	 * @return Expanded keys like <code>a.b.d, a.c.d</code>
	 */
	static List<String> multiplyKey(String key) {
		List<String> keyList = new ArrayList<String>();
		List<String> retList = new ArrayList<String>();
		keyList.add(key);
		// Expands one bracket group per pass, so "a.[b|c].[d|e]" becomes a.b.d, a.b.e, a.c.d and
		// a.c.e. A "[" with no later "]" makes pos2 -1 and the substring throws.
		while (!keyList.isEmpty()) {
			String k = keyList.remove(0);
			int pos1 = k.indexOf("[");
			if (-1 == pos1) {
				retList.add(k);
			} else {
				int pos2 = k.indexOf("]", pos1);
				String before = k.substring(0, pos1);
				String subst = k.substring(pos1 + 1, pos2);
				String after = k.substring(pos2 + 1);
				String[] tokens = subst.split("\\|");
				for (String t : tokens) {
					k = before + t.trim() + after;
					keyList.add(k);
				}
			}
		}
		return retList;
	}

	/**
	 * Dealing with main tag settings
	 *
	 * @param paramsCsv Something like <code>level, clazz, kmh, flags</code>
	 * @return Integer values, the fourth one converted from flags
	 */
	private Object[] mainTagParams2objArr(String paramsCsv) {
		String[] params = paramsCsv.split(",");
		int paramsCount = params.length;
		Object[] objs = new Object[paramsCount];
		for (int i = 0; i < paramsCount; i++) {
			int objIntValue = 0;
			// Index 3 is parsed as flags and the others as plain ints. Fewer than four values are
			// allowed, and values past the fourth are ignored by onMainTag.
			if (i == 3) {
				objIntValue = flags2int(params[i]);
			} else {
				objIntValue = Integer.valueOf(params[i].trim());
			}
			objs[i] = objIntValue;
		}
		return objs;
	}

	/**
	 * Converts a flag list to an int OR-ed up.
	 *
	 * @param flags The flag list looks like <code>car|pedestrian|$16</code>.
	 * @return Converted int
	 */
	private int flags2int(String flags) {
		String[] strFlags = flags.split("\\|");
		int bits = 0;
		for (int i = 0; i < strFlags.length; i++) {
			String strFlag = strFlags[i].trim();
			int bitVal = 0;
			try {
				if (strFlag.startsWith("$")) {
					bitVal = Integer.valueOf(strFlag.substring(1).trim());
				} else {
					// An undeclared name yields null and fails on unboxing; a "$" value that is
					// not an int fails to parse. Both end up as the IllegalArgumentException
					// below.
					int bitPos = this.flags.get(strFlag);
					bitVal = 1 << bitPos;
				}
				bits |= bitVal;
			} catch (Throwable t) {
				throw new IllegalArgumentException("Flag '" + strFlag + "' not declared");
			}
		}
		return bits;
	}
	// #####################################################################

	@Override
	public void onTags(long entityId) {
		// Resets all per-way state; onTags must run before each way's tags, or values leak between
		// ways.
		name = null;
		ref = null;
		isRefLeadingName = false;
		clazz = CLAZZ_NULL;
		oneWay = ONEWAY_NO;
		kmh = 0;
		height = 0;
		isRoundabout = false;
		accessDeniedFlags = 0;
		accessAllowedFlags = 0;
		lastMainTypeLevel = Integer.MAX_VALUE;
		lastMaxSpeedTagsIndex = 0;
	}

	@Override
	public void onTag(String key, String value) {
		// Without this, the concatenations below would build keys ending in "null".
		if (null == key) {
			key = "";
		}
		if ("name".equals(key)) {
			name = value;
		} else if ("ref".equals(key)) {
			ref = value;
		} else if ("oneway".equals(key)) {
			if ("yes".equals(value) || "1".equals(value) || "true".equals(value)) {
				oneWay = ONEWAY_YES;
			} else if ("-1".equals(value) || "reverse".equals(value)) {
				oneWay = ONEWAY_YES_REVERSED;
			} else if (value.startsWith("yes") || value.startsWith("true")) {
				oneWay = ONEWAY_YES_UNKNOWN;
			}
		} else if ("height".equals(key)) {
			try {
				height = Integer.valueOf(value);
			} catch (Exception ignore) {
			}
		} else if ("junction".equals(key) && "roundabout".equals(value)) {
			isRoundabout = true;
		} else if ("highway".equals(key) && "motorway".equals(value)) {
			isRefLeadingName = true;
		} else if (null != maxSpeedTags) {
			// Only tags listed after the last matched one may override the speed
			for (int i = lastMaxSpeedTagsIndex; i < maxSpeedTags.length; i++) {
				if (maxSpeedTags[i].equals(key)) {
					try {
						String v = value.trim().toLowerCase();
						boolean isMph = false;
						if (v.endsWith("mph")) {
							v = v.substring(0, v.length() - 3).trim();
							isMph = true;
						} else if (v.endsWith("kmh")) {
							v = v.substring(0, v.length() - 3).trim();
						}
						kmh = Integer.parseInt(v);
						if (isMph) {
							// Truncates, so 30 mph becomes 48 km/h.
							kmh = (int) (kmh * 1.609344);
						}
						// Only entries after this one may override the speed from now on. With the
						// list "a, b", a matching "b" still overrides "a", but a later "a" is
						// ignored once "b" has matched.
						lastMaxSpeedTagsIndex = i + 1;
						break;
					} catch (Exception ignore) {

					}
				}
			}
		}

		String mapKey;

		// First check main type related tags
		mapKey = PREFIX_MAINTAG + "." + key + "." + value;
		Object[] mainParams = (Object[]) tagDesk.get(mapKey);

		if (null == mainParams) {
			mapKey = PREFIX_MAINTAG + "." + key;
			mainParams = (Object[]) tagDesk.get(mapKey);
		}

		if (null != mainParams) {
			onMainTag(mainParams);
		}

		// Now allow flags
		mapKey = PREFIX_ALLOW + "." + key + "." + value;
		Integer adFlags = (Integer) tagDesk.get(mapKey);

		if (null == adFlags) {
			mapKey = PREFIX_ALLOW + "." + key;
			adFlags = (Integer) tagDesk.get(mapKey);
		}

		if (null != adFlags) {
			accessAllowedFlags |= adFlags;
		}

		// And deny flags
		mapKey = PREFIX_DENY + "." + key + "." + value;
		adFlags = (Integer) tagDesk.get(mapKey);

		if (null == adFlags) {
			mapKey = PREFIX_DENY + "." + key;
			adFlags = (Integer) tagDesk.get(mapKey);
		}

		if (null != adFlags) {
			accessDeniedFlags |= adFlags;
		}
	}

	/**
	 * Applies level, clazz, kmh and flags. A main tag only takes effect if its
	 * level is lower than the lowest level seen so far for this way.
	 */
	private void onMainTag(Object[] params) {
		for (int i = 0; i < params.length; i++) {
			int intVal = (Integer) params[i];

			switch (i) {
				case 0:
					// Lower numbers win. A main tag with an equal or higher level returns before
					// touching clazz, kmh or flags.
					if (intVal < lastMainTypeLevel) {
						lastMainTypeLevel = intVal;
					} else {
						return;
					}
					break;
				case 1:
					// Keeps the class within 1..127, so the cast to a signed byte never wraps.
					if (intVal <= 0 || intVal > (1 << 7) - 1) {
						throw new RuntimeException("Class must be a positive byte value between 1 and 127");
					}
					clazz = (byte) intVal;
					break;
				case 2:
					// Keeps a speed that is already set, whether from an earlier maxspeed tag or
					// an earlier main tag. A maxspeed tag that comes later still overwrites it.
					if (kmh == 0) {
						kmh = intVal;
					}
					break;
				case 3:
					accessAllowedFlags |= intVal;
					break;
			}
		}
	}

	// #####################################################################

	@Override
	public String getName() {
		if (null == name) {
			return ref;
		}
		// For motorways the ref comes first, as in "ref - name".
		if (ref != null && isRefLeadingName) {
			return ref + " - " + name;
		}
		return name;
	}

	@Override
	public String getMeta() {
		return null;
	}

	@Override
	public int getFlags() {
		// Deny always beats allow, whatever order the tags arrive in.
		return (accessAllowedFlags & (~accessDeniedFlags));
	}

	@Override
	public byte getClazz() {
		return clazz;
	}

	@Override
	public int getOneWayType() {
		// Applies only when no oneway tag was set; the result is stored back into oneWay.
		if (oneWay == ONEWAY_NO && isRoundabout) {
			oneWay = ONEWAY_YES_ROUNDABOUT;
		}
		return oneWay;
	}

	@Override
	public void onTagsComplete() {
	}

	@Override
	public void close() {
	}

	@Override
	public boolean isValid() {
		// clazz is only set through a main tag, so a way without any main tag is never valid.
		return (clazz != CLAZZ_NULL && (finalFlags & getFlags()) != 0);
	}

	@Override
	public int getSpeedInKmh() {
		return kmh;
	}

	@Override
	public int getHeightInMeters() {
		return height;
	}

	@Override
	public boolean isShuttleTrain() {
		// Every bit of the mask must be present, and a zero mask disables the check.
		return shuttleTrainFlags != 0 && (getFlags() & shuttleTrainFlags) == shuttleTrainFlags;
	}

	@Override
	public boolean isPolygon() {
		return polyMask != 0 && (getFlags() & polyMask) == polyMask;
	}

	@Override
	public boolean isRoundabout() {
		return isRoundabout;
	}
}
