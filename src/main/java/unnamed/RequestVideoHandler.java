package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

/**
 * A user asks another (nickname n) to see its video, of type t: the other is sent RequestVideo
 * with the asker's nickname and answers with ResponseVideo (VideoHandler).
 */
public class RequestVideoHandler extends BaseHandler {
	private static final Logger log = Logger.getLogger(RequestVideoHandler.class);

	public final void handle(ClientConnection conn, Object obj) {
		Message message = (Message) obj;

		RoomUser user = this.getUser(conn, obj);
		if (user == null) return;
		if (!user.isOnline()) {
			SessionUtil.disconnect(conn);
			return;
		}

		ChatGroup room = user.getRoom();

		if (!room.isVideoEnabled()) return;

		if (!room.isAgEnabled() && user.isGuest()) {
			LogHub.getInstance().log(new LogEvent(new LogSource(log), "RequestVideo -- guest not allowed -- " + user.getNickname(), 0));
			return;
		}

		int type = 0;
		// An absent or non-numeric t means type 0.
		try {
			type = Integer.parseInt(message.getChild("t").getValue());
		} catch (Exception ignore) {
			type = 0;
		}

		RoomUser targetUser = room.findUser(message.getChild("n").getValue());
		if (targetUser == null) return;

		Message nm = new Message("RequestVideo");
		nm.put("n", user.getNickname());
		nm.put("t", String.valueOf(type));
		targetUser.getConnection().write(nm);
	}
}
