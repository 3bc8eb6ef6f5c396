package unnamed;

/**
 * The chat listener for TCP clients.
 */
public final class TcpSocketServer extends SocketServer {
	public TcpSocketServer(String hostName, int port, int maxThreads, int backlog) {
		setHost(hostName);
		setPort(port);
		setMaxThreads(maxThreads);
		setBacklog(backlog);
	}
}
