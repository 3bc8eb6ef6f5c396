package unnamed;

import java.io.IOException;

import com.alsara.jchat.util.TimedEntryStore;

/**
 * A group's bans: each ban record under the key (user name, address or address range, session)
 * that it bans. A ban with a duration ends by itself when the duration has passed.
 */
public abstract class BanStore {
	/** The bans, ordered by key; expired ones are taken out by removeExpired. */
	protected final TimedEntryStore expiryQueue = new TimedEntryStore();

	/**
	 * Loads the stored bans.
	 */
	public abstract void loadBans() throws IOException;

	/**
	 * Adds a ban: 0 when added, else the reason it was not.
	 */
	public abstract int addBanRecord(UserKey key, BanRecord value);

	/**
	 * Lifts a ban: 0 when lifted, else the reason it was not.
	 */
	public abstract int removeBanRecord(UserKey key);

	/**
	 * Lifts every ban.
	 */
	public abstract int removeAllBans();

	/**
	 * Lifts the bans whose time is over.
	 */
	public abstract void pollTimeouts();

	/**
	 * False when the key is banned already.
	 */
	protected final boolean addEntry(UserKey key, BanRecord value) {
		synchronized (expiryQueue) {
			if (expiryQueue.contains(key)) {
				return false;
			}
			expiryQueue.addEntry(key, value);
			return true;
		}
	}

	protected final BanRecord findEntry(UserKey key) {
		return (BanRecord) expiryQueue.get(key);
	}

	protected final BanRecord removeEntry(UserKey key) {
		synchronized (expiryQueue) {
			BanRecord record = findEntry(key);
			if (record != null) {
				expiryQueue.removeKey(key);
			}
			return record;
		}
	}

	protected final BanRecord[] getBanRecords() {
		return (BanRecord[]) expiryQueue.values().toArray(new BanRecord[0]);
	}

	protected final void flush() {
		expiryQueue.clear();
	}

	public final boolean isBanned(UserKey key) {
		return expiryQueue.contains(key);
	}

	public final int addBan(UserKey key, BanRecord value) {
		return addBanRecord(key, value);
	}

	public final int removeBan(UserKey key) {
		return removeBanRecord(key);
	}

	public final int ban(UserKey key, BanRecord value) {
		return addBanRecord(key, value);
	}

	public final int unban(UserKey key) {
		return removeBanRecord(key);
	}

	public final int unbanUser(UserKey key) {
		return removeBanRecord(key);
	}

	public final int unbanAll() {
		return removeAllBans();
	}

	/**
	 * The address of a ban on a range of addresses: "from|to", which UserKey reads as a range.
	 */
	public final String toRangeKey(String from, String to) {
		return from + "|" + to;
	}
}
