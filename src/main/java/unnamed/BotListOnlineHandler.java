package unnamed;

import org.apache.log4j.Logger;

/**
 * The robot tells that its bot (t, a) has logged out of the messenger.
 */
public class BotListOnlineHandler implements ActionHandler {
	private final Logger log = Logger.getLogger(BotListOnlineHandler.class);

	public final void handle(ClientConnection connection, Object message) {
		ClientSession bot = ClientSession.find(connection, (Message) message, log, "logout");
		if (bot != null) {
			bot.logout(false);
		}
	}
}
