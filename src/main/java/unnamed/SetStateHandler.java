package unnamed;

/**
 * A user changes its status (st): it is told, and so are its buddies who are online
 * (BuddyListManager.setStatus).
 */
public final class SetStateHandler extends BaseHandler {
	public final void handle(ClientConnection connection, Object message) {
		RoomUser user = getUser(connection, message);
		if (user == null) {
			return;
		}
		if (!user.isLoggedIn()) {
			SessionUtil.disconnect(connection);
			return;
		}
		try {
			user.buddyList.setStatus(Integer.parseInt(((Message) message).getAttribute("st").getValue()));
		} catch (Exception e) {
			// no status given
		}
	}
}
