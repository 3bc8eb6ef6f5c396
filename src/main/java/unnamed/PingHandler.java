package unnamed;

/**
 * A client's keep-alive: the user counts as there, and the Ping comes back.
 */
public class PingHandler extends BaseHandler {
	public final void handle(ClientConnection connection, Object message) {
		RoomUser user = getUser(connection, message);
		if (user == null) {
			return;
		}
		user.ping();
		connection.write(new Message("Ping"));
	}
}
