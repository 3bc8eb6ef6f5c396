package com.alsara.core.http;

/**
 * Sessions kept in memory, for the given number of seconds.
 */
public class InMemorySessionStore implements SessionStore {
	private final int timeoutSeconds;

	public InMemorySessionStore(int timeoutSeconds) {
		this.timeoutSeconds = timeoutSeconds;
	}
}
