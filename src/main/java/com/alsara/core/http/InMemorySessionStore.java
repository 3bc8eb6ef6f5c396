package com.alsara.core.http;

/**
 * The session store an HTTP service is built with (sessions of the given number of seconds); no
 * caller keeps a session in it, so it holds none.
 */
public class InMemorySessionStore implements SessionStore {
	public InMemorySessionStore(int timeoutSeconds) {
	}
}
