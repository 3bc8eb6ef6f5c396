/*
 * Immutable holder that ties an HTTP request to the callback awaiting its outcome and to the
 * original URL text. fetch attaches one to each connection it starts.
 */
package com.alsara.jchat.util;

import org.apache.http.HttpRequest;

public final class PendingRequest {
	 private final HttpRequest request;
	 private final AuthUrlCallback callback;
	 private final String url;

    public PendingRequest(HttpRequest request, AuthUrlCallback callback, String url) {
        this.request = request;
        this.callback = callback;
        this.url = url;
    }

    public final HttpRequest getRequest() {
        return this.request;
    }

    public final AuthUrlCallback getCallback() {
        return this.callback;
    }
    
    public final String getUrl() {
    	return this.url;
    }
}
