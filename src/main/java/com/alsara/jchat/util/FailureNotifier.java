/*
 * Reports a failed request as code 3 with no exception when run; the session callback argument is
 * ignored.
 */
package com.alsara.jchat.util;

final class FailureNotifier implements Runnable {
	private final AuthUrlCallback callback;	

	FailureNotifier(AuthUrlSessionCallback sessionCallback, AuthUrlCallback callback) {
		this.callback = callback;
	}
	
	public final void run() {
		this.callback.onResult(3, null);
	}

}
