package unnamed;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoConnector;
import org.apache.mina.common.IoHandler;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public final class MinaConnector {
	private IoConnector connector;

	public MinaConnector() {
		super();
		this.connector = new NioSocketConnector();
	}

	/**
	 * Connecting is asynchronous and the returned future completes later. MINA requires the
	 * handler to be set before connect is called.
	 */
	public final ConnectFuture connect(final String hostname, final int port) {
		SocketAddress address = null;
		address = new InetSocketAddress(hostname, port);
		return this.connector.connect(address);
	}

	public final void setHandler(final IoHandler handler) {
		this.connector.setHandler(handler);
	}
}
