/*
 * HTTP server that stores host, port, thread and backlog settings, and on start installs a default
 * IO handler when none has been set. The default wires an HttpConnectionListener to a protocol
 * handler whose registry serves files under "/" from the relative path ../client.
 */
package unnamed;

import java.io.File;

import com.alsara.core.http.HttpProtocolHandler;

public class HttpServerBase extends SocketServer {

	private static String CLIENT_PATH =  ".." + File.separator + "client";	
	public HttpServerBase(String hostName, int port, int maxThreads, int backlog) {
		setHost(hostName);
		setPort(port);
		setMaxThreads(maxThreads);
		setBacklog(backlog);
	}

	@Override
	protected final void onStart() {
		// A handler set before start is kept as it is, and no file service is registered for it.
		if (getIoHandler() == null) {
			log.info("No Http Transport IO Handler associated - using defaults");
			
			HttpIoHandler ioHandler = new HttpIoHandler();
			Listener listener = new HttpConnectionListener();
			ioHandler.addListener(listener);
			setIoHandler(ioHandler);
			
			try {
				HandlerRegistry registry = new HandlerRegistry();
				registry.register("fileservice", new HttpFileServiceHandler("/", CLIENT_PATH));
				final HttpProtocolHandler msgHandler = new HttpProtocolHandler();
				msgHandler.setHandler(registry);
				listener.getSessionHandler().setRouter(msgHandler);
			} catch (Exception ex) {
				log.error("Init http server file service error: " + ex);
			}
		}
	}
}
