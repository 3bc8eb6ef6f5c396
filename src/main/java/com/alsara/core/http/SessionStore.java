package com.alsara.core.http;

/**
 * Where an HTTP service keeps its clients' sessions.
 */
public interface SessionStore {
}
