package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

/**
 * The counterpart of UnbanUserHandler: bans a user name ("un"), an address ("uip") and/or a
 * session ("uuid") for "d" milliseconds (0 or none: for good) for the reason "r". The users online
 * that the ban matches, admins aside, are told and let go. The request comes back with "r".
 */
public class AddBanHandler extends BaseHandler {

	private static final Logger logger = Logger
			.getLogger(AddBanHandler.class);

	private static String[] resultMessages = { "BAN_USER_SUCCESS",
			"BAN_USER_ALLREADY_BAN", "BAN_USER_ERROR",
			"BAN_USER_NOT_IN_BANLIST" };

	public final void handle(ClientConnection connection, Object data) {
		Message message = (Message) data;
		RoomUser operator = getUser(connection, data);
		if (operator == null) {
			return;
		}
		if (!operator.isLoggedIn()) {
			SessionUtil.disconnect(connection);
			return;
		}
		ChatGroup room = operator.getRoom();

		if (!operator.hasPermission()) {
			LogHub.getInstance().log(
					new LogEvent(new LogSource(logger),
							"Ban, no permission - "
									+ operator.getNickname(), 0));
			return;
		}

		int r;
		BanRecord rec = new BanRecord();
		try {
			String username = message.getField("un") != null ? message.getField("un").getValue().trim() : "";
			String userIp = message.getField("uip") != null ? message.getField("uip").getValue().trim() : "";
			String sessionId = message.getField("uuid") != null ? message.getField("uuid").getValue().trim() : "";
			UserKey key = new UserKey(
					username.length() == 0 ? null : username, userIp
							.length() == 0 ? null : userIp,
					sessionId.length() == 0 ? null : sessionId);
			rec.setUsername(username);
			rec.setUserIp(userIp);
			rec.setSessionId(sessionId);
			rec.setStartTime(System.currentTimeMillis());
			if (message.getField("d") != null)
				rec.setDuration(Long.parseLong(message.getField("d").getValue()));
			if (message.getField("r") != null)
				rec.setReason(message.getField("r").getValue());
			rec.setOperator(operator.getUserName());
			r = room.getBanList().addBan(key, rec);

			RoomUser[] users = room.getUserList();
			for (int i = 0; r == 0 && i < users.length; i++) {
				RoomUser user = users[i];
				if (!user.isAdmin() && user.getConnection().isConnected()
						&& room.getBanList().isBanned(new UserKey(user.getUserName(), user.getIp(), user.getSessionId()))) {
					user.getConnection().write(SessionUtil.banNotice);
					SessionUtil.disconnect(user.getConnection());
				}
			}
		} catch (Exception e) {
			r = 2;
		}
		room.log(operator.getNickname() + "[ip: " + operator.getIp()
				+ "] ban " + rec + " -- " + resultMessages[r]);

		Message result = message.clone();
		result.put("r", String.valueOf(r));
		operator.getConnection().write(result);
	}

}
