/*
 * Reports failures that occur while a connection to an auth URL is still being opened, before any
 * request is sent. The session attachment is the PendingRequest that AsyncAuthUrlClient.fetchUrl
 * passed to reactor.connect. Its callback is notified through a task on the shared
 * AuthUrlExecutor, and the URL is logged.
 */
package com.alsara.jchat.util;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

import org.apache.http.nio.reactor.SessionRequest;
import org.apache.http.nio.reactor.SessionRequestCallback;
import org.apache.log4j.Logger;

public class AuthUrlSessionCallback implements SessionRequestCallback {
    private static final Logger logger = Logger.getLogger(AuthUrlSessionCallback.class);

	@Override
	public void cancelled (SessionRequest request) {
	}

	/**
	 * On success, the protocol handler takes over through initalizeContext, so nothing is needed
	 * here.
	 */
	@Override
	public void completed (SessionRequest request) {
	}

	@Override
	public void failed (SessionRequest request) {
		PendingRequest pendingRequest = (PendingRequest) request.getAttachment();
		AuthUrlCallback callback = pendingRequest.getCallback();
		if (callback != null) {
			String url = pendingRequest.getUrl();
			
			FailureNotifier notifyTask = new FailureNotifier(this, callback);
			
			AuthUrlExecutor.getInstance().getExecutor().execute(notifyTask);
			
	        LogHub.getInstance().log(new LogEvent(new LogSource(AuthUrlSessionCallback.logger), "AsyncAuthUrl catched failed error: -- " + url, 2));
		}
		
		// Cancelled whether or not a callback was present, so the reactor drops the session.
		request.cancel();
	}

	@Override
	public void timeout (SessionRequest request) {
		PendingRequest pendingRequest = (PendingRequest) request.getAttachment();
		AuthUrlCallback callback = pendingRequest.getCallback();
		if (callback != null) {
			String url = pendingRequest.getUrl();
			
			ConnectTimeoutNotifier notifyTask = new ConnectTimeoutNotifier(this, callback);
			
			AuthUrlExecutor.getInstance().getExecutor().execute(notifyTask);
			
	        LogHub.getInstance().log(new LogEvent(new LogSource(AuthUrlSessionCallback.logger), "AsyncAuthUrl catched connection timeout error: -- " + url, 2));
		}
		
		request.cancel();
	}

}
