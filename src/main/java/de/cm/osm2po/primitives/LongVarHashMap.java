package de.cm.osm2po.primitives;

/**
 * A map structure for longs: long => Var.
 * Uses a LongLongHashMap internally so long.MIN_VALUE is reserved.
 *
 */
public class LongVarHashMap {

  /**
   * Value stored for a key that was put with null. It sits next to the absent marker, so it never
   * collides with it as a record index.
   */
  public static final long NULLOBJECT = LongLongHashMap.NULLVALUE + 1;

  private RandomAccess cache;
  private LongLongHashMap map;
  private Class<? extends Var> varClass = null;

  /**
   * Hash size should be a prime so findNextPrime will be called
   */
  public LongVarHashMap() {
    this(1048576);
  }

  /**
   * @param hashSize should be a prime so findNextPrime will be called
   */
  public LongVarHashMap(int hashSize) {
    cache = new RandomAccessMemory();
    map = new LongLongHashMap(hashSize);
  }

  /**
   * @param varClass Type safe to only allow Var's from this class.
   */
  public LongVarHashMap(Class<? extends Var> varClass, int hashSize) {
    this(hashSize);
    this.varClass = varClass;
  }

  /**
   * @param varClass Type safe to only allow Var's from this class.
   */
  public LongVarHashMap(Class<? extends Var> varClass) {
    this();
    this.varClass = varClass;
  }

  /**
   * @param hashSize should be a prime so findNextPrime will be called
   */
  public LongVarHashMap(byte varType, int hashSize) {
    this(hashSize);
    this.varClass = VarTypeDesk.create(varType).getClass();
  }

  public void clear() {
    cache.clear();
    map.clear();
  }

  public boolean isEmpty() {
    return map.getSize() == 0;
  }

  /**
   * Raw key array of the underlying map. Unused slots hold LongLongHashMap.NULLVALUE and must be
   * skipped.
   */
  public LongArray getKeys() {
    return map.getRawKeys();
  }

  public int getCollisionsMax() {
    return map.getCollisionsMax();
  }

  public double getCollisionsAvg() {
    return map.getCollisionsAvg();
  }

  @Override
  public String toString() {
    int maxi = 10;
    long[] keys = map.getKeys();
    int nKeys = keys.length;

    String s = "Keys:" + nKeys;

    int i;
    for (i = 0; i < nKeys && i < maxi; i++) {
      long key = keys[i];
      Var var = get(key);
      s += "\n[" + key + "] = " + var.toString();
    }

    if (maxi == i) {
      s += "\n" + (nKeys - maxi) + " more...";
    }
    return s;
  }

  public void put(long key, Var var) {
    if (null == var) {
      if (null == this.varClass) {
        throw new IllegalStateException("cannot put(null). VarType is unknown");
      }
      // No record is written. get later returns a fresh varClass instance, which is why a null put
      // needs a known varClass.
      map.put(key, LongVarHashMap.NULLOBJECT);
    } else {
      // check type safety
      if (null != this.varClass && !var.getClass().equals(this.varClass)) {
        throw new IllegalStateException(
            "Cannot put objects of class " + var.getClass().getSimpleName());
      }

      // remember writeIndex
      long writeIndex = cache.getWriteIndex();

      // update pointer
      map.put(key, writeIndex);

      // write into the cache
      writeToCacheTypeSafe(var);

      // propagate cache read index
      if (var instanceof Const) {
        ((Const) var).setReadIndex(writeIndex);
      }
    }
  }

  /**
   * @return the Var previously set for this key or null if key was unknown
   */
  public Var get(long key) {
    long idx = map.get(key);
    Var var = null;

    if (Long.MIN_VALUE != idx) {  // when key exists
      if (LongVarHashMap.NULLOBJECT == idx) { // key exists on NULL-object
        try {
          // Each call yields a new default instance for a null entry, not a shared one.
          var = varClass.newInstance();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      } else {
        // Moves the shared cache read position, so reads through this map are not independent of
        // each other.
        cache.setReadIndex(idx);
        var = readFromCacheTypeSafe();
        if (var instanceof Const) {
          ((Const) var).setReadIndex(idx);
        }
      }
    }
    return var;
  }

  public boolean contains(long key) {
    return map.get(key) != Long.MIN_VALUE;
  }

  public boolean isNull(long key) {
    return map.get(key) == LongVarHashMap.NULLOBJECT;
  }

  /**
   * Var can only be overwritten if Var class is of same size
   */
  public void override(Const cvar) {
    // Writes in place at the record's start and then restores the append position. A record of a
    // different length would spill into the following record.
    long savedWriteIndex = cache.getWriteIndex();
    cache.setWriteIndex(cvar.getReadIndex());
    writeToCacheTypeSafe(cvar);
    cache.setWriteIndex(savedWriteIndex);
  }

  private void writeToCacheTypeSafe(Var var) {
    if (null == this.varClass) {
      // Without a fixed varClass, each record starts with a type byte so readFromCacheTypeSafe can
      // recreate the right class.
      byte type = VarTypeDesk.typeIdOf(var.getClass());
      cache.writeByte(type);
    }
    var.writeToStream(cache);
  }

  private Var readFromCacheTypeSafe() {
    Var var;
    if (null == this.varClass) {
      byte type = cache.readByte();
      var = VarTypeDesk.create(type);
    } else {
      try {
        var = varClass.newInstance();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    var.readFromStream(cache);
    return var;
  }
}
