package com.alsara.jchat.util;

/**
 * Reports timeout code 9 to the callback when connecting timed out; the session callback argument
 * is not kept.
 */
final class ConnectTimeoutNotifier implements Runnable {
	private final AuthUrlCallback callback;	

	ConnectTimeoutNotifier(AuthUrlSessionCallback sessionCallback, AuthUrlCallback callback) {
		this.callback = callback;
	}
	
	public final void run() {
		this.callback.onResult(9, null);
	}

}
