/*
 * Callback contract for reading an element's tags and then reporting validity, flags, clazz and
 * name.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;

public interface TagResolver {

  byte CLAZZ_NULL = 0;
  int FLAGS_NULL = 0;

  TagResolver open(Config config);

  void close();

  void onTags(long id);

  void onTag(String key, String value);

  void onTagsComplete();

  boolean isValid();

  int getFlags();

  byte getClazz();

  String getName();
}
