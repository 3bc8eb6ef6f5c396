package org.red5.server.api;

/**
 * Stand-in for the RTMP media server's current connection (the host program is not part of this
 * project): the host sets the connection whose call it runs on this thread.
 */
public final class Red5 {
	private static final ThreadLocal<IConnection> connectionLocal = new ThreadLocal<IConnection>();

	public static IConnection getConnectionLocal() {
		return connectionLocal.get();
	}

	public static void setConnectionLocal(IConnection conn) {
		connectionLocal.set(conn);
	}
}
