package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;

/**
 * The TCP clients' connections: a new one is let in if the limits allow and must send Init in
 * time; each message goes to the dispatcher; a closed one lets its user or its bot go.
 */
public class TcpConnectionListener implements Listener {
	private static final Logger logger = Logger.getLogger(TcpConnectionListener.class);

	private final Dispatcher dispatcher = new Dispatcher();

	public final Dispatcher getSessionHandler() {
		return dispatcher;
	}

	public final void sessionCreated(ClientConnection connection) {
	}

	public final void sessionOpened(ClientConnection connection) {
		if (ConnectionLimiter.allowConnection(connection)) {
			ConnectionLimiter.connectionsByIp.put(connection, new IdleTimeoutChecker(connection));
		} else {
			connection.close(0);
		}
	}

	public void sessionClosed(ClientConnection connection) {
		ConnectionLimiter.connectionsByIp.remove(connection);
		RoomUser user = RoomUser.find(connection.getAttachment());
		if (user != null) {
			user.release();
		}
		// A robot's connection: its bot is logged out and the connection leaves the free ones.
		ClientSession[] bots = ChatServer.getBots();
		for (int i = 0; i < bots.length; i++) {
			if (connection.equals(bots[i].getConnection())) {
				bots[i].logout(true);
			}
		}
		ChatServer.discardConnection(connection);
	}

	public final void sessionIdle(ClientConnection connection) {
	}

	public final void messageReceived(ClientConnection connection, Object message) {
		dispatcher.dispatch(connection, message);
	}

	public final void messageSent(ClientConnection connection, Object message) {
	}

	public void exceptionCaught(ClientConnection connection, Throwable cause) {
		LogHub.getInstance().log(new LogEvent(new LogSource(logger), "Connection error from " + connection.getSession().getRemoteAddress() + " -- " + cause, 2));
	}
}
