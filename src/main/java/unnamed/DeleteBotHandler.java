package unnamed;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;
import org.apache.log4j.Logger;

public class DeleteBotHandler extends BaseHandler {
	private static final Logger logger = Logger.getLogger(DeleteBotHandler.class);

	@Override
	public final void handle(final ClientConnection conn, final Object data) {
		// Skipped in run mode 3.
		if (ChatServer.getServerConfig().getSettings().getLevel() == 3) {
			return;
		}

		Message msg = (Message)data;
		RoomUser user;
		if ((user = this.resolveUser(conn, data)) == null) {
			return;
		}
		if (!user.isLoggedIn()) {
			SessionUtil.disconnect(conn);
			return;
		}
		ChatGroup room = user.getRoom();
		if (!user.hasPermission()) {
			LogHub.getInstance().publish(new LogEvent(new LogSource(DeleteBotHandler.logger), "Delete bot, no permission - " + user.getNickname(), 0));
			return;
		}

		if (!room.isErcEnabled()) {
			return;
		}

		// The reply echoes the request with r: 0 deleted, 1 not stored, 2 no such bot.
		int result = ChatServer.removeBot(msg.getAttribute("id").getValue(), room.getLogManager());
		Message reply = msg.clone();
		reply.setAttribute("r", String.valueOf(result));
		user.getConnection().write(reply);
	}
}
