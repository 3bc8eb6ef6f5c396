package unnamed;

/**
 * A user picks its avatar (a): it goes into its profile and the user's room is told.
 */
public class AvatarHandler extends BaseHandler {
	public final void handle(ClientConnection connection, Object message) {
		RoomUser user = getUser(connection, message);
		if (user == null) {
			return;
		}
		if (!user.isLoggedIn()) {
			SessionUtil.disconnect(connection);
			return;
		}
		Message request = (Message) message;
		try {
			user.profile.setAvatarId(Integer.parseInt(request.getAttribute("a").getValue()));
		} catch (Exception e) {
			return;
		}
		Message notice = new Message("Avatar");
		notice.put("userid", user.getUserName());
		notice.put("a", String.valueOf(user.profile.getAvatarId()));
		ChatRoom room = user.getChatRoom();
		if (room != null) {
			room.broadcastPacket(notice, null, null, 0);
		} else {
			connection.write(notice);
		}
	}
}
