package unnamed;

/**
 * A user changes its nickname where the group's change-nick module is on. The reply's result is
 * 0 when changed, 1 when the module is off, 2 when the name is taken or reserved; on a change
 * the group's users are sent ChangeNickname.
 */
public class NicknameHandler extends BaseHandler {
	public final void handle(ClientConnection connection, Object message) {
		RoomUser user = getUser(connection, message);
		if (user == null) {
			return;
		}
		if (!user.isLoggedIn()) {
			SessionUtil.disconnect(connection);
			return;
		}
		ChatGroup group = user.getRoom();
		Message request = (Message) message;
		if (request.getAttribute("nickname") == null) {
			return;
		}
		String nickname = request.getAttribute("nickname").getValue().trim();
		int result;
		if (!group.isNickEnabled()) {
			result = 1;
		} else if (nickname.length() == 0 || !group.isValidUserId(nickname) || group.checkName(nickname, user.getUserName(), user.getNickname()) != 0) {
			result = 2;
		} else {
			result = 0;
		}
		Message reply = new Message("Nickname");
		reply.put("nickname", nickname);
		reply.put("result", String.valueOf(result));
		connection.write(reply);
		if (result == 0) {
			String old = user.getNickname();
			user.profile.setNickname(nickname);
			Message notice = new Message("ChangeNickname");
			notice.put("userid", user.getUserName());
			notice.put("old", old);
			notice.put("nickname", nickname);
			group.broadcaster.broadcast(notice);
			group.log(user.getUserName() + " changes nickname -- " + old + " -> " + nickname);
		}
	}
}
