package unnamed;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;
import org.apache.log4j.Logger;

public class LoginBotHandler extends BaseHandler {
	private static final Logger logger = Logger.getLogger(LoginBotHandler.class);

	@Override
	public final void handle(final ClientConnection conn, final Object arg1) {
		// Skipped in run mode 3.
		boolean hostingMode = ChatServer.getServerConfig().getSettings().getRunMode() == 3;
		if (hostingMode) {
			return;
		}

		Message msg = (Message)arg1;
		RoomUser user;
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
			LogHub.getInstance().publish(new LogEvent(new LogSource(LoginBotHandler.logger), "Login bot, no permission - " + nickname, 0));
			return;
		}

		if (!room.isErcEnabled()) {
			return;
		}

		String aid = msg.getAttribute("a").getValue();
		
		// Looks up the bot by aid with type 0. If no bot is found, the requester gets no reply.
		ClientSession bot = ChatServer.findBot(0, aid);
		if (bot != null) {
			// A failed buddy-list send is reported to the requester as bot message code 1. A
			// successful send returns nothing to the requester.
			if(!bot.sendBuddyList()) {
				user.getConnection().write(BotLoginHandler.buildBotMessage(aid, 1));
			}
		}
	}
}
