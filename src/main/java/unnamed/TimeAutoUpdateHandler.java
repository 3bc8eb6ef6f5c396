package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

/**
 * The admin command "TAU" (and "SAFL", see SetFilterListHandler). The code shows nothing of it but
 * its name, so an admin's request is only written to the group's manager log.
 */
public class TimeAutoUpdateHandler extends BaseHandler {

	private static final Logger log = Logger.getLogger(TimeAutoUpdateHandler.class);

	public final void handle(ClientConnection conn, Object msgObj) {
		String name = ((Message) msgObj).getName();
		RoomUser user = resolveUser(conn, msgObj);
		if (user == null)
			return;
		if (!user.isLoggedIn()) {
			SessionUtil.disconnect(conn);
			return;
		}
		if (!user.hasPermission()) {
			LogHub.getInstance().log(new LogEvent(new LogSource(log), name + ", no permission - " + user.getNick(), 0));
			return;
		}
		user.getRoom().logAction(user.getNick() + "[ip: " + user.getIp() + "] " + msgObj);
	}
}
