/*
 * Answers a user's request for a room's settings. After the usual user check, the room named by
 * rid is looked up in the user's group, and its room settings are sent back as a config item.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

public class RoomMusicRequestCommand extends BaseHandler {

	private static final Logger LOG = Logger.getLogger(RoomMusicRequestCommand.class);

	@Override
	public final void handle(final ClientConnection connection, Object message) {
		Message request = (Message)message;
		
		RoomUser user = this.checkUser(connection, message);
		if (user == null) {
			return;
		} else if (!user.isAuthenticated()) {
			SessionUtil.disconnect(connection);
			return;
		}

		ChatGroup group = user.getGroup();

		String rid = request.getAttribute("rid").getValue();
		// An unknown rid sends nothing back and is recorded only in the server log; a missing rid
		// attribute throws before the lookup.
		ChatRoom room = group.findRoom(rid);
		if (room != null) {
			Message response = room.getRoomSettings().toConfigItem();
			user.getSession().send(response);
		} else {
			LogHub.getInstance().log(
					new LogEvent(new LogSource(LOG), "request room music error: room is not found",
							0));
			return;
		}
	}
}
