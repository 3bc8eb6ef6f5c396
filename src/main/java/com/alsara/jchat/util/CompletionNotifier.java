package com.alsara.jchat.util;

/**
 * Reports failure code 9 to the callback; the session callback argument is not kept.
 */
final class CompletionNotifier implements Runnable {
	private final AuthUrlCallback callback;	

	CompletionNotifier(AuthUrlSessionCallback sessionCallback, AuthUrlCallback callback) {
		this.callback = callback;
	}
	
	public final void run() {
		this.callback.onFailure(9, null);
	}

}
