/*
 * Runnable that reports code 9 with no cause to the stored callback.
 */
package com.alsara.jchat.util;

final class TimeoutTask implements Runnable {
	private final AuthUrlCallback callback;

	TimeoutTask(AsyncAuthUrlEventListener listener, AuthUrlCallback callback) {
		this.callback = callback;
	}

	public final void run () {
    	callback.onResult(9, null);
    }
}
