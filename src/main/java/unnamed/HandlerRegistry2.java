package unnamed;

import java.util.concurrent.ConcurrentHashMap;

public final class HandlerRegistry2 {
	private ConcurrentHashMap handlers;

	/**
	 * constructor
	 */
	public HandlerRegistry2() {
		this.handlers = new ConcurrentHashMap();
	}

	public final void register(String sid, TimedText session) {
		// Registering an existing sid replaces its session.
		this.handlers.put(sid, session);
	}

	public final void unregister(String sid) {
		this.handlers.remove(sid);
	}

	public final TimedText getHandler(String sid) {
		return (TimedText) this.handlers.get(sid);
	}

	public final TimedText find(String sid) {
		return getHandler(sid);
	}

	public final TimedText findHandle(String sid) {
		return getHandler(sid);
	}

	public final TimedText findSession(String sid) {
		return getHandler(sid);
	}

	public final TimedText[] getHandlers() {
		return (TimedText[]) this.handlers.values().toArray(new TimedText[0]);
	}

	/**
	 * finds the first handler whose label matches the name, ignoring case
	 */
	public final TimedText findByName(String name) {
		TimedText handler = null;
		TimedText[] handlers = this.getHandlers();
		// The scan follows map order, so when several labels match, which one is returned is
		// unspecified. Every label must be non-null.
		for (int index = 0; index < handlers.length; index++) {
			TimedText candidate;
			if ((candidate = handlers[index]).getLabel().equalsIgnoreCase(name)) {
				handler = candidate;
				break;
			}
		}

		return handler;
	}

}
