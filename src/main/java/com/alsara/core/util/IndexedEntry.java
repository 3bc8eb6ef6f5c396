package com.alsara.core.util;

/**
 * A value that sorts by its key.
 */
public final class IndexedEntry implements Comparable {
	private final Comparable key;
	private final Object value;

	public IndexedEntry(Comparable key, Object value) {
		this.key = key;
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public int compareTo(Object other) {
		return key.compareTo(((IndexedEntry) other).key);
	}
}
