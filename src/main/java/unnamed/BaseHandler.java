package unnamed;

/**
 * A request handler that acts for the user of the connection.
 */
public abstract class BaseHandler implements ActionHandler {
	/**
	 * The user that Init registered for this connection, or null before Init.
	 */
	protected final RoomUser getUser(ClientConnection connection, Object message) {
		return RoomUser.find(connection.getAttachment());
	}

	protected final RoomUser resolveUser(ClientConnection connection, Object message) {
		return getUser(connection, message);
	}

	protected final RoomUser getRoomUser(ClientConnection connection, Object message) {
		return getUser(connection, message);
	}

	protected final RoomUser checkUser(ClientConnection connection, Object message) {
		return getUser(connection, message);
	}
}
