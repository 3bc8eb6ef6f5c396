/*
 * Runs one shared, non-blocking HTTP/HTTPS client. The private constructor builds an I/O reactor
 * with two worker threads, a chain of request interceptors and an SSL-capable event dispatch, then
 * starts the reactor on its own thread. fetch turns a URL into a host address and a GET request,
 * wraps the request, callback and URL in a PendingRequest, and passes it to the reactor as the
 * connection attachment. Errors raised before the connect call are logged and sent to the callback
 * with code 3. If construction fails, the error is only logged, and the reactor may be null or
 * never started.
 */
package com.alsara.jchat.util;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestFactory;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpRequestFactory;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.impl.nio.SSLClientIOEventDispatch;
import org.apache.http.nio.protocol.BufferingHttpClientHandler;
import org.apache.http.nio.reactor.ConnectingIOReactor;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestExpectContinue;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.protocol.RequestUserAgent;
import org.apache.log4j.Logger;

import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;

public class AsyncUrlRequester {
	/**
	 * Created eagerly when the class initializes, so the reactor thread starts on first use of the
	 * class.
	 */
	private final static AsyncUrlRequester instance = new AsyncUrlRequester();
	static final Logger logger = Logger.getLogger(AsyncUrlRequester.class);
	/**
	 * Stays null if the reactor cannot be created; fetch then fails in its generic catch and
	 * reports code 3.
	 */
	ConnectingIOReactor reactor = null;
	private final HttpRequestFactory requestFactory = new DefaultHttpRequestFactory();

	private AsyncUrlRequester() {
		// Set parameters
		HttpParams params = new BasicHttpParams();
		// Timeouts are in milliseconds, so reads and connects each give up after 15 seconds.
		params.setIntParameter("http.socket.timeout", 15000);
		params.setIntParameter("http.connection.timeout", 15000);
		params.setIntParameter("http.socket.buffer-size", 8 * 1024);
		// Stale checks matter little here, because fetch asks for every connection to be closed
		// after its response.
		params.setBooleanParameter("http.connection.stalecheck", false);
		// Disables Nagle's algorithm so small requests are sent without delay.
		params.setBooleanParameter("http.tcp.nodelay", true);
		// Set up the event pipeline
		try {
			// Create client-side I/O event reactor
			reactor = new DefaultConnectingIOReactor(2, params);
			// Create HTTP protocol processing chain 
			BasicHttpProcessor httpproc = new BasicHttpProcessor(); 
			// Use standard client-side protocol interceptors  
			httpproc.addInterceptor(new RequestContent());
			httpproc.addInterceptor(new RequestTargetHost());
			httpproc.addInterceptor(new RequestConnControl());
			httpproc.addInterceptor(new RequestUserAgent());
			httpproc.addInterceptor(new RequestExpectContinue());
			// Create client-side HTTP protocol handler
			BufferingHttpClientHandler protocolHandler = new BufferingHttpClientHandler(httpproc,
					                                                                    new HttpRequestExecutionHandlerImpl(),
					                                                                    new DefaultConnectionReuseStrategy(),
					                                                                    params);
			// Client async auth-url event listener
			protocolHandler.setEventListener(new AsyncAuthUrlEventListener());
			// SSL context for secure connections can be created either based on
			// system or application specific properties.
			SSLContext sslcontext = SSLContext.getInstance("SSL");
			// Null key managers, trust managers and random source make JSSE fall back to its
			// default ones.
			sslcontext.init(null, null, null);
			
			// Create client-side I/O event dispatch
			SSLClientIOEventDispatch ioEventDispatch = new SSLClientIOEventDispatch(protocolHandler, sslcontext, params);
			
			// Run the I/O reactor in a separate thread
			Thread t = new Thread(new ReactorRunTask(this, ioEventDispatch));
			t.setName("SSLAuthUrlSelector");
			// Started last, after the dispatch is fully built.
			t.start();
		} catch (Exception e) {
			// Construction errors are logged and not rethrown, so getInstance still returns the
			// instance.
			LogHub.getInstance().log(new com.alsara.core.util.LogEvent(new LogSource(logger), "AsyncAuthUrl construction method catched error: " + e, 2));
		}
	}

	public static AsyncUrlRequester getInstance() {
		return instance;
	}

	/**
	 * Returns as soon as the connection is queued. The outcome reaches the callback later through
	 * the attached handlers, and only setup errors are reported synchronously with code 3.
	 */
	public final void fetch(String url, AuthUrlCallback callback) {
		try {
			URL aURL = new URL(url);
			String host = aURL.getHost();
			int port = aURL.getPort() == -1 ? aURL.getDefaultPort() : aURL.getPort();
			InetSocketAddress address = new InetSocketAddress(host, port);

			// Initiate connection request
			HttpRequest request = requestFactory.newHttpRequest("GET", aURL.getFile().startsWith("/") ? aURL.getFile() : "/" + aURL.getFile());
			request.setHeader("Host", host);
			request.setHeader("Connection", "close");
			// The PendingRequest travels as the session attachment so the handlers can recover the
			// request, the callback and the URL.
			this.reactor.connect(address, null, new PendingRequest(request, callback, url), new AuthUrlSessionCallback());
			if (ChatServer.logLevel != 3) LogHub.getInstance().log(new com.alsara.core.util.LogEvent(new LogSource(logger), "AsyncAuthUrl request the url: " + url, 3));
		} catch (MalformedURLException e) {
			LogHub.getInstance().log(new com.alsara.core.util.LogEvent(new LogSource(logger), "AsyncAuthUrl catched malformed url error: " + e + " -- " + url, 2));
			// Code 3 is the failure code used for every setup error here.
			callback.onResult(3, e);
		} catch (MethodNotSupportedException e) {
			LogHub.getInstance().log(new com.alsara.core.util.LogEvent(new LogSource(logger), "AsyncAuthUrl catched method not supported error: " + e + " -- " + url, 2));
			callback.onResult(3, e);
		} catch (Exception e) {
			LogHub.getInstance().log(new com.alsara.core.util.LogEvent(new LogSource(logger), "AsyncAuthUrl catched error: " + e + " -- " + url, 2));
			callback.onResult(3, e);
		}
	}
}
