package unnamed;

import java.io.File;

public final class HttpServerConfig extends SocketServer {

	/**
	 * Relative to the working directory of the process.
	 */
	private static String CLIENT_PATH =  ".." + File.separator + "client";	
	public HttpServerConfig(String hostName, int port, int maxThreads, int backlog) {
		setHost(hostName);
		setPort(port);
		setMaxThreads(maxThreads);
		setBacklog(backlog);
	}

	@Override
	protected final void onStart() {
		if (getIoHandler() == null) {
			log.info("No Http Transport IO Handler associated - using defaults");
			
			HttpIoHandler ioHandler = new HttpIoHandler();
			Listener listener = new DefaultSessionListener();
			ioHandler.setListener(listener);
			setIoHandler(ioHandler);
			
			try {
				HandlerRegistry registry = new HandlerRegistry();
				registry.register("fileservice", new DirectoryHandler("/", CLIENT_PATH));
				final FileServiceAction msgHandler = new FileServiceAction();
				msgHandler.setHandler(registry);
				listener.getEventHandler().setHandler(msgHandler);
			} catch (Exception ex) {
				log.error("Init http server file service error: " + ex);
			}
		}
	}
}
