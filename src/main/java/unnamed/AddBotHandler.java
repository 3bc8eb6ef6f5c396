package unnamed;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;
import com.alsara.jchat.AddBotResult;
import org.apache.log4j.Logger;

public class AddBotHandler extends BaseHandler {
	private static final Logger logger = Logger.getLogger(AddBotHandler.class);

	@Override
	public final void handle(final ClientConnection conn, final Object message) {
		// Skipped in run mode 3.
		boolean hosting = ChatServer.getServerConfig().getSettings().getRunMode() == 3;
		if (hosting) {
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
		
		String nickname = user.getNickname();
		if (!user.hasPermission()) {
			LogHub.getInstance().publish(new LogEvent(new LogSource(AddBotHandler.logger), "Add bot, no permission - " + nickname, 0));
			return;
		}

		ChatGroup room = user.getRoom();
		if (!room.isErcEnabled()) {
			return;
		}

		String aid = msg.getAttribute("a").getValue();
		String ap = msg.getAttribute("p").getValue();
		// Approval defaults to true when e is absent. When e is present, only "1" approves.
		boolean approve = true;
		if (msg.getAttribute("e") != null) {
			approve = msg.getAttribute("e").getValue().equalsIgnoreCase("1");
		}
		
		AddBotResult result = ChatServer.addBot(aid, ap, approve, room.getLogManager());

		Message xml = msg.clone();
		// r carries the add status. At 0 the reply also gets the bot's session id and l ("1"
		// if the bot is closed, else "0"), and the bot's buddy list is sent.
		xml.setAttribute("r", String.valueOf(result.getStatus()));
		if (result.getStatus() == 0) {
			ClientSession bot = result.getBot();
			xml.setAttribute("id", bot.getSessionId());
			xml.setAttribute("l", bot.isClosed() ? "1" : "0");
			bot.sendBuddyList();
		}
		user.getConnection().write(xml);
	}
}
