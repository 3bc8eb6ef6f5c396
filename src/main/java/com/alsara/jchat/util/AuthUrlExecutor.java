/*
 * Holds the shared thread pool that runs auth-URL callbacks, and routes each request to a client
 * by URL scheme.
 */
package com.alsara.jchat.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.alsara.core.util.PoolThreadFactory;

public final class AuthUrlExecutor {
	private final static AuthUrlExecutor instance = new AuthUrlExecutor();
	
	private final ExecutorService executor;

	public AuthUrlExecutor() {
		// Five core threads feed from an unbounded queue, so extra tasks wait in the queue instead
		// of growing the pool toward ten.
		executor = new ThreadPoolExecutor(5, 10, 300L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new PoolThreadFactory());
	}
	
	public static AuthUrlExecutor getInstance() {
		return instance;
	}

	public static void requestUrl(String urlstr, AuthUrlCallback callback) {
		if (urlstr.startsWith("https")) {
			AsyncUrlRequester.getInstance().fetch(urlstr, callback);
		}
		else {
			AsyncAuthUrlClient.getInstance().fetchUrl(urlstr, callback);
		}
	}
	
	public final ExecutorService getExecutor() {
		return executor;
	}
}
