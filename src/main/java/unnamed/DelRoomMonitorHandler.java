/*
 * Handles a request to detach a monitor from a room in the user's group. After a permission check
 * it finds the room by "rid" and removes the monitor given by the "bid" bot id and the "msgr"
 * account. It replies with a copy of the request carrying the removal's result code in "r". A
 * missing user, permission or room ends the call with no reply.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

public class DelRoomMonitorHandler extends BaseHandler {

	private static final Logger logger = Logger
			.getLogger(DelRoomMonitorHandler.class);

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
							"Del room monitor, no permission - " + nick,
							0));
			return;
		}
		ChatGroup room2 = user.getRoom();
		ChatRoom room = room2.findRoom(message.getField("rid").getValue());
		if (room == null) {
			return;
		}
		String bid = message.getField("bid").getValue();
		String account = message.getField("msgr").getValue();
		int resultCode = room.getRoomEvents().removeMonitor(user, bid, account, false);
		Message result = message.clone();
		result.put("r", String.valueOf(resultCode));
		user.getConnection().write(result);

	}

}
