/*
 * Runnable that delivers a preset result code and cause to an AuthUrlCallback when the executor
 * runs it.
 */
package com.alsara.jchat.util;

final class FailureTask implements Runnable {
	private final AuthUrlCallback callback;
	private final int code;
	private final Exception error;

	FailureTask(AsyncAuthUrlEventListener listener, AuthUrlCallback callback, int code, Exception error) {
		this.callback = callback;
		this.code = code;
		this.error = error;
	}

	public final void run () {
    	callback.onResult(code, error);
    }
}
