/*
 * Sends plain HTTP GET requests to auth URLs without blocking the caller and reports the outcome
 * through an AuthUrlCallback. The one shared instance builds a non-blocking connecting reactor,
 * which a dedicated thread runs through SelectorRunTask. fetchUrl only opens a connection with a
 * PendingRequest attached. HttpRequestExecutionHandlerImpl then sends the request and handles the
 * reply, while AuthUrlSessionCallback and AsyncAuthUrlEventListener report connection failures.
 */
package com.alsara.jchat.util;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestFactory;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpRequestFactory;
import org.apache.http.impl.nio.DefaultClientIOEventDispatch;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.nio.protocol.BufferingHttpClientHandler;
import org.apache.http.nio.reactor.ConnectingIOReactor;
import org.apache.http.nio.reactor.IOEventDispatch;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestExpectContinue;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.protocol.RequestUserAgent;
import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;

public final class AsyncAuthUrlClient {
	private final static AsyncAuthUrlClient instance = new AsyncAuthUrlClient();
	
	private final HttpRequestFactory requestFactory;

	final static Logger logger = Logger.getLogger(AsyncAuthUrlClient.class);
	
	ConnectingIOReactor reactor = null;
	
	private AsyncAuthUrlClient() {
        requestFactory = new DefaultHttpRequestFactory();

        HttpParams params = new BasicHttpParams();
        // Read and connect timeouts are both 15,000 ms (15 * 1000), with an 8 KB socket buffer, no
        // stale-connection check and Nagle's algorithm off.
        params
            .setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 15 * 1000)
            .setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15 * 1000)
            .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
            .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
            .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true);
        
        try {
			 // Two I/O dispatch threads serve every connection opened through this reactor.
			 reactor = new DefaultConnectingIOReactor(2, params);
			
			 BasicHttpProcessor httpproc = new BasicHttpProcessor();
	         httpproc.addInterceptor(new RequestContent());
	         httpproc.addInterceptor(new RequestTargetHost());
	         httpproc.addInterceptor(new RequestConnControl());
	         httpproc.addInterceptor(new RequestUserAgent());
	         httpproc.addInterceptor(new RequestExpectContinue());
	
	         // The buffering handler reads the whole response body before calling the execution
	         // handler. That handler pulls the request and callback out of each connection's
	         // context.
	         BufferingHttpClientHandler handler = new BufferingHttpClientHandler(
	                 httpproc,
	                 new HttpRequestExecutionHandlerImpl(),
	                 new DefaultConnectionReuseStrategy(),
	                 params);
	
	         handler.setEventListener(new AsyncAuthUrlEventListener());
	
	         IOEventDispatch ioEventDispatch = new DefaultClientIOEventDispatch(handler, params);
	         
	         // reactor.execute blocks for the reactor's whole lifetime, so it runs on its own
	         // named thread rather than inside the constructor.
	         Thread selectorThread = new Thread(new SelectorRunTask(this, ioEventDispatch));
	         selectorThread.setName("AuthUrlSelector");
	         selectorThread.start();
		}
		catch (Exception e) {
            LogHub.getInstance().log(new LogEvent(new LogSource(AsyncAuthUrlClient.logger), "AsyncAuthUrl construction method catched error: " + e, 2));
		}
	}

	public static AsyncAuthUrlClient getInstance() {
		return instance;
	}

	/**
	 * Returns once the connection is requested, and the outcome arrives later on the callback.
	 * Errors raised inside this method are reported at once, on the caller's thread, with code 3.
	 */
	public final void fetchUrl(String urlstr, AuthUrlCallback callback) {
		try {
			URL url = new URL(urlstr);
			
			String hostname = url.getHost();
			int port = url.getPort();
			if (port == -1) {
				port = url.getDefaultPort();
			}
	
			InetSocketAddress target = new InetSocketAddress(hostname, port);
	
			HttpRequest request = requestFactory.newHttpRequest("GET", url.getFile().startsWith("/") ? url.getFile() : "/" + url.getFile());
			request.setHeader("Host", hostname);
			// Asking the server to close ends each connection after one response, so no connection
			// is reused.
			request.setHeader("Connection", "close");
	
	        PendingRequest pendingRequest = new PendingRequest(request, callback, urlstr);
	
	        // The PendingRequest becomes the session attachment that initalizeContext and
	        // AuthUrlSessionCallback read back.
	        reactor.connect(target, null, pendingRequest, new AuthUrlSessionCallback());
	        
	        // log level 3 suppresses the per-request log line
	        if (ChatServer.logLevel != 3) {
	            LogHub.getInstance().log(new LogEvent(new LogSource(AsyncAuthUrlClient.logger), "AsyncAuthUrl request the url: " + urlstr, 3));
	        }
		}
        catch (MalformedURLException e) {
            LogHub.getInstance().log(new LogEvent(new LogSource(AsyncAuthUrlClient.logger), "AsyncAuthUrl catched malformed url error: " + e + " -- " + urlstr, 2));
			callback.onResult(3, e);
		}
        catch (MethodNotSupportedException e) {
            LogHub.getInstance().log(new LogEvent(new LogSource(AsyncAuthUrlClient.logger), "AsyncAuthUrl catched method not supported error: " + e + " -- " + urlstr, 2));
			callback.onResult(3, e);
		}
		catch (Exception e) {
            LogHub.getInstance().log(new LogEvent(new LogSource(AsyncAuthUrlClient.logger), "AsyncAuthUrl catched error: " + e + " -- " + urlstr, 2));
			callback.onResult(3, e);
		}
	}
}
