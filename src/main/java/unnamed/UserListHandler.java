package unnamed;

/**
 * A user asks for its buddy list (IL): the request comes back with the list, its groups with
 * their buddies, whether each is online and its status, and the user's own status.
 */
public final class UserListHandler extends BaseHandler {
	public final void handle(ClientConnection connection, Object message) {
		RoomUser user = getUser(connection, message);
		if (user == null) {
			return;
		}
		if (!user.isLoggedIn()) {
			SessionUtil.disconnect(connection);
			return;
		}
		if (!user.getRoom().isBuddyListEnabled()) {
			return;
		}
		Message reply = ((Message) message).clone();
		reply.add(user.buddyList.appendStatus(user.buddyList.buildBuddyList(true)));
		connection.write(reply);
	}
}
