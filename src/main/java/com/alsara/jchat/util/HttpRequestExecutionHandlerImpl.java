/*
 * Runs one GET per connection for AsyncAuthUrlClient and turns the reply into a result code.
 * initalizeContext copies the request, callback and URL from the PendingRequest into the
 * connection context, and submitRequest hands out the request. handleResponse maps the status and
 * body to a code and queues an ErrorNotifier on the shared executor. finalizeContext then clears
 * the context, so later connection events find no callback.
 */
package com.alsara.jchat.util;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.nio.protocol.HttpRequestExecutionHandler;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

import unnamed.RequestException;

public class HttpRequestExecutionHandlerImpl implements HttpRequestExecutionHandler {
	private static final Logger logger = Logger.getLogger(HttpRequestExecutionHandlerImpl.class);
	
	@Override
	public void initalizeContext(HttpContext cntx,  Object attachment) {
		PendingRequest pendingRequest = (PendingRequest) attachment;
		cntx.setAttribute("request", pendingRequest.getRequest());
		cntx.setAttribute("callback", pendingRequest.getCallback());
		cntx.setAttribute("urlstr", pendingRequest.getUrl());
	}

	@Override
	public HttpRequest submitRequest(HttpContext cntx) {
		// Removing the attribute rather than reading it means the request is returned once. Later
		// calls get null, so at most one request goes out per connection.
		return (HttpRequest) cntx.removeAttribute("request");
	}

	@Override
	public void handleResponse(HttpResponse resp, HttpContext cntx) {
		AuthUrlCallback callback = (AuthUrlCallback) cntx.getAttribute("callback");
		String url = (String) cntx.getAttribute("urlstr");
        StatusLine sl = resp.getStatusLine();
        int statusCode = sl.getStatusCode();
        
        Exception errCause = null;
        int iErrorCode = 0;
        // Only 2xx statuses are parsed: 200 or 204 reach parseResponse, while 302 or 404 fall to
        // the else branch with code 3.
        if (statusCode >= HttpStatus.SC_OK && statusCode < HttpStatus.SC_MULTIPLE_CHOICES) {
        	HttpEntity entity = resp.getEntity();
    		try {
    			byte[] response = EntityUtils.toByteArray(entity);
    			
    			// The parser's code, including success, is passed on unchanged. Any exception
    			// while reading or parsing the body becomes code 3 with that cause.
    			iErrorCode = callback.parseResponse(url, response);
    		}
    		catch (Exception e) {
    			LogHub.getInstance().log(new LogEvent(new LogSource(HttpRequestExecutionHandlerImpl.logger), "AsyncAuthUrl handleResponse catched error: " + e + " -- " + url, 2));
    			errCause = e;
    			iErrorCode = 3;
    		}
        }
        else {
        	String msg = "AsyncAuthUrl http request error, statusCode: " + String.valueOf(statusCode) + ", please verify the url -- " + url;
        	LogHub.getInstance().log(new LogEvent(new LogSource(HttpRequestExecutionHandlerImpl.logger), msg, 2));
        	errCause = new RequestException(msg);
        	iErrorCode = 3;
        }
    	
    	if (callback != null) {
    		try {
                // Queuing the notifier keeps callback work off the reactor's I/O thread.
                ErrorNotifier notifyTask = new ErrorNotifier(this, callback, iErrorCode, errCause);
                
                AuthUrlExecutor.getInstance().getExecutor().execute(notifyTask);
    		}
    		catch (Exception e) {
                LogHub.getInstance().log(new LogEvent(new LogSource(HttpRequestExecutionHandlerImpl.logger), "AsyncAuthUrl execute callback task error: " + e, 2));
    		}
    	}
	}

	@Override
	public void finalizeContext(HttpContext cntx) {
		if (cntx != null) {
			cntx.removeAttribute("request");
			cntx.removeAttribute("callback");
			cntx.removeAttribute("urlstr");
		}
	}
}
