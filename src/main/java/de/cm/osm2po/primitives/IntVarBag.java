/*
 * Maps int keys to Var values by serializing each value into an in-memory RandomAccess cache and
 * storing only the offset where the entry starts in an IntLongBag. When the bag has no fixed var
 * type, each entry is prefixed with a type id byte, so reads can recreate the right Var through
 * VarTypeDesk. Every read path moves the single shared cache read position. It then tags any Const
 * result with its offset, which is what lets override rewrite that entry in place later.
 */
package de.cm.osm2po.primitives;

import java.util.Iterator;

/**
 * A bag for int key and var values.
 */
public class IntVarBag implements Var, Iterable<IntVarBag.KeyValue> {

  /**
   * Pairs a key with its deserialized value, as handed out by the iterator.
   */
  public class KeyValue {

    private int key;
    private Var value;


    public KeyValue(final int key, final Var value) {
      this.key = key;
      this.value = value;
    }


    public int getKey() {
      return key;
    }


    public Var getValue() {
      return value;
    }
  }


  /**
   * Keys mapped to byte offsets into cache; one key may hold several offsets, which getAll reads
   * back.
   */
  private IntLongBag bag = new IntLongBag();
  private RandomAccess cache;
  /**
   * TYPE_UNKNOWN means each entry carries its own type byte; any other value fixes the type for
   * all entries, and no byte is stored.
   */
  private byte varType;


  public IntVarBag() {
    this(VarTypeDesk.TYPE_UNKNOWN);
  }


  public IntVarBag(final byte varType) {
    this.varType = varType;
    cache = new RandomAccessMemory();
  }


  public int getSize() {
    return bag.getSize();
  }


  public void clear() {
    bag.clear();
    cache.clear();
  }


  public void close() {
    bag.clear();
    cache.close();
  }


  public void sort() {
    bag.sort();
  }


  public void add(final int key, final Var var) {
    // The write index taken before writing is the offset where this entry begins, so it is the
    // value the bag stores for the key.
    final long idx = cache.getWriteIndex();
    writeToCacheTypeSafe(var);
    bag.add(key, idx);
    if (var instanceof Const) {
      ((Const) var).setReadIndex(idx);
    }
  }


  public Var getAt(final int idx) {
    Var var = null;

    long index = bag.getValues().get(idx);
    cache.setReadIndex(index);

    if (index != LongArray.NULLVALUE) {
      cache.setReadIndex(index);
      var = readFromCacheTypeSafe();
      if (var instanceof Const) {
        ((Const) var).setReadIndex(index);
      }
    }

    return var;
  }


  public void override(final Const cvar) {
    // Saving and restoring the write index means the rewrite at the Const's own offset leaves
    // later add calls appending at the end of the cache.
    final long savedWriteIndex = cache.getWriteIndex();
    cache.setWriteIndex(cvar.getReadIndex());
    writeToCacheTypeSafe(cvar);
    cache.setWriteIndex(savedWriteIndex);
  }


  public Var get(final int key) {
    Var var = null;

    // An absent key yields NULLVALUE, and then null is returned.
    long index = bag.get(key);

    if (index != LongArray.NULLVALUE) {
      cache.setReadIndex(index);
      var = readFromCacheTypeSafe();
      if (var instanceof Const) {
        ((Const) var).setReadIndex(index);
      }
    }

    return var;
  }


  public Var[] getAll(final int key) {
    Var[] vars = null;

    // A null result means the key is absent; otherwise each offset is decoded in the order the bag
    // returns them.
    long[] indexes = bag.getAll(key);
    if (null == indexes) {
      return null;
    }

    int nVars = indexes.length;
    vars = new Var[nVars];

    for (int i = 0; i < nVars; i++) {
      cache.setReadIndex(indexes[i]);
      vars[i] = readFromCacheTypeSafe();
      if (vars[i] instanceof Const) {
        ((Const) vars[i]).setReadIndex(indexes[i]);
      }
    }

    return vars;
  }


  private void writeToCacheTypeSafe(final Var var) {
    // write class type safe
    if (VarTypeDesk.TYPE_UNKNOWN == varType) {
      byte type = VarTypeDesk.typeIdOf(var.getClass());
      cache.writeByte(type);
    }

    // write var
    var.writeToStream(cache);
  }


  private Var readFromCacheTypeSafe() {

    // Mirrors writeToCacheTypeSafe: the type byte is consumed only when one was written.
    byte type = varType;
    if (VarTypeDesk.TYPE_UNKNOWN == type) {
      type = cache.readByte();
    }

    final Var var = VarTypeDesk.create(type);
    var.readFromStream(cache);

    return var;

  }


  @Override
  public Var readFromStream(final InStream inStream) {
    throw new RuntimeException("Not yet implemented");
  }


  @Override
  public void writeToStream(final OutStream outStream) {
    throw new RuntimeException("Not yet implemented");
  }


  @Override
  public Iterator<KeyValue> iterator() {
    return new Iterator<KeyValue>() {

      private int i = 0;
      // Walks the bag's parallel key and offset arrays by position, so entries come in the bag's
      // current order.
      private IntArray keys = bag.getKeys();
      private LongArray values = bag.getValues();
      private RandomAccess thisCache = cache;
      private int nKeys = keys.getSize();


      @Override
      public boolean hasNext() {
        return i < nKeys;
      }


      @Override
      public KeyValue next() {
        int key = keys.get(i);
        long idx = values.get(i);
        i++;

        thisCache.setReadIndex(idx);
        Var var = readFromCacheTypeSafe();
        if (var instanceof Const) {
          ((Const) var).setReadIndex(idx);
        }

        return new KeyValue(key, var);
      }


      @Override
      public void remove() {
        throw new UnsupportedOperationException("Remove not supported");
      }
    };
  }

}
