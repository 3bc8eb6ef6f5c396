/*
 * Runs the reactor of the given AsyncUrlRequester with the supplied event dispatch, blocking its
 * thread while the reactor runs. An exception ends the run; it is logged under AsyncUrlRequester's
 * logger and the thread returns.
 */
package com.alsara.jchat.util;

import org.apache.http.nio.reactor.IOEventDispatch;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

final class ReactorRunTask implements Runnable {
	private AsyncUrlRequester client;
	private final IOEventDispatch eventDispatch;
	
	ReactorRunTask(AsyncUrlRequester client, IOEventDispatch eventDispatch) {
		this.client = client;
		this.eventDispatch = eventDispatch;
	}
	
    public final void run () {
    	try {
            this.client.reactor.execute(this.eventDispatch);
    	}
    	catch (Exception e) {
            LogHub.getInstance().log(new LogEvent(new LogSource(AsyncUrlRequester.logger), "AsyncAuthUrl construction method run thread catched error: " + e, 2));
    	}
    }
}
