package unnamed;

/**
 * Registers a member (userid, passwd, email) where the group lets users register: in the group's
 * database, or else in its member file. The reply's result is 0 when registered, 1 when
 * registering is off, 4 when the name is taken, 5 when the name or password is not allowed or
 * the store failed.
 */
public class RegisterHandler extends BaseHandler {
	public final void handle(ClientConnection connection, Object message) {
		RoomUser user = getUser(connection, message);
		if (user == null) {
			return;
		}
		ChatGroup group = user.getRoom();
		Message request = (Message) message;
		if (request.getAttribute("userid") == null || request.getAttribute("passwd") == null) {
			return;
		}
		String userid = request.getAttribute("userid").getValue().trim();
		String passwd = request.getAttribute("passwd").getValue();
		String email = request.getAttribute("email") == null ? "" : request.getAttribute("email").getValue();
		int result;
		if (!group.isRegistrationEnabled()) {
			result = 1;
		} else if (userid.length() == 0 || passwd.length() == 0 || !group.isValidUserId(userid)
				|| (group.getMaxPasswordLength() > 0 && passwd.length() > group.getMaxPasswordLength())) {
			result = 5;
		} else if (group.isReservedUserName(userid) || group.hasAccessRule(userid)) {
			result = 4;
		} else if (group.getAuthMode() == 0) {
			result = group.loginChecker.addUser(userid, passwd, email);
		} else {
			try {
				result = group.getLogManager().writeMessageFile(userid, passwd, email);
			} catch (Exception e) {
				result = 5;
			}
		}
		Message reply = new Message("Register");
		reply.put("userid", userid);
		reply.put("result", String.valueOf(result));
		connection.write(reply);
		if (result == 0) {
			group.log("register new user -- " + userid);
		}
	}
}
