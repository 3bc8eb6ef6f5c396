/*
 * Answers a logged-in user with a RequestMyVideoList message holding one User child per name from
 * getVideoUserNames; an unresolved user gets nothing and one not logged in is disconnected.
 */
package unnamed;

public final class MyVideoListHandler extends BaseHandler {
	public final void handle(ClientConnection connection,
			Object object) {
		RoomUser user = resolveUser(connection, object);
		if (user == null) {
			return;
		}

		if (!user.isLoggedIn()) {
			SessionUtil.disconnect(connection);
			return;
		}

		String[] userNames = user.getVideoUserNames();
		Message output = new Message("RequestMyVideoList");
		int i = 0;
		for (int j = userNames.length; i < j; i++) {
			Message userElement = new Message("User");
			userElement.setText(userNames[i]);
			output.addChild(userElement);
		}

		user.getConnection().write(output);
	}
}
