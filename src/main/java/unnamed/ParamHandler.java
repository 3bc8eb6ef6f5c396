package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

/**
 * An admin's "Param" goes to all the group's users ("Param" is one of the server's push messages);
 * the code shows nothing else of it.
 */
public class ParamHandler extends BaseHandler {

	private static final Logger log = Logger.getLogger(ParamHandler.class);

	public final void handle(ClientConnection conn, Object msgObj) {
		Message msg = (Message) msgObj;
		RoomUser user = resolveUser(conn, msgObj);
		if (user == null)
			return;
		if (!user.isLoggedIn()) {
			SessionUtil.disconnect(conn);
			return;
		}
		ChatGroup room = user.getRoom();
		if (!user.hasPermission()) {
			LogHub.getInstance().log(new LogEvent(new LogSource(log), "Param, no permission - " + user.getNick(), 0));
			return;
		}
		room.broadcaster.broadcast(msg);
		room.logAction(user.getNick() + "[ip: " + user.getIp() + "] param " + msg);
	}
}
