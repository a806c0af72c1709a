/*
 * Extends TreeMap with lookup by position in sorted key order. Each lookup walks the entry set
 * from the start, so it costs time in proportion to the index.
 */
package brivadex.music.player.utils;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SoundMap<K, V> extends TreeMap<K, V> {
	/**
	 * A null result can mean either that the index is out of range or that the stored value is
	 * null.
	 */
	public V getValue(int i) {
		Map.Entry<K, V> entry = getEntry(i);
		return entry == null ? null : entry.getValue();
	}

	public K getKey(int i) {
		Map.Entry<K, V> entry = getEntry(i);
		return entry == null ? null : entry.getKey();
	}

	/**
	 * For example, with keys "b", "a" and "c" the order is a, b, c, so index 1 gives the entry for
	 * "b". A negative index or one of size() or more returns null.
	 */
	public Map.Entry<K, V> getEntry(int i) {
		Map.Entry<K, V> entry = null;
		int count = 0;
		Set<Map.Entry<K, V>> set = entrySet();
		Iterator<Map.Entry<K, V>> mapIterator = set.iterator();
		while (mapIterator.hasNext()) {
			entry = mapIterator.next();
			if (count++ == i)
				return entry;
		}
		return null;
	}
}
