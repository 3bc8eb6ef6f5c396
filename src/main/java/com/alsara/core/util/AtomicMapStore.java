package com.alsara.core.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A map that is never changed in place: each change copies it and swaps the copy in, so readers
 * need no lock.
 */
public class AtomicMapStore {
	protected final AtomicReference mapRef;

	public AtomicMapStore(Map map) {
		this.mapRef = new AtomicReference(map);
	}

	public final Object get(Object key) {
		return ((Map) mapRef.get()).get(key);
	}

	public final Collection values() {
		return ((Map) mapRef.get()).values();
	}

	public final boolean contains(Object key) {
		return ((Map) mapRef.get()).containsKey(key);
	}

	public final void addEntry(Object key, Object value) {
		Map current;
		Map copy;
		do {
			current = (Map) mapRef.get();
			copy = copyOf(current);
			copy.put(key, value);
		} while (!mapRef.compareAndSet(current, copy));
	}

	/**
	 * Takes the key out of the map (ChatRoom.removeMute, when a user is unmuted).
	 */
	public final void removeKey(Object key) {
		Map current;
		Map copy;
		do {
			current = (Map) mapRef.get();
			copy = copyOf(current);
			copy.remove(key);
		} while (!mapRef.compareAndSet(current, copy));
	}

	public final void clear() {
		Map current;
		Map copy;
		do {
			current = (Map) mapRef.get();
			copy = copyOf(current);
			copy.clear();
		} while (!mapRef.compareAndSet(current, copy));
	}

	private static Map copyOf(Map map) {
		return map instanceof SortedMap ? new TreeMap((SortedMap) map) : new HashMap(map);
	}
}
