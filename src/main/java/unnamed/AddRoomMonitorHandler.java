/*
 * Handles a request to attach a monitor to a room of the requesting user's group. After a
 * permission check it finds the room by the "rid" field and registers the monitor through the
 * room's events, using the first bot session as the watcher. It replies with a copy of the request
 * carrying result "r", plus the bot's session id "bid" and nick "ba" on success.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;

public class AddRoomMonitorHandler extends BaseHandler {

	private static final Logger logger = Logger
			.getLogger(AddRoomMonitorHandler.class);

	public final void handle(ClientConnection connection, Object data) {
		Message message = (Message) data;
		RoomUser user = getUser(connection, data);
		if (user == null) {
			return;
		}
		String nick = user.getNickname();
		if (!user.hasPermission()) {
			LogHub.getInstance().log(
					new LogEvent(new LogSource(logger),
							"Add room monitor, no permission - " + nick,
							0));
			return;
		}
		ChatGroup group = user.getRoom();
		ChatRoom room = group.findRoom(message.getField("rid").getValue());
		if (room == null) {
			return;
		}
		// r starts at 1, so the reply reports failure when no bot session exists or addMonitor
		// throws; only a 0 from addMonitor counts as success.
		int r = 1;
		Message result = message.clone();
		try {
			ClientSession[] sessions = ChatServer.getBots();
			if (sessions.length > 0) {
				ClientSession session = sessions[0];
				String watcherRoomId = session.getSessionId();
				String msgr = message.getField("msgr").getValue();
				r = room.getRoomEvents().addMonitor(user, watcherRoomId, msgr);
				if (r == 0) {
					result.put("bid", session.getSessionId());
					result.put("ba", session.getNick());
				}
			}
		} catch (Exception e) {
			r = 1;// fail
		}
		result.put("r", String.valueOf(r));
		user.getConnection().write(result);

	}

}
