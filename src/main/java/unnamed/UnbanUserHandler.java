/*
 * Lifts bans from the group's ban list for a logged-in user with permission. When "a" is "1" it
 * clears the whole list. Otherwise it builds a key from the trimmed "un", "uip" and "uuid" fields
 * and removes the matching ban. The reply carries the ban list's result code in "r", and each
 * action is written to the group log.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

public class UnbanUserHandler extends BaseHandler {

	private static final Logger logger = Logger
			.getLogger(UnbanUserHandler.class);

	/**
	 * Codes returned by unbanUser index this array, so their values and this order must agree.
	 */
	private static String[] resultMessages = { "UNBAN_USER_SUCCESS",
			"UNBAN_USER_ALLREADY_BAN", "UNBAN_USER_ERROR",
			"UNBAN_USER_NOT_IN_BANLIST" };

	public final void handle(ClientConnection connection, Object data) {
		Message message = (Message) data;
		RoomUser room2User = getUser(connection, data);
		if (room2User == null) {
			return;
		}
		if (!room2User.isLoggedIn()) {
			SessionUtil.disconnect(connection);
			return;
		}
		ChatGroup room = room2User.getRoom();
		if (room == null) {
			LogHub.getInstance().log(
					new LogEvent(new LogSource(logger),
							"error user request: UnBan", 0));
			return;
		}

		if (!room2User.hasPermission()) {
			LogHub.getInstance().log(
					new LogEvent(new LogSource(logger),
							"UnBan, no permission - "
									+ room2User.getNickname(), 0));
			return;
		}

		int r;
		String username = "";
		String userIp = "";
		String sessionId = "";
		boolean unBanAll = false;
		if (message.getField("a") != null)
			unBanAll = message.getField("a").getValue().equals("1");

		if (unBanAll) {
			r = room.getBanList().unbanAll();
			// This log line uses the success text whatever code unbanAll returned; the client
			// still receives the actual r.
			room.log(room2User.getNickname() + "[ip: " + room2User.getIp()
					+ "] unban all users " + " -- " + resultMessages[0]);

		} else {
			if (message.getField("un") != null)
				username = message.getField("un").getValue().trim();
			if (message.getField("uip") != null)
				userIp = message.getField("uip").getValue().trim();
			if (message.getField("uuid") != null)
				sessionId = message.getField("uuid").getValue().trim();
			// Blank fields become null in the key, so the ban list treats an omitted field and an
			// empty one alike.
			UserKey key = new UserKey(
					username.length() == 0 ? null : username, userIp
							.length() == 0 ? null : userIp,
					sessionId.length() == 0 ? null : sessionId);
			// This record only gives the log line a readable form of the target; it is not passed
			// to the ban list.
			BanRecord rec = new BanRecord();
			rec.setUsername(username);
			rec.setUserIp(userIp);
			rec.setSessionId(sessionId);
			r = room.getBanList().unbanUser(key);

			room.log(room2User.getNickname() + "[ip: " + room2User.getIp()
					+ "] unban " + rec + " -- " + resultMessages[r]);

		}

		Message result = message.clone();
		result.put("r", String.valueOf(r));
		room2User.getConnection().write(result);
	}

}
