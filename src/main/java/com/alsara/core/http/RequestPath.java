package com.alsara.core.http;

/**
 * The name a request path is registered under: the path without its leading slash.
 */
public final class RequestPath {
	private final String path;

	public RequestPath(String requestPath) {
		path = requestPath.startsWith("/") ? requestPath.substring(1) : requestPath;
	}

	public String getPath() {
		return path;
	}
}
