package unnamed;

/**
 * The HTTP clients' connections: let in and routed as the TCP ones are. A user that came in over
 * HTTP outlives the connection, being found again by its sid; a request that cannot be read gets
 * no response and its connection closes.
 */
public class HttpConnectionListener extends TcpConnectionListener {
	public HttpConnectionListener() {
	}

	public HttpConnectionListener(BaseAction router) {
		getSessionHandler().setRouter(router);
	}

	@Override
	public final void sessionClosed(ClientConnection connection) {
		ConnectionLimiter.connectionsByIp.remove(connection);
	}

	@Override
	public final void exceptionCaught(ClientConnection connection, Throwable cause) {
		super.exceptionCaught(connection, cause);
		connection.close(0);
	}
}
