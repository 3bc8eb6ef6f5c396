/*
 * Logs out an authenticated user by taking them out of their current chat room, if any, recording
 * the logout with the group's monitor logger and marking them offline; unauthenticated connections
 * are disconnected instead.
 */
package unnamed;

import org.apache.log4j.Logger;

public class LogoutHandler extends BaseHandler {

	private static final Logger logger = Logger.getLogger(LogoutHandler.class);

	public final void handle(ClientConnection conn, Object obj) {
		RoomUser user = super.resolveUser(conn, obj);
		if (user == null) {
			return;
		}
		if (!user.isAuthenticated()) {
			SessionUtil.disconnect(conn);
			return;
		}
		ChatGroup group = user.getRoomGroup();
		ChatRoom room = user.getChatRoom();
		if (room != null) {
			room.removeUser(user, 2);
		}
		group.monitorLogger.logAction(user, 2);
		user.setOnline(false);
		
	}
}
