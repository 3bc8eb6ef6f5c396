package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;

/**
 * The robot's first message on a connection: checked as the flash media transport's init, echoed,
 * then the connection goes to the first bot that has none (which is told its login), or waits for
 * the next bot added.
 */
public class BotInitHandler implements ActionHandler {
	private final Logger logger = Logger.getLogger(BotInitHandler.class);

	public final void handle(ClientConnection connection, Object object) {
		Message request = (Message) object;

		// the robot must have passed through the connection limit
		if (ConnectionLimiter.connectionsByIp.remove(connection) == null) {
			LogHub.getInstance().log(
					new LogEvent(new LogSource(this.logger), "Invalid bot message -- init, connection close", 0));
			connection.close(0);
			return;
		}
		if (!ChatServer.isPrimaryHost(connection)) {
			connection.close(0);
			return;
		}

		connection.write(request.clone());
		ClientSession bot = ChatServer.assignConnection(connection);
		if (bot == null) {
			ChatServer.releaseConnection(connection);
		} else {
			bot.sendBuddyList();
		}
	}
}
