package unnamed;

/**
 * CU: nothing in the code tells what a client asks for with it (no reply, field or method is
 * left for it), so it is taken from logged in users and goes unanswered.
 */
public class ServerStateHandler extends BaseHandler {
	public final void handle(ClientConnection connection, Object message) {
		RoomUser user = getUser(connection, message);
		if (user != null && !user.isLoggedIn()) {
			SessionUtil.disconnect(connection);
		}
	}
}
