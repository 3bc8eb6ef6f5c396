/*
 * Defers passing a result code and an exception to an AuthUrlCallback until run is called; the
 * request handler argument is not stored.
 */
package com.alsara.jchat.util;

final class ErrorNotifier implements Runnable {
	private final AuthUrlCallback callback;
	private final int code;
	private final Exception error;

	ErrorNotifier(HttpRequestExecutionHandlerImpl requestHandler, AuthUrlCallback callback, int code, Exception error) {
		this.callback = callback;
		this.code = code;
		this.error = error;
	}

	public final void run() {
		this.callback.onResult(this.code, this.error);
	}
}
