/*
 * Resolves the tags of one relation at a time. onTags resets the name, kind and restriction flag,
 * and onTag fills them from the name, type and restriction tags. isValid then accepts only
 * restrictions whose restriction value is one of the nine known kinds.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;

/**
 * Simple {@link RelationTagResolver}. Only turn restrictions
 * (<code>type=restriction</code>) are valid. Their kind is
 * the relation's clazz (-127..-119, upper three bits 100),
 * see {@link de.cm.osm2po.model.Restriction#clazzToString(byte)}.
 */
public class DefaultRelationTagResolver implements RelationTagResolver {

	private static final String[] RESTRICTIONS = {
		"no_left_turn", "only_left_turn", "no_right_turn", "only_right_turn",
		"no_straight_on", "only_straight_on", "no_u_turn", "no_entry", "no_exit"};

	private String name;
	private byte clazz;
	private boolean isRestriction;

	@Override
	public TagResolver open(Config config) {
		return this;
	}

	@Override
	public void onTags(long id) {
		name = null;
		clazz = CLAZZ_NULL;
		isRestriction = false;
	}

	@Override
	public void onTag(String key, String value) {
		if ("name".equals(key)) {
			name = value;
		} else if ("type".equals(key)) {
			isRestriction = "restriction".equals(value);
		} else if ("restriction".equals(key)) {
			for (int i = 0; i < RESTRICTIONS.length; i++) {
				if (RESTRICTIONS[i].equals(value)) {
					// The kind is -127 plus the array index. For example, no_right_turn at index 2
					// gives -125 and no_exit at index 8 gives -119. An unknown value leaves clazz
					// unchanged.
					clazz = (byte) (-127 + i);
				}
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
		// Both type=restriction and a known restriction value are needed. Their tag order does not
		// matter, because each tag sets its own field.
		return isRestriction && clazz != CLAZZ_NULL;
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
}
