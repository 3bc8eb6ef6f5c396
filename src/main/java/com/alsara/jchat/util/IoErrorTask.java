/*
 * Runnable that always reports code 3 with the stored cause, which AsyncAuthUrlEventListener
 * passes as null.
 */
package com.alsara.jchat.util;

final class IoErrorTask implements Runnable {
	private final AuthUrlCallback callback;
	private final Exception error;

	IoErrorTask(AsyncAuthUrlEventListener listener, AuthUrlCallback callback, Exception error) {
		this.callback = callback;
		this.error = error;
	}

	public final void run () {
    	callback.onResult(3, error);
    }
}
