/*
 * Checks a password submitted for creating a chat room against the group's password. It replies
 * with a NewRoomPwd result code and logs the matching name from resultMessages.
 */
package unnamed;

import org.apache.log4j.Logger;

public class NewRoomPasswordCommand extends BaseHandler {

	private static String[] resultMessages;

	static {
		Logger.getLogger(NewRoomPasswordCommand.class);
		resultMessages = new String[] { "NEWROOMPWD_VALID_PASSWORD",
				"NEWROOMPWD_INVALID_PASSWORD",
				"NEWROOMPWD_DIABLE_GUEST_CREATE_ROOM",
				"NEWROOMPWD_DISABLE_MEMBER_CREATE_ROOM",
				"NEWROOMPWD_ERROR" };
	}

	public final void handle(final ClientConnection connection, final Object data) {

		Message mess = (Message) data;
		RoomUser user = getRoomUser(connection, data);
		if (user == null) {
			return;
		}
		if (!user.isOnline()) {
			SessionUtil.disconnect(connection);
			return;
		}
		ChatGroup group = user.getRoom();

		boolean guest = user.isGuest();
		int resultCode = 0;
		// When the group can't create rooms, guests get 2 and other users get 3, and the password
		// is not compared.
		if (guest && !group.canCreateRooms()) {
			resultCode = 2;
		} else if (!guest && !group.canCreateRooms()) {
			resultCode = 3;
		} else {
			String passwd = mess.getField("passwd").asString();
			String pwd = group.getPassword();
			// A match gives 0 and any other value gives 1; for example, passwd "abc" against "abd"
			// gives 1.
			resultCode = passwd.equals(pwd) ? 0 : 1;
		}
		Message msg = new Message("NewRoomPwd");
		msg.set("result", new Integer(resultCode).toString());
		user.getConnection().write(msg);

		group.logRequest(new StringBuilder(
				"request create chat room password -- ").append(
				resultMessages[resultCode]).toString());

	}

}
