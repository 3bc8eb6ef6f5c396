/*
 * Runs AsyncAuthUrlClient's reactor with the supplied event dispatch on the AuthUrlSelector
 * thread, and execute blocks until the reactor stops. An exception, including one from a null
 * reactor after failed setup, is logged and ends the thread.
 */
package com.alsara.jchat.util;

import org.apache.http.nio.reactor.IOEventDispatch;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

final class SelectorRunTask implements Runnable {
	private AsyncAuthUrlClient client;
	private final IOEventDispatch eventDispatch;
	
	SelectorRunTask(AsyncAuthUrlClient client, IOEventDispatch eventDispatch) {
		this.client = client;
		this.eventDispatch = eventDispatch;
	}
	
    public final void run () {
    	try {
            this.client.reactor.execute(this.eventDispatch);
    	}
    	catch (Exception e) {
            LogHub.getInstance().log(new LogEvent(new LogSource(AsyncAuthUrlClient.logger), "AsyncAuthUrl construction method run thread catched error: " + e, 2));
    	}
    }
}
