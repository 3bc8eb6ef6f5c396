package unnamed;

/**
 * A user picks its video profile (pn): it goes into its entry and its stored record, and comes
 * back in the reply.
 */
public final class UpdateVideoProfileHandler extends BaseHandler {
	public final void handle(ClientConnection connection, Object object) {
		RoomUser user = resolveUser(connection, object);
		if (user == null) {
			return;
		}
		if (!user.isLoggedIn()) {
			SessionUtil.disconnect(connection);
			return;
		}
		Message request = (Message) object;
		try {
			user.videoProfile.setProfileNumber(Integer.parseInt(request.getAttribute("pn").getValue()));
		} catch (Exception e) {
			return;
		}
		user.addInfo(user.videoProfile.toMessage());
		connection.write(user.videoProfile.fillMessage(request.clone()));
	}
}
