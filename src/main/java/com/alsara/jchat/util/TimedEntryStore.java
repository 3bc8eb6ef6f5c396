/*
 * Keeps ban records in a TreeMap behind an atomic reference. removeExpired prunes copy-on-write:
 * it copies the current map, removes expired records from the copy, and swaps the copy in only if
 * no other update replaced the map meanwhile, retrying otherwise.
 */
package com.alsara.jchat.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import com.alsara.core.util.AtomicMapStore;

import unnamed.BanRecord;

/**
 * using AtomicMapStore to store business entities.
 */
public final class TimedEntryStore extends AtomicMapStore {
	public TimedEntryStore() {
		super(new TreeMap());
	}

	public final ArrayList removeExpired(long currentTime) {
		ArrayList removedEntities = new ArrayList();
		Map<Long, BanRecord> container = null;
		TreeMap<Long, BanRecord> newContainer = null;

		// copy, prune and swap the map until no other thread replaced it meanwhile
		do {
			// Cleared on each pass so that a retried pass doesn't report records from a discarded
			// copy.
			removedEntities.clear();
			container = (Map) this.mapRef.get();
			newContainer = new TreeMap();
			newContainer.putAll(container);

			Iterator<BanRecord> iterator = newContainer.values().iterator();

			while (iterator.hasNext()) {
				BanRecord entry = iterator.next();
				
				// A duration of zero or less means the record never expires.
				if(entry.getDuration() > 0) {
					long timeDifference = currentTime - entry.getStartTime();
					
					// For example, a start of 1000 and a duration of 500 make the record expire
					// once currentTime reaches 1500.
					if (timeDifference >= entry.getDuration()) {
						iterator.remove();
						removedEntities.add(entry);
					}
				}
			}
		} while (!this.mapRef.compareAndSet(container, newContainer));
		return removedEntities;
	}
}
