package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.apache.log4j.Logger;

/**
 * Where a listener binds (host, "*" for every address, and port) and its worker counts.
 */
public abstract class SocketServerBase {
	protected static final Logger log = Logger.getLogger(SocketServerBase.class);

	private String host = "*";
	private int port;
	private int maxThreads;
	private int backlog;

	public final String getHost() {
		return host;
	}

	public final void setHost(String host) {
		this.host = host;
	}

	public final int getPort() {
		return port;
	}

	public final void setPort(int port) {
		this.port = port;
	}

	public final int getMaxThreads() {
		return maxThreads;
	}

	public final void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}

	public final int getBacklog() {
		return backlog;
	}

	public final void setBacklog(int backlog) {
		this.backlog = backlog;
	}

	/**
	 * Throws PortInUseException when the address cannot be bound.
	 */
	protected final void checkBindable() {
		try (ServerSocket socket = new ServerSocket()) {
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(host.equals("*") ? "0.0.0.0" : host, port));
		} catch (IOException e) {
			throw new PortInUseException(host + ":" + port, e);
		}
	}
}
