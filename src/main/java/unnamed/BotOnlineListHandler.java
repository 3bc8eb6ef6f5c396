package unnamed;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;
import org.apache.log4j.Logger;

/**
 * An admin logs a bot (a) out: the bot is no longer shown logged in and keeps its connection,
 * so that LB can log it in again. No reply when there is no such bot.
 */
public class BotOnlineListHandler extends BaseHandler {
	private static final Logger logger = Logger.getLogger(BotOnlineListHandler.class);

	@Override
	public final void handle(final ClientConnection conn, final Object message) {
		// Skipped in run mode 3.
		if (ChatServer.getServerConfig().getSettings().getLevel() == 3) {
			return;
		}

		Message msg = (Message)message;
		RoomUser user;
		if ((user = this.resolveUser(conn, message)) == null) {
			return;
		}
		if (!user.isLoggedIn()) {
			SessionUtil.disconnect(conn);
			return;
		}
		ChatGroup room = user.getRoom();
		if (!user.hasPermission()) {
			LogHub.getInstance().publish(new LogEvent(new LogSource(BotOnlineListHandler.logger), "Logout bot, no permission - " + user.getNickname(), 0));
			return;
		}

		if (!room.isErcEnabled()) {
			return;
		}

		ClientSession bot = ChatServer.findBot(0, msg.getAttribute("a").getValue());
		if (bot != null) {
			bot.logout(false);
			Message reply = msg.clone();
			reply.setAttribute("r", "0");
			user.getConnection().write(reply);
		}
	}
}
