package unnamed;

import java.util.concurrent.ConcurrentHashMap;

public final class SessionRegistry {
	private ConcurrentHashMap handlers;

	/**
	 * constructor
	 */
	public SessionRegistry() {
		this.handlers = new ConcurrentHashMap();
	}

	public final void register(String sid, ApiSession session) {
		// Registering an existing sid replaces its session.
		this.handlers.put(sid, session);
	}

	public final void unregister(String sid) {
		this.handlers.remove(sid);
	}

	public final ApiSession getHandler(String sid) {
		return (ApiSession) this.handlers.get(sid);
	}

	public final ApiSession find(String sid) {
		return getHandler(sid);
	}

	public final ApiSession findHandle(String sid) {
		return getHandler(sid);
	}

	public final ApiSession findSession(String sid) {
		return getHandler(sid);
	}

	public final ApiSession[] getHandlers() {
		return (ApiSession[]) this.handlers.values().toArray(new ApiSession[0]);
	}

	/**
	 * finds the first handler whose label matches the name, ignoring case
	 */
	public final ApiSession findByName(String name) {
		ApiSession handler = null;
		ApiSession[] handlers = this.getHandlers();
		// The scan follows map order, so when several labels match, which one is returned is
		// unspecified. Every label must be non-null.
		for (int index = 0; index < handlers.length; index++) {
			ApiSession candidate;
			if ((candidate = handlers[index]).getLabel().equalsIgnoreCase(name)) {
				handler = candidate;
				break;
			}
		}

		return handler;
	}

}
