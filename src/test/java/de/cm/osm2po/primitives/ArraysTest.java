package de.cm.osm2po.primitives;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ArraysTest {

  /** The sort of IntArray carries each swap to its partner (IntIntBag, LongUIntBag). */
  @Test
  void sortCarriesPartner() {
    int n = 200000; // more than one block
    int[] keyOf = new int[n];
    IntIntBag bag = new IntIntBag();
    for (int i = 0; i < n; i++) {
      // 7919 is prime and 1001 = 7 * 11 * 13, so the keys -500..500 repeat with period 1001. Each
      // key occurs 199 or 200 times.
      keyOf[i] = (int) ((i * 7919L) % 1001) - 500;
      bag.add(keyOf[i], i);
    }
    bag.sort();
    for (int idx = 0; idx < n; idx++) {
      int key = bag.getKeys().get(idx);
      // After the sort, each value still belongs to the key it was added with.
      assertEquals(keyOf[bag.getValues().get(idx)], key);
      assertTrue(idx == 0 || bag.getKeys().get(idx - 1) <= key);
    }
    // n / 1001 + 1 = 200 covers the most hits one key can have.
    int[] expected = new int[n / 1001 + 1];
    int nExpected = 0;
    for (int i = 0; i < n; i++) {
      if (keyOf[i] == -7) {
        expected[nExpected++] = i;
      }
    }
    int[] all = bag.getAll(-7);
    Arrays.sort(all);
    assertArrayEquals(Arrays.copyOf(expected, nExpected), all);
    // 501 is outside -500..500. A missing key gives MIN_VALUE from get and null from getAll.
    assertEquals(Integer.MIN_VALUE, bag.get(501));
    assertNull(bag.getAll(501));

    LongUIntBag ubag = new LongUIntBag();
    for (int i = 0; i < 1000; i++) {
      // Keys go in descending order. Key 1 comes last, with 4000000999.
      ubag.add(1000 - i, 4000000000L + i); // unsigned beyond Integer.MAX_VALUE
    }
    ubag.sort();
    assertEquals(4000000000L + 999, ubag.get(1));
    assertEquals(4000000000L, ubag.get(1000));
  }

  /** An unset IntArray cell is Integer.MIN_VALUE: the end of the chains of LongLongHashMap. */
  @Test
  @Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void hashMapChainsEndOnUnsetCells() {
    // The timeout turns an endless walk along a chain into a failure instead of a hang. The map
    // starts at 5 but takes 100 keys, negative ones among them.
    LongLongHashMap map = new LongLongHashMap(5);
    for (long k = -50; k < 50; k++) {
      map.put(k * 1000003L, k);
    }
    for (long k = -50; k < 50; k++) {
      assertEquals(k, map.get(k * 1000003L));
    }
    assertEquals(7L, map.remove(7 * 1000003L));
    assertEquals(LongLongHashMap.NULLVALUE, map.get(7 * 1000003L));
    assertEquals(LongLongHashMap.NULLVALUE, map.get(12345L));
  }

  /** A slot freed by remove and taken again by put starts a chain end, not the old link. */
  @Test
  @Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void hashMapReusedSlotDropsOldLink() {
    LongLongHashMap map = new LongLongHashMap(5);
    long h = map.getHashSize();
    for (long k = 1; k <= 3; k++) {
      map.put(k * h, k); // one chain: slots 0 -> 1 -> 2
    }
    map.remove(h); // frees slot 0
    map.put(1, 4); // slot 0 again, head of another chain
    map.remove(2 * h); // frees slot 1
    map.put(1 + h, 5); // slot 1 again, behind slot 0
    // 4h was never put. The lookup must end rather than follow a link left by the removed entries.
    assertEquals(LongLongHashMap.NULLVALUE, map.get(4 * h));
    assertEquals(3L, map.get(3 * h));
    assertEquals(4L, map.get(1));
    assertEquals(5L, map.get(1 + h));
  }

}
