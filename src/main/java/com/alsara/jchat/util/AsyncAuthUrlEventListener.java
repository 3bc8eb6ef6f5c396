/*
 * Handles failures on connections that are already open. It reports them to the AuthUrlCallback
 * that HttpRequestExecutionHandlerImpl.initalizeContext stored in the connection context. Each
 * handler looks up the callback and URL and queues a task on the shared AuthUrlExecutor, so
 * onResult runs on a pool thread rather than a reactor I/O thread. It then logs the URL. When the
 * context holds no callback, for example after finalizeContext removed it, the event is ignored.
 */
package com.alsara.jchat.util;

import java.io.IOException;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

import org.apache.http.HttpException;
import org.apache.http.nio.NHttpConnection;
import org.apache.http.nio.protocol.EventListener;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

public class AsyncAuthUrlEventListener implements EventListener {
    private static final Logger logger = Logger.getLogger(AsyncAuthUrlEventListener.class);
    
	/**
	 * Open and close events need no action.
	 */
	@Override
	public void connectionClosed (NHttpConnection connection) {
	}

	@Override
	public void connectionOpen (NHttpConnection connection) {
	}
	
	@Override
	public void connectionTimeout (NHttpConnection connection) {
		// A read timeout (15 s, set in AsyncAuthUrlClient) is reported with code 9 through
		// TimeoutTask.
		HttpContext cntx = connection.getContext();
		AuthUrlCallback callback = (AuthUrlCallback) cntx.getAttribute("callback");
		if (callback != null) {
			String urlstr = (String) cntx.getAttribute("urlstr");
			
			TimeoutTask timeoutTask = new TimeoutTask(this, callback);
			
			AuthUrlExecutor.getInstance().getExecutor().execute(timeoutTask);
			
	        LogHub.getInstance().log(new LogEvent(new LogSource(AsyncAuthUrlEventListener.logger), "AsyncAuthUrl catched connection timeout error: -- " + urlstr, 2));
		}
	}

	@Override
	public void fatalIOException (IOException ex, NHttpConnection connection) {
		HttpContext cntx = connection.getContext();
		AuthUrlCallback callback = (AuthUrlCallback) cntx.getAttribute("callback");
		if (callback != null) {
			String urlstr = (String) cntx.getAttribute("urlstr");
			
			// The IOException is only logged; the callback gets code 3 with a null cause.
			IoErrorTask ioErrorTask = new IoErrorTask(this, callback, null);
			
			AuthUrlExecutor.getInstance().getExecutor().execute(ioErrorTask);
			
	        LogHub.getInstance().log(new LogEvent(new LogSource(AsyncAuthUrlEventListener.logger), "AsyncAuthUrl catched fatal io exception error: " + ex + " -- " + urlstr, 2));
		}
	}

	@Override
	public void fatalProtocolException (HttpException ex, NHttpConnection connection) {
		HttpContext cntx = connection.getContext();
		AuthUrlCallback callback = (AuthUrlCallback) cntx.getAttribute("callback");
		if (callback != null) {
			String urlstr = (String) cntx.getAttribute("urlstr");
			
			// Protocol errors are also reported as code 3 with no cause attached.
			FailureTask failureTask = new FailureTask(this, callback, 3, null);
			
			AuthUrlExecutor.getInstance().getExecutor().execute(failureTask);
			
	        LogHub.getInstance().log(new LogEvent(new LogSource(AsyncAuthUrlEventListener.logger), "AsyncAuthUrl catched fatal protocol exception error: " + ex + " -- " + urlstr, 2));
		}
	}
}
