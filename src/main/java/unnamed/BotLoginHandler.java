/*
 * Handles a bot login message by reading a port from child "t" and an alias from child "a" and
 * looking up the matching bot session. It binds that session to this connection if it has none,
 * then replies with a copy of the message whose "r" attribute is 0 on a full login and 1
 * otherwise. A full login also closes the remote session and lists each group's name, language and
 * language entry in the reply. Unless the server settings level is 2 or 3, an "LB" notice is then
 * sent through the first group's broadcaster.
 */
package unnamed;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;

import org.apache.log4j.Logger;

public class BotLoginHandler implements ActionHandler {
	private final Logger logger = Logger.getLogger(BotLoginHandler.class);

	public final void handle(final ClientConnection connection, Object object) {
		Message xml = (Message) object;
		// Non-numeric text in "t" makes parseInt throw, so nothing is written back.
		int port = Integer.parseInt(xml.getChild("t").getText());
		String alias = xml.getChild("a").getText();
		// Stays 1 on every path except the full login, which sets it to 0.
		int reply = 1;
		ClientSession remote = ChatServer.findBot(port, alias);
		Message response = xml.clone();
		// An unknown bot is logged and the method returns without replying or closing the
		// connection.
		if (remote == null) {
			LogHub.getInstance().log(
					new LogEvent(new LogSource(this.logger),
							"Invalid bot message -- login, connection close", 0));
			return;
		}

		if (!remote.isEnabled()) {
			reply = 1;
		} else {
			// A connection that is not from the primary host is closed with no reply and no log
			// entry.
			if (!ChatServer.isPrimaryHost(connection)) {
				connection.close(0);
				return;
			}
			if (remote.getConnection() == null) {
				// The session is bound only if this connection was tracked by the limiter, and
				// removing it means the limiter stops tracking it.
				if (ConnectionLimiter.connectionsByIp.remove(connection) == null) {
					LogHub
							.getInstance()
							.log(
									new LogEvent(
											new LogSource(this.logger),
											"Invalid bot message -- login, connection close",
											0));

					connection.close(0);
					return;
				}
				connection.setAttachment(Long.valueOf(connection.getSession()
						.getId()));
				remote.setConnection(connection);
			}
			// A bot already bound to some other connection is refused, and this connection is
			// closed.
			if (!remote.getConnection().equals(connection)) {
				LogHub.getInstance().log(
						new LogEvent(new LogSource(this.logger),
								"Invalid bot message -- login, connection close", 0));

				connection.close(0);
				return;
			}

			// A child "r" gives reply 1 and leaves the remote session open.
			if (xml.getChild("r") != null) {
				reply = 1;
			} else {
				remote.close();

				for (ChatGroup group : ChatGroup.getAllGroups()) {
					Message g = new Message("g");
					g.setAttribute("gpn", group.getGroupName());
					String languageCode = group.getMessageConfig().getLanguage();
					// The wildcard "*" becomes "en" so that "lt" always holds a concrete code.
					if (languageCode.equals("*")) {
						languageCode = "en";
					}
					g.setAttribute("lt", languageCode);
					Message langElement = new Message("lang");
					langElement.addChild(group.getLanguageEntry().getLanguage(
							3, languageCode, true));

					g.addChild(langElement);
					response.addChild(g);
				}

				// When no group named "default" exists, an "en" entry for it is still appended to
				// the reply.
				if (ChatGroup.findGroup("default") == null) {
					String groupName = "default";
					LanguageEntry newEntry = new LanguageEntry(groupName);
					Message g = new Message("g");
					g.setAttribute("gpn", groupName);
					String lt = "en";
					g.setAttribute("lt", lt);
					Message langElement = new Message("lang");
					langElement.addChild(newEntry.getLanguage(3, lt, true));
					g.addChild(langElement);
					response.addChild(g);
				}
				reply = 0;
			}
		}
		response.setAttribute("r", String.valueOf(reply));
		connection.write(response);
		// The notice is sent whatever the reply value, for example with r="1" when the bot is
		// disabled.
		if (ChatServer.getServerConfig().getSettings().getLevel() != 3
				&& ChatServer.getServerConfig().getSettings().getLevel() != 2) {
			ChatGroup rg = ChatGroup.getAllGroups()[0];
			rg.broadcaster.sendAuthorized(buildBotMessage(alias, reply));
		}
	}

	public static Message buildBotMessage(String alias, int reply) {
		Message root = new Message("LB");
		root.setAttribute("a", alias);
		root.setAttribute("r", String.valueOf(reply));
		return root;
	}
}
