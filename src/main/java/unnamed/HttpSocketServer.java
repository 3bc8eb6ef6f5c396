package unnamed;

/**
 * The listener for HTTP clients.
 */
public final class HttpSocketServer extends HttpServerBase {
	public HttpSocketServer(String hostName, int port, int maxThreads, int backlog) {
		super(hostName, port, maxThreads, backlog);
	}
}
