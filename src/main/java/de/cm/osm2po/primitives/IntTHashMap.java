/*
 * Maps int keys to objects by chaining entries through parallel slot arrays. A bucket array holds
 * the slot of each chain's head, while keys, values and nexts hold each entry and the slot of the
 * one after it. put, get, contains and remove pick a bucket with key & hashMask and walk its
 * chain. remove marks a slot with REMOVEDINDEX and stacks it for reuse by addNewKeyValue. The
 * bucket count grows only through rehash, which nothing in this class calls; isRehashNeeded
 * reports when entries outnumber buckets.
 */
package de.cm.osm2po.primitives;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Optimized replacement of a HashMap (dozens of millions elements and more).
 * Based on continuous Array and linked lists.
 * Heuristical resize behaviour.
 */
public class IntTHashMap<T> implements Iterable<T> {

  /**
   * Ends a chain and marks an empty bucket; it is never a valid slot index.
   */
  private static final int NULLINDEX    = -1;
  /**
   * Stored in nexts of a freed slot, so the slot scans in the iterator and toString can tell it
   * apart from a live entry that ends its chain with NULLINDEX.
   */
  private static final int REMOVEDINDEX = -2;

  /**
   * keys, values and nexts are parallel arrays indexed by slot, and addNewKeyValue grows all three
   * together.
   */
  private int[] keys;
  private Object[] values;
  private int[] nexts;
  /**
   * Number of slots ever handed out; it is not lowered by remove, so scans cover slots 0 to kvSize
   * - 1 and must skip freed ones.
   */
  private int kvSize;

  /**
   * Bucket heads, each the slot of its chain's first entry or NULLINDEX; the length is a power of
   * two, so masking with hashMask picks a bucket.
   */
  private int[] hash;
  private int hashMask;
  /**
   * Stack of freed slots with reuseArraySize as its top, so the most recently freed slot is reused
   * first.
   */
  private int[] reuseArray;
  private int reuseArraySize = 0;

  private int size;
  /**
   * Longest chain length minus one seen by put or rehash since the last clear or rehash.
   */
  private int collisions;
  /**
   * Number of non-empty buckets.
   */
  private int population;


  public IntTHashMap(final int capacity) {
    // Finds the smallest power of two above capacity, then doubles it once more; capacity 100
    // stops the loop at 128, giving 256 buckets and a mask of 255.
    int nBits = 0;
    int hashSize = 0;
    while (hashSize <= capacity) {
      nBits++;
      hashSize = 1 << nBits;
    }
    nBits++;
    hashSize = 1 << nBits;
    hashMask = hashSize - 1;
    hash = new int[hashSize];
    nexts = new int[capacity];
    keys = new int[capacity];
    values = new Object[capacity];
    // The free-slot stack starts at a fifth of capacity, and remove doubles it when it is full.
    reuseArray = new int[capacity / 5 + 1];
    // Filling the buckets with NULLINDEX is required, since the zeros of a new array would point
    // every bucket at slot 0.
    clear();
  }


  /**
   * Empties all buckets and resets the counters, but leaves old keys and values in the slot
   * arrays; they are unreachable and get overwritten as slots are handed out again.
   */
  public void clear() {
    collisions = 0;
    population = 0;
    size = 0;
    kvSize = 0;
    reuseArraySize = 0;
    Arrays.fill(hash, NULLINDEX);
  }


  public int getSize() {
    return size;
  }


  public int getHashSize() {
    return hashMask + 1;
  }


  public int getMaxCollisions() {
    return collisions;
  }


  public int getHashPopulation() {
    return population;
  }


  /**
   * Takes a freed slot if one exists, else the next fresh slot, doubling the slot arrays when
   * kvSize reaches their length. The new entry ends its chain and is linked after prevIndex when
   * that is a slot. Returns the slot.
   */
  private int addNewKeyValue(final int prevIndex, final int key, final T value) {
    final int index;
    if (reuseArraySize > 0) {
      index = reuseArray[--reuseArraySize];
    } else {
      int capacity = values.length;
      if (kvSize == capacity) {
        capacity *= 2;
        nexts = Arrays.copyOf(nexts, capacity);
        keys = Arrays.copyOf(keys, capacity);
        values = Arrays.copyOf(values, capacity);
      }
      index = kvSize++;
    }
    size++;

    keys[index] = key;
    values[index] = value;
    nexts[index] = NULLINDEX;

    if (prevIndex != NULLINDEX) {
      nexts[prevIndex] = index;
    }

    return index;
  }


  public void put(final int key, final T value) {
    // The mask keeps the bucket in range even for negative keys: with 256 buckets, -1 & 255 is 255
    // and 300 & 255 is 44.
    final int hashIndex = key & hashMask;

    int kvIndex = hash[hashIndex];

    // In an empty bucket the new entry becomes the head, and the bucket starts counting toward
    // population.
    if (NULLINDEX == kvIndex) {
      // no collission
      kvIndex = addNewKeyValue(NULLINDEX, key, value);
      hash[hashIndex] = kvIndex;
      population++;
    } else {
      // collission
      int listCount = 0;
      int lastKvIndex = NULLINDEX;
      while (kvIndex != NULLINDEX) {
        listCount++;

        final int foundKey = keys[kvIndex];
        // An existing key has its value replaced in place, leaving size and the chain unchanged.
        if (foundKey == key) {
          values[kvIndex] = value;
          return;
        }

        lastKvIndex = kvIndex;
        kvIndex = nexts[kvIndex];
      }
      // A new key is appended at the chain tail; listCount is the number of entries walked, so
      // growing a chain from one entry to two records 1.
      addNewKeyValue(lastKvIndex, key, value);
      if (listCount > collisions) {
        collisions = listCount;
      }
    }
  }


  @SuppressWarnings("unchecked")
  public T remove(final int key) {
    final int hashIndex = key & hashMask;

    if (NULLINDEX == hashIndex) {
      return null;
    }

    // 3 Pointer
    int prevKvIndex = NULLINDEX;
    int thisKvIndex = hash[hashIndex];
    int nextKvIndex;

    while (thisKvIndex != NULLINDEX) {
      nextKvIndex = nexts[thisKvIndex];

      final int foundKey = keys[thisKvIndex];
      if (foundKey == key) {

        // Unlinking the head moves the bucket to the next entry, and the bucket leaves population
        // only if that empties it.
        if (prevKvIndex == NULLINDEX) {
          hash[hashIndex] = nextKvIndex;
          if (nextKvIndex == NULLINDEX) {
            population--;
          }
        } else {
          nexts[prevKvIndex] = nextKvIndex;
        }

        final T removed = (T) values[thisKvIndex];
        // Dropping the value releases its reference, and REMOVEDINDEX marks the slot dead for the
        // slot scans, since kvSize stays as it was.
        values[thisKvIndex] = null;
        keys[thisKvIndex] = 0;
        nexts[thisKvIndex] = REMOVEDINDEX;
        size--;

        if (reuseArraySize == reuseArray.length) {
          reuseArray = Arrays.copyOf(reuseArray, reuseArray.length * 2);
        }
        reuseArray[reuseArraySize++] = thisKvIndex;

        return removed;
      }
      prevKvIndex = thisKvIndex;
      thisKvIndex = nextKvIndex;
    }
    return null;
  }


  /**
   * Unlike get, this tells a missing key apart from one mapped to null.
   */
  public boolean contains(final int key) {
    final int hashIndex = key & hashMask;

    int kvIndex = hash[hashIndex];

    while (kvIndex != NULLINDEX) {
      final int foundKey = keys[kvIndex];
      if (foundKey == key) {
        return true;
      }
      kvIndex = nexts[kvIndex];
    }

    return false;
  }


  @SuppressWarnings("unchecked")
  public T get(final int key) {
    // Stays null both for an absent key and for a key stored with a null value.
    T foundValue = null;
    final int hashIndex = key & hashMask;

    int kvIndex = hash[hashIndex];

    while (kvIndex != NULLINDEX) {
      final int foundKey = keys[kvIndex];
      if (foundKey == key) {
        foundValue = (T) values[kvIndex];
        break;
      }
      kvIndex = nexts[kvIndex];
    }

    return foundValue;
  }


  @Override
  public Iterator<T> iterator() {
    // Walks slots in index order, which is neither key nor insertion order, because reused slots
    // put later entries at earlier positions.
    return new Iterator<T>() {

      private int idx = 0;


      @Override
      public boolean hasNext() {
        // hasNext is what moves idx past freed slots, so next must follow a hasNext call that
        // returned true, or it can return a freed slot's null.
        while (idx < kvSize) {
          if (REMOVEDINDEX != nexts[idx]) {
            return true;
          }
          idx++;
        }
        return false;
      }


      @SuppressWarnings("unchecked")
      @Override
      public T next() {
        // don't check boundaries!
        return (T) values[idx++];
      }


      @Override
      public void remove() {
        throw new RuntimeException("remove() not supported");
      }
    };

  }


  /**
   * Doubles the size of the hash array.
   * Entries in the former first half of the hash array can stay where they are
   * in the new hash array. The collision chain keeps working.
   * It's just the back half of the entries of the hash array that have to be copied
   * to its new place. Those effected entries are collision extractions.
   */
  public void rehash() {
    // Doubling adds one hash bit, oldHashSize itself, so each chain in bucket i splits between i
    // and i | oldHashSize by that bit of the key, keeping its order. With 256 old buckets, key 300
    // (300 & 256 is non-zero) moves from bucket 44 to bucket 300, while key 44 stays.
    final int oldHashSize = getHashSize();
    hash = Arrays.copyOf(hash, oldHashSize << 1);
    // copyOf pads with zeros, which would point at slot 0, so the new half must be set to
    // NULLINDEX.
    Arrays.fill(hash, oldHashSize, hash.length, NULLINDEX);
    hashMask = hash.length - 1;
    collisions = 0;

    for (int oldHashIndex = 0; oldHashIndex < oldHashSize; oldHashIndex++) {

      final int newHashIndex = oldHashIndex | oldHashSize; // where to jump must be new hash index
      int nOld = 0;
      int nNew = 0;

      int thisKvIndex = hash[oldHashIndex];
      int nextKvIndex;
      int prevKvIndex = NULLINDEX;
      int prevKvIndexNew = NULLINDEX;

      while (thisKvIndex != NULLINDEX) {
        nextKvIndex = nexts[thisKvIndex];

        final int foundKey = keys[thisKvIndex];
        // A kept entry becomes the last one still in the old chain, which is where later moved
        // entries are unlinked from.
        if ((foundKey & oldHashSize) == 0) {
          ++nOld;
          prevKvIndex = thisKvIndex;
        } else {
          ++nNew;
          // A moved entry is unlinked from the old chain and then appended to the tail of the new
          // bucket's chain.
          if (prevKvIndex == NULLINDEX) {
            hash[oldHashIndex] = nextKvIndex;
          } else {
            nexts[prevKvIndex] = nextKvIndex;
          }

          // Cutting the old link first makes the moved entry end the new chain until another entry
          // is appended after it.
          nexts[thisKvIndex] = NULLINDEX;

          if (prevKvIndexNew == NULLINDEX) {
            hash[newHashIndex] = thisKvIndex;
          } else {
            nexts[prevKvIndexNew] = thisKvIndex;
          }

          prevKvIndexNew = thisKvIndex;
        }

        thisKvIndex = nextKvIndex;
      }

      // statistics
      final int collis = (nOld > nNew ? nOld : nNew) - 1;
      if (collis > collisions) {
        collisions = collis;
      }

      // A chain split into two non-empty halves adds one non-empty bucket; a chain that moves
      // whole leaves population unchanged.
      if (nOld != 0 && nNew != 0) {
        ++population;
      }

    } // for each hash entry

  }


  @Override
  public String toString() {
    // Lists at most ten live entries in slot order as [key]:value lines, then a "more..." line,
    // and returns null when no live entry exists.
    int n = 0;
    String s = null;
    for (int i = 0; i < kvSize; i++) {
      if (REMOVEDINDEX != nexts[i]) {

        if (null == s) {
          s = "";
        } else {
          s += "\n";
        }
        n++;
        if (n > 10) {
          s += "more...";
          break;
        }
        s += "[" + keys[i] + "]:" + values[i];
      }
    }
    return s;
  }


  public boolean isRehashNeeded() {
    // Entries per bucket; 257 entries in 256 buckets gives about 1.004, which is above 1.0, so a
    // rehash is reported.
    final double dist = (double) size / hash.length;
    return dist > 1.0;
  }

}
