/*
 * Keeps ApiSession objects keyed by sid in a ConcurrentHashMap, so handlers on different threads
 * can register, remove and look them up; find, findHandle and findSession are plain aliases of
 * getSession.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;

public final class SessionRegistry {
	private ConcurrentHashMap sessions;

	/**
	 * constructor
	 */
	public SessionRegistry() {
		this.sessions = new ConcurrentHashMap();
	}

	public final void register(String sid, ApiSession session) {
		// Registering an existing sid replaces its session.
		this.sessions.put(sid, session);
	}

	public final void unregister(String sid) {
		this.sessions.remove(sid);
	}

	public final ApiSession getSession(String sid) {
		return (ApiSession) this.sessions.get(sid);
	}

	public final ApiSession find(String sid) {
		return getSession(sid);
	}

	public final ApiSession findHandle(String sid) {
		return getSession(sid);
	}

	public final ApiSession findSession(String sid) {
		return getSession(sid);
	}

	public final ApiSession[] getSessions() {
		// Returns a snapshot array, so later registrations don't change an array already handed
		// out.
		return (ApiSession[]) this.sessions.values().toArray(new ApiSession[0]);
	}

	/**
	 * finds the first session whose label matches the name, ignoring case
	 */
	public final ApiSession findByName(String name) {
		ApiSession session = null;
		ApiSession[] sessions = this.getSessions();
		for (int index = 0; index < sessions.length; index++) {
			ApiSession candidate;
			// Matching ignores case and the first hit in map iteration order wins, an order that
			// is unspecified when two labels differ only by case.
			if ((candidate = sessions[index]).getLabel().equalsIgnoreCase(name)) {
				session = candidate;
				break;
			}
		}

		return session;
	}

}
