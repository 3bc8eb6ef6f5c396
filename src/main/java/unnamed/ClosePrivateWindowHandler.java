package unnamed;

/**
 * A user closes its private chat with dest_uid: that user is told, with the closer's name.
 */
public class ClosePrivateWindowHandler extends BaseHandler {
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
		if (request.getAttribute("dest_uid") == null) {
			return;
		}
		Message notice = request.clone();
		notice.put("owner_uid", user.getUserName());
		notice.put("owner_nick", user.getNickname());
		user.getRoom().sendPrivate(notice, request.getAttribute("dest_uid").getValue());
	}
}
