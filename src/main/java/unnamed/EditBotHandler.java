package unnamed;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;
import org.apache.log4j.Logger;

public class EditBotHandler extends BaseHandler {
	private static final Logger logger = Logger.getLogger(EditBotHandler.class);

	@Override
	public final void handle(final ClientConnection conn, final Object arg1) {
		// Bot editing is skipped entirely in run mode 3.
		boolean useMongoDB = ChatServer.getServerConfig().getSettings().getRunMode() == 3;
		if (useMongoDB) {
			return;
		}

		Message msg = (Message)arg1;
		RoomUser user;
		// Checks run in order: known user, then logged in (otherwise disconnect), then permission
		// (logged on failure), then whether the room allows bot management.
		if ((user = this.resolveUser(conn, arg1)) == null) {
			return;
		}
		if (!user.isLoggedIn()) {
			SessionUtil.disconnect(conn);
			return;
		}
		ChatGroup room = user.getRoom();
		String nickname = user.getNickname();
		if (!user.hasPermission()) {
			LogHub.getInstance().publish(new LogEvent(new LogSource(EditBotHandler.logger), "Edit bot, no permission - " + nickname, 0));
			return;
		}

		if (!room.isErcEnabled()) {
			return;
		}

		String aid = msg.getAttribute("id").getValue();
		String ap = msg.getAttribute("p").getValue();
		// Approval defaults to true when e is absent. When e is present, only "1" approves.
		boolean approve = true;
		if (msg.getAttribute("e") != null) {
			approve = msg.getAttribute("e").getValue().equalsIgnoreCase("1");
		}

		int result = ChatServer.updateBot(aid, ap, approve, room.getLogManager());

		// The reply echoes the request back with r set to the update result.
		Message xml = msg.clone();
		xml.setAttribute("r", String.valueOf(result));
		user.getConnection().write(xml);
	}
}
