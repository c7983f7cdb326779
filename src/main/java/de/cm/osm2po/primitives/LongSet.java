/*
 * Keeps distinct long keys by separate chaining: map holds each bucket's first slot, nexts links
 * the slots of a bucket, and Integer.MIN_VALUE ends a chain or marks an empty bucket. add appends
 * a new slot only after walking the chain without finding a match. remove unlinks the slot and
 * leaves Long.MIN_VALUE in it for good, so keys only grows while size counts live keys, and
 * getKeys skips the holes.
 */
package de.cm.osm2po.primitives;

import de.cm.osm2po.misc.Utils;

public class LongSet {
  
  private LongArray keys = new LongArray();
  private IntArray nexts = new IntArray();
  
  private int size; // number of entries
  private int hashSize; // modulo divisor
  /**
   * Longest chain walked by any appending add, not a running total.
   */
  private int collisions;
  
  private IntArray map = new IntArray();
  
  /**
   * size should be a prime so find the next higher prime number.
   */
  public LongSet() {
    this(1048576); // ~ 1M
  }
  
  /**
   * size should be a prime so find the next higher prime number.
   */
  public LongSet(int hashSize) {
    this.hashSize = (int) Utils.findNextPrime(hashSize);
  }
  
  public void clear() {
    keys.clear();
    nexts.clear();
    map.clear();
    collisions = 0;
    size = 0;
  }
  
  public int getSize() {
    return size;
  }
  
  public int getHashSize() {
    return hashSize;
  }
  
  public int getCollisions() {
    return collisions;
  }
  
  private int calcHashMapIndex(long key) {
    return (int) (StrictMath.abs(key) % hashSize);
  }
  
  private int addNewKey(int prevIndex, long key) {
    ++size;
    // Slots freed by remove are never reused; new keys always go at the end.
    int index = keys.getSize();
    keys.set(index, key);
    if (prevIndex != Integer.MIN_VALUE) {
      nexts.set(prevIndex, index);
    }
    return index;
  }
  
  public void add(long key) {
    
    int hashIndex = calcHashMapIndex(key);
    int hashEntry = map.get(hashIndex);
    
    if (Integer.MIN_VALUE == hashEntry) {
      // slot is empty
      int index = addNewKey(Integer.MIN_VALUE, key);
      map.set(hashIndex, index);
      
    } else {
      // collision
      int listCount = 0;
      int lastIndex = Integer.MIN_VALUE;
      
      for (int index = hashEntry; index != Integer.MIN_VALUE; index = nexts.get(index)) {
        listCount++;
        long foundKey = keys.get(index);
        // Duplicates return here, changing neither size nor collisions.
        if (foundKey == key) {
          return;
        }
        lastIndex = index;
      }
      addNewKey(lastIndex, key);
      
      // For example, a bucket already holding 3 keys raises collisions to at least 3.
      if (listCount > collisions) {
        collisions = listCount;
      }
    }
  }
  
  
  public boolean remove(long key) {
    
    int hashIndex = calcHashMapIndex(key);
    int hashEntry = map.get(hashIndex);
    
    if (hashEntry != Integer.MIN_VALUE) {
      
      int lastKvIndex = Integer.MIN_VALUE;
      
      for (int kvIndex = hashEntry; kvIndex != Integer.MIN_VALUE; kvIndex = nexts.get(kvIndex)) {
        long foundKey = keys.get(kvIndex);
        if (foundKey == key) {
          // remove found entry
          int next = nexts.get(kvIndex);
          if (lastKvIndex == Integer.MIN_VALUE) {
            // remove in front of bucket.
            map.set(hashIndex, next);
          } else {
            // remove in middle or at end of bucket.
            nexts.set(lastKvIndex, next);
          }
          // The hole stays in keys; getKeys skips it by this marker.
          keys.set(kvIndex, Long.MIN_VALUE);
          size--;
          return true;
        }
        lastKvIndex = kvIndex;
      }
    }
    return false;
  }
  
  public boolean contains(long key) {
    
    int hashIndex = calcHashMapIndex(key);
    
    // Only this bucket's chain is walked, so the cost follows its length.
    for (int index = map.get(hashIndex); index != Integer.MIN_VALUE; index = nexts.get(index)) {
      long foundKey = keys.get(index);
      if (foundKey == key) return true;
    }
    return false;
  }
  
  /**
   * Returns all keys that are currently in use.
   */
  public long[] getKeys() {
    // Sized by live keys, which the loop fills exactly by skipping holes.
    long[] ks = new long[size];
    int nKeys = keys.getSize();
    
    for (int i = 0, j = 0; i < nKeys; i++) {
      long key = keys.get(i);
      if (Long.MIN_VALUE != key) {
        ks[j++] = key;
      }
    }
    
    return ks;
  }
}
