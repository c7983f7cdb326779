/*
 * Maps long keys to long values with separate chaining over parallel growable arrays. put and get
 * hash a key to a bucket in map, whose entry is the first slot of a chain threaded through nexts,
 * and compare keys along that chain. remove unlinks a slot, marks its key NULLVALUE and stacks the
 * slot in reuseArray, so the next new entry fills it before the arrays grow. Collision statistics
 * change only when put appends to a non-empty bucket. The stream methods save and restore just the
 * live pairs.
 */
package de.cm.osm2po.primitives;

import de.cm.osm2po.misc.Utils;

/**
 * A map structure for longs: long => long.
 * 
 * Long.MIN_VALUE is reserved as NULLVALUE.
 * 
 */
public class LongLongHashMap implements Var {
  
  /**
   * Marks freed slots in keys and is what get and remove return for an absent key, so a stored
   * value equal to it looks absent.
   */
  public static final long NULLVALUE = Long.MIN_VALUE;
  
  /**
   * keys, values and nexts are parallel by slot; nexts links a slot to the next one in its bucket,
   * and Integer.MIN_VALUE ends the chain.
   */
  private LongArray keys = new LongArray();
  private LongArray values = new LongArray();
  private IntArray nexts = new IntArray();
  
  private int size; // number of entries
  private int hashSize; // modulo divisor
  private int collisionsMax;
  private int collisionsSum = 0;
  
  /**
   * Bucket heads by hash index; Integer.MIN_VALUE is treated as an empty bucket.
   */
  private IntArray map = new IntArray();
  
  /**
   * Stack of freed slots, with reuseArraySize as its height.
   */
  private IntArray reuseArray = new IntArray();
  private int reuseArraySize = 0;
  
  /**
   * size should be a prime so find the next higher prime number.
   */
  public LongLongHashMap() {
    this(1048576); // ~ 1M
  }
  
  /**
   * size should be a prime so find the next higher prime number.
   */
  public LongLongHashMap(int hashSize) {
    this.hashSize = (int) Utils.findNextPrime(hashSize);
  }
  
  public LongArray getRawKeys() {
    return keys;
  }
  
  /**
   * Returns all keys that are currently in use.
   */
  public long[] getKeys() {
    long[] ks = new long[size];
    int nKeys = keys.getSize();
    
    for (int i = 0, j = 0; i < nKeys; i++) {
      long key = keys.get(i);
      if (NULLVALUE != key) {
        ks[j++] = key;
      }
    }
    
    return ks;
  }
  
  public void clear() {
    keys.clear();
    values.clear();
    nexts.clear();
    map.clear();
    reuseArray.clear();
    collisionsMax = 0;
    collisionsSum = 0;
    size = 0;
    reuseArraySize = 0;
  }
  
  public int getSize() {
    return size;
  }
  
  public int getHashSize() {
    return hashSize;
  }
  
  public int getCollisionsMax() {
    return collisionsMax;
  }
  
  public double getCollisionsAvg() {
    if (collisionsSum == 0) {
      return 0d;
    }
    return (double) collisionsSum / size;
  }
  
  private int calcHashMapIndex(long key) {
    // For example, hashSize 7 and key -15 give 15 % 7 = 1.
    return (int) (StrictMath.abs(key) % hashSize);
  }
  
  private int addNewKeyValue(int prevIndex, long key, long value) {
    int index;
    if (reuseArraySize > 0) {
      index = reuseArray.get(--reuseArraySize);
    } else {
      index = keys.getSize();
    }
    ++size;
    keys.set(index, key);
    values.set(index, value);
    nexts.set(index, Integer.MIN_VALUE); // a reused slot must not keep its old link
    // A new bucket head gets Integer.MIN_VALUE here, and put links it from map instead.
    if (prevIndex != Integer.MIN_VALUE) {
      nexts.set(prevIndex, index);
    }
    return index;
  }
  
  public void put(long key, long value) {
    
    int hashIndex = calcHashMapIndex(key);
    int hashEntry = map.get(hashIndex);
    
    if (Integer.MIN_VALUE == hashEntry) {
      // slot is empty
      int kvIndex = addNewKeyValue(Integer.MIN_VALUE, key, value);
      map.set(hashIndex, kvIndex);
      
    } else {
      // collision
      int listCount = 0;
      int lastKvIndex = Integer.MIN_VALUE;
      
      // An equal key only has its value replaced, leaving size and statistics alone; otherwise the
      // walk ends on the tail slot that the new entry is linked after.
      for (int kvIndex = hashEntry; kvIndex != Integer.MIN_VALUE; kvIndex = nexts.get(kvIndex)) {
        listCount++;
        long foundKey = keys.get(kvIndex);
        if (foundKey == key) {
          values.set(kvIndex, value); // override
          return;
        }
        lastKvIndex = kvIndex;
      }
      addNewKeyValue(lastKvIndex, key, value);
      
      // collision statistics
      if (listCount > collisionsMax) {
        collisionsMax = listCount;
      }
      collisionsSum += listCount;
    }
  }
  
  public long get(long key) {
    long foundValue = NULLVALUE;
    int hashIndex = calcHashMapIndex(key);
    int kvIndex = map.get(hashIndex);
    
    for (; kvIndex != Integer.MIN_VALUE; kvIndex = nexts.get(kvIndex)) {
      long foundKey = keys.get(kvIndex);
      if (foundKey == key) {
        foundValue = values.get(kvIndex);
        break;
      }
    }
    return foundValue;
  }
  
  public long remove(long key) {
    int hashIndex = calcHashMapIndex(key);
    if (hashIndex != Integer.MIN_VALUE) {
      int kvIndex = map.get(hashIndex);
      int lastKvIndex = Integer.MIN_VALUE;
      
      for (; kvIndex != Integer.MIN_VALUE; kvIndex = nexts.get(kvIndex)) {
        long foundKey = keys.get(kvIndex);
        if (foundKey == key) {
          int next = nexts.get(kvIndex);
          if (lastKvIndex == Integer.MIN_VALUE) {
            // remove in front of bucket.
            map.set(hashIndex, next);
          } else {
            // remove in middle or at end of bucket.
            nexts.set(lastKvIndex, next);
          }
          // Marking the slot NULLVALUE lets getKeys and writeToStream skip it; its value stays
          // readable for the return below.
          keys.set(kvIndex, NULLVALUE);
          reuseArray.set(reuseArraySize++, kvIndex);
          size--;
          return values.get(kvIndex);
        }
        lastKvIndex = kvIndex;
      }
    }
    return NULLVALUE;
  }
  
  @Override
  public void writeToStream(OutStream outStream) {
    outStream.writeInt(size); // Write size
    
    // skip slots of removed entries
    int nKeys = keys.getSize();
    for (int i = 0; i < nKeys; i++) {
      long key = keys.get(i);
      if (NULLVALUE != key) {
        outStream.writeLong(key);
        outStream.writeLong(values.get(i));
      }
    }
  }
  
  @Override
  public Var readFromStream(InStream inStream) {
    // Rebuilt through put, so entries get fresh slots and chains.
    clear();
    
    int size = inStream.readInt();
    
    for (int i = 0; i < size; i++) {
      long key = inStream.readLong();
      long value = inStream.readLong();
      put(key, value);
    }
    return this;
  }
}
