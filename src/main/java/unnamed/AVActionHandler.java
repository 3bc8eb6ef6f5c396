package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

/**
 * A user's audio/video action (starting or stopping its stream) is shown to its room as AVAction,
 * with its nickname in n; guests act only where the group lets them.
 */
public class AVActionHandler extends BaseHandler {
	private static final Logger log = Logger.getLogger(AVActionHandler.class);

	public final void handle(ClientConnection conn, Object obj) {
		RoomUser user = this.getUser(conn, obj);
		if (user == null) return;
		if (!user.isOnline()) {
			SessionUtil.disconnect(conn);
			return;
		}

		ChatGroup room = user.getRoom();
		ChatRoom chatRoom = user.getChatRoom();
		if (!room.isExtended() || chatRoom == null) return;

		if (!room.isAgEnabled() && user.isGuest()) {
			LogHub.getInstance().log(new LogEvent(new LogSource(log), "AVAction -- guest not allowed -- " + user.getNickname(), 0));
			return;
		}

		Message action = ((Message) obj).clone();
		action.put("n", user.getNickname());
		chatRoom.broadcastPacket(action, null, null, 0);
	}
}
