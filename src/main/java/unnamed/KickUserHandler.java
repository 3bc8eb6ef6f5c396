package unnamed;

/**
 * An admin of the group or of the room takes a user (un) out of the room, with a reason (r). The
 * user (by its name or its session) may not come back in for the group's kick-ban timeout, in
 * seconds. The reply's result is 0 when kicked, 1 without permission, 2 when no such user is in
 * the room.
 */
public class KickUserHandler extends BaseHandler {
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
		ChatRoom room = user.getChatRoom();
		if (room == null || request.getAttribute("un") == null) {
			return;
		}
		String reason = request.getAttribute("r") == null ? "" : request.getAttribute("r").getValue();
		RoomUser target = room.findUser(request.getAttribute("un").getValue());
		int result;
		if (!user.isAdmin() && !room.isAdmin(user)) {
			result = 1;
		} else if (target == null || target.isAdmin()) {
			result = 2;
		} else {
			result = 0;
			kick(room, target, user.getNickname(), reason);
		}
		Message reply = request.clone();
		reply.put("result", String.valueOf(result));
		connection.write(reply);
	}

	/**
	 * The user leaves the room, told who kicked it and why, and may not come back until the
	 * group's kick-ban time has passed.
	 */
	static void kick(ChatRoom room, RoomUser target, String operator, String reason) {
		BanRecord record = new BanRecord();
		record.setUsername(target.getUserName());
		record.setStartTime(System.currentTimeMillis());
		record.setDuration(room.getServer().getKickBanTime() * 1000L);
		room.addLoginGuard(new UserKey(target.getUserName(), null, target.getClientId()), record);
		room.removeUserWithReason(target, 1, operator, reason);
		room.getServer().monitorLogger.logAction(target, 6);
	}
}
