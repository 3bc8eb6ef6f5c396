package unnamed;

/**
 * Gets the events of every connection of a listener; its dispatcher routes the messages.
 */
public interface Listener {
	void sessionCreated(ClientConnection connection);

	void sessionOpened(ClientConnection connection);

	void sessionClosed(ClientConnection connection);

	void sessionIdle(ClientConnection connection);

	void messageReceived(ClientConnection connection, Object message);

	void messageSent(ClientConnection connection, Object message);

	void exceptionCaught(ClientConnection connection, Throwable cause);

	Dispatcher getSessionHandler();
}
